/*
 * Stacks two ImageViews in a frame, with the filled star clipped from the start edge so that only
 * a share of its width shows.
 */
package mobi.elrozo.toolkit.widgets.ratingbar

import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * One star: the empty drawable under the filled one, which is clipped to the star's fill level.
 * Its tag is the star's 1-based index.
 */
class PartialView(context: Context, index: Int, empty: Drawable, filled: Drawable) : FrameLayout(context) {
    private val filledClip = ClipDrawable(filled, Gravity.START, ClipDrawable.HORIZONTAL)

    init {
        tag = index
        addView(ImageView(context).apply { setImageDrawable(empty) })
        addView(ImageView(context).apply { setImageDrawable(filledClip) })
    }

    /** 0 shows the empty star, 1 the full one, anything between a part of it. */
    fun setFill(fraction: Float) {
        // ClipDrawable levels run from 0 to 10000: 0.5 gives 5000, the start half. Values outside
        // 0 to 1 are clamped first, so -0.5 shows empty.
        filledClip.level = (fraction.coerceIn(0f, 1f) * 10000).toInt()
    }
}
