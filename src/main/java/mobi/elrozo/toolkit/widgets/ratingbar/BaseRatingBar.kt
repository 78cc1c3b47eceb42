/*
 * Lays out five equal-weight star views and turns touches into a rating: a drag rates on every
 * move and a tap rates on release. rateAt finds the star under the finger and hands its rating to
 * setRating. setRating clamps the value, fills each star by its index tag and tells the listener,
 * but only when the value changes.
 */
package mobi.elrozo.toolkit.widgets.ratingbar

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import mobi.elrozo.livemit.libs.DrawableIds

/**
 * A row of star views drawn from the `empty` and `filled` drawables. A tap or a drag sets the
 * rating in steps, and the listener hears each change.
 */
open class BaseRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: BaseRatingBar, rating: Float, fromUser: Boolean)
    }

    private val numStars = 5
    private val stepSize = 1f
    private var listener: OnRatingChangeListener? = null
    /**
     * Each star's tag is its index from 1 to 5, which setRating reads back; a missing drawable
     * throws here, at construction.
     */
    private val stars = (1..numStars).map {
        PartialView(
            context, it,
            ContextCompat.getDrawable(context, DrawableIds.empty)!!,
            ContextCompat.getDrawable(context, DrawableIds.filled)!!
        )
    }
    private var startX = 0f
    private var startY = 0f

    var rating = 0f
        private set

    init {
        orientation = HORIZONTAL
        isClickable = true
        stars.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener) {
        this.listener = listener
    }

    fun setRating(value: Float, fromUser: Boolean = false) {
        val clamped = RatingBarUtils.clampToStep(value, numStars, stepSize)
        // An unchanged rating returns before the listener runs, so a drag within one step reports
        // only once.
        if (clamped == rating) return
        rating = clamped
        // A star's fill is the rating minus the stars before it. At 2.5, stars 1 to 4 get 2.5,
        // 1.5, 0.5 and -0.5, which PartialView clamps to full, full, half and empty.
        stars.forEach { it.setFill(rating - ((it.tag as Int) - 1)) }
        listener?.onRatingChange(this, rating, fromUser)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isClickable) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> rateAt(event.x)
            MotionEvent.ACTION_UP -> {
                if (RatingBarUtils.isTap(startX, startY, event)) rateAt(event.x)
            }
        }
        // Consuming every event, even ignored ones, keeps the moves and the release coming to this
        // view.
        return true
    }

    private fun rateAt(x: Float) {
        // x is in this layout's coordinates, as the stars' left and right are; a touch between
        // stars or in padding changes nothing.
        val star = stars.firstOrNull { x >= it.left && x <= it.right } ?: return
        setRating(RatingBarUtils.calculateRating(star, stepSize, x), true)
    }
}
