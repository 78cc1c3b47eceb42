/*
 * Robolectric tests of RatingBarUtils and of BaseRatingBar touch handling. laidOutBar lays a bar
 * out at exactly 500 by 100 pixels, so each star spans 100 pixels, as the third one starting at
 * 200 shows. The tests map x positions to ratings, clamp and snap ratings, tell taps from long or
 * moving touches, and send a tap through dispatchTouchEvent to the listener.
 */
package mobi.elrozo.toolkit.widgets.ratingbar

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class RatingBarUtilsTest {
    private fun laidOutBar() = BaseRatingBar(RuntimeEnvironment.getApplication()).apply {
        measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        layout(0, 0, 500, 100)
    }

    @Test
    fun touchOnAStarGivesItsRatingInSteps() {
        val bar = laidOutBar()
        val third = bar.getChildAt(2) as PartialView
        assertEquals(200, third.left)
        // 70% into the third star: half steps round to 2.5, whole steps to 3.
        assertEquals(2.5f, RatingBarUtils.calculateRating(third, 0.5f, 270f))
        assertEquals(3f, RatingBarUtils.calculateRating(third, 1f, 270f))
        // At 220 the touch is 20 pixels into the third star, which is 2.2, and whole steps take
        // that down to 2.
        assertEquals(2f, RatingBarUtils.calculateRating(third, 1f, 220f))
    }

    @Test
    fun ratingsAreClampedToTheStars() {
        // Below zero gives 0 and above gives 5, so the second argument, 5, is the upper bound.
        assertEquals(0f, RatingBarUtils.clampToStep(-1f, 5, 0.5f))
        assertEquals(5f, RatingBarUtils.clampToStep(7f, 5, 0.5f))
        assertEquals(3.5f, RatingBarUtils.clampToStep(3.5f, 5, 0.5f))
        // Not a multiple of the step: the nearest step.
        assertEquals(3.5f, RatingBarUtils.clampToStep(3.3f, 5, 0.5f))
    }

    @Test
    fun onlyShortStillTouchesAreTaps() {
        val down = SystemClock.uptimeMillis()
        // Every up event shares the down time, so after is the press length, and every press
        // starts at (10, 10). A press of 100 ms that moves 4 pixels is a tap, while one of 300 ms,
        // or one that moves 20 pixels, is not, so the limits lie between those values.
        fun up(after: Long, x: Float) = MotionEvent.obtain(down, down + after, MotionEvent.ACTION_UP, x, 10f, 0)
        assertTrue(RatingBarUtils.isTap(10f, 10f, up(100, 14f)))
        assertFalse(RatingBarUtils.isTap(10f, 10f, up(300, 10f)))
        assertFalse(RatingBarUtils.isTap(10f, 10f, up(100, 30f)))
    }

    @Test
    fun tapOnTheBarReportsAUserRating() {
        val bar = laidOutBar()
        var reported: Pair<Float, Boolean>? = null
        bar.setOnRatingChangeListener { _, rating, fromUser -> reported = rating to fromUser }
        val down = SystemClock.uptimeMillis()
        // An x of 450 falls in the fifth star, which spans 400 to 500, so a quick tap reports 5
        // with fromUser true. Once isClickable is false, the same gesture at 50 reports nothing.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 450f, 50f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 450f, 50f, 0))
        assertEquals(5f to true, reported)

        bar.isClickable = false
        reported = null
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50f, 50f, 0))
        assertEquals(null, reported)
    }
}
