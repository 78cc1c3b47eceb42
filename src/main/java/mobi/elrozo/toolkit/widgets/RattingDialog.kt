/*
 * Shows a non-cancelable dialog holding a rating bar and a close button, both wired to a binding
 * inflated once. The public showing flag turns true in showNow and again when the window appears.
 * The close button and any user rating clear it. Each appearance stamps commentedTime in Configs.
 * A user rating clears isCommentAble, then either calls upgradeToPro or shows a thank-you toast,
 * and then dismisses.
 */
package mobi.elrozo.toolkit.widgets

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import mobi.elrozo.livemit.libs.DialogRattingBinding
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.livemit.libs.ToastUtil
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.upgradeToPro

class RattingDialog : DialogFragment() {
    /**
     * Only showNow and the show listener set this true; only the close handler and the rating
     * handler set it false.
     */
    var showing = false

    /**
     * The listeners and the dialog view share this one instance, since it is inflated on first
     * access in onCreateDialog.
     */
    private val dialogBinding by lazy { DialogRattingBinding.inflate(layoutInflater) }
    fun setup() {
        // The fragment's own flag overrides the builder's setCancelable, so Back is turned off here.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setup()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogBinding.rattingClose.onClick {
            showing = false
            dismiss()
        }
        // Changes made in code arrive with fromUser false and are ignored.
        dialogBinding.ratingBar.setOnRatingChangeListener { ratingBar, rating, fromUser ->
            if (fromUser) {
                dialogBinding.ratingBar.isClickable = false
                val context = requireContext()
                // Cleared on every user rating, whichever branch below runs.
                Configs.getOrCreate(context).isCommentAble = false
                // High ratings go to the store page when that is enabled, the rest only get a thank-you
                if (rating > 3F && Configs.getOrCreate(context).isInstallGoogle) {
                    // Exceptions from upgradeToPro are swallowed, so the dismiss below still runs.
                    try {
                        context.upgradeToPro()
                    } catch (e: Exception) {
                    }
                } else {
                    ToastUtil.toastOrUpdate(context, "Thank you for your rating, we will continue to work hard")
                }
                showing = false
                this.dismiss()
            }
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create().apply {
                setCanceledOnTouchOutside(false)
                setOnShowListener {
                    showing = true
                    // Stamped in epoch milliseconds when the window actually shows, not when
                    // showNow is called.
                    Configs.getOrCreate(context).commentedTime = System.currentTimeMillis()
                }
                window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        // Raised before the transaction, so callers see true while showNow runs.
        showing = true
        super.showNow(manager, tag)
    }
}
