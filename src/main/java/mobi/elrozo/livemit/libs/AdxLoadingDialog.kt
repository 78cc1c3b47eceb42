/*
 * Puts a spinner that cannot be cancelled over the screen for one second on the main thread, then
 * runs the caller's block.
 */
package mobi.elrozo.livemit.libs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

/**
 * A short modal progress shown before an ad, so the ad does not cut into a tap.
 */
class AdxLoadingDialog(private val activity: AppCompatActivity) {
    /**
     * Built on first use, then reused for every call on this activity.
     */
    private val dialog by lazy {
        Dialog(activity).apply {
            setCancelable(false)
            setContentView(ProgressBar(activity))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /** Shows the progress for a moment, then hides it and runs [block] if the screen is still alive. */
    fun showLoading(block: () -> Unit) {
        // For a finishing or destroyed screen nothing is shown and the block never runs.
        if (activity.isFinishing || activity.isDestroyed) return
        dialog.show()
        Handler(Looper.getMainLooper()).postDelayed({
            if (dialog.isShowing) dialog.dismiss()
            // Checked again after the delay, since the screen may have closed during that second;
            // if it has, the block is dropped.
            if (!activity.isFinishing && !activity.isDestroyed) block()
        }, LOADING_MILLIS)
    }

    companion object {
        private const val LOADING_MILLIS = 1000L
    }
}
