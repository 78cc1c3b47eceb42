package mobi.elrozo.toolkit.widgets.ratingbar

import android.view.MotionEvent
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

abstract class RatingBarUtils {
    companion object {
        private val decimalFormat by lazy {
            // English symbols with a '.' separator keep the output parseable by toFloat on any
            // device locale.
            val symbols = DecimalFormatSymbols(Locale.ENGLISH)
            symbols.decimalSeparator = '.'
            DecimalFormat("#.##", symbols)
        }

        val format: DecimalFormat get() = decimalFormat

        /**
         * @param partialView     the view under evaluation
         * @param stepSize        step size
         * @param touchX          x coordinate of the touch
         * @return the corresponding value (1, 1.5, or 2 for stars) given touchX.
         */
        fun calculateRating(partialView: PartialView, stepSize: Float, touchX: Float): Float {
            // Example: a touch at 70% of star 3 with step 0.5 gives offset 0.7, number =
            // round(1.4) × 0.5 = 0.5, and rating = 3 − (1 − 0.5) = 2.5.
            val offset = (touchX - partialView.left) / partialView.width
            val fraction = format.format(offset.toDouble()).toFloat()
            val number = Math.round(fraction / stepSize) * stepSize

            // The tag must hold the star's 1-based index as an Int, or this cast throws.
            val tag = partialView.tag as Int
            var rating = tag.toFloat()
            rating -= 1f - number

            return format.format(rating.toDouble()).toFloat()
        }

        fun clampToStep(clipRating: Float, stars: Int, stepSize: Float): Float {
            var clippedRating = clipRating
            if (clippedRating < 0f) {
                clippedRating = 0f
            }
            if (clippedRating > stars.toFloat()) {
                clippedRating = stars.toFloat()
            }
            val isMultiple = clippedRating % stepSize == 0f
            // Other values round to the nearest step: 2.3 with step 0.5 gives 2.5.
            return if (isMultiple) clippedRating else Math.round(clippedRating / stepSize) * stepSize
        }

        fun isTap(startX: Float, startY: Float, event: MotionEvent): Boolean {
            val timeDiff = (event.eventTime - event.downTime).toFloat()
            // is this a click, or a swipe?
            val movedY = Math.abs(startY - event.y) > 5
            val movedX = Math.abs(startX - event.x) > 5
            val tooLong = timeDiff > 200

            // A tap lasts at most 200 ms and moves at most 5 px on each axis.
            return tooLong.not() && (movedX || movedY).not()
        }
    }
}
