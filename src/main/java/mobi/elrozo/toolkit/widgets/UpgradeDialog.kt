/*
 * Shows a non-cancelable dialog with an upgrade button and a close button. The upgrade button
 * pulses horizontally while the dialog is visible. The active flag can be read from outside but is
 * written only here. It turns true in showNow and when the window shows, and false when either
 * button is pressed. Each appearance stamps upgradeTime in Configs. The upgrade button calls
 * upgradeToPro before dismissing.
 */
package mobi.elrozo.toolkit.widgets

import android.animation.ObjectAnimator
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import mobi.elrozo.livemit.libs.DialogUpgradeBinding
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.upgradeToPro

class UpgradeDialog : DialogFragment() {
    var active: Boolean = false
        private set

    private val dialogBinding by lazy { DialogUpgradeBinding.inflate(layoutInflater) }
    /**
     * Built on first start in the show listener. Example: scaleX runs 1 to 0.92 over 800 ms, then
     * back, and repeats until cancel.
     */
    private val btnScaleAnimator by lazy {
        ObjectAnimator.ofFloat(dialogBinding.btnUpgrade, "scaleX", 1f, 0.92f).apply {
            duration = 800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
    }

    fun setup() {
        // The fragment's own flag overrides the builder's setCancelable, so Back is turned off here.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setup()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogBinding.btnUpgrade.setOnClickListener {
            active = false
            // Both handlers cancel the animator before dismiss, because an infinite repeat never
            // ends by itself.
            btnScaleAnimator.cancel()
            // Unlike in RattingDialog, an exception here is not caught, so dismiss would not run.
            requireContext().upgradeToPro()
            dismiss()
        }
        dialogBinding.btnClose.setOnClickListener {
            btnScaleAnimator.cancel()
            active = false
            dismiss()
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create().apply {
                setCanceledOnTouchOutside(false)
                setOnShowListener {
                    active = true
                    btnScaleAnimator.start()
                    // Stamped in epoch milliseconds on each appearance.
                    Configs.getOrCreate(context).upgradeTime = System.currentTimeMillis()
                }
                window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        // Set before the transaction so the flag reads true while showNow runs; the show listener
        // sets it again.
        active = true
        super.showNow(manager, tag)
    }
}
