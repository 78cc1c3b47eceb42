/*
 * This DialogFragment wraps a lazily inflated layout in a MaterialAlertDialog that outside taps
 * and Back can't close. The showing flag is set by showNow and by the show listener and cleared by
 * either button, so it tracks the visible state only for those paths. The sure button dismisses
 * the dialog and then runs the listener set through setOnSureListener; the cancel button only
 * dismisses. Both buttons stop the pulsing scale animation that starts when the dialog appears.
 * canShowPolicy reports the remote "policy.home" switch.
 */
package mobi.elrozo.livemit.pro.app.ui.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import mobi.elrozo.livemit.libs.DialogProtectBinding
import mobi.elrozo.mix.config.AdvertConfig

class VawooProtectDialog : DialogFragment() {

    private val binding by lazy { DialogProtectBinding.inflate(layoutInflater) }

    private val btnScaleAnimator by lazy {
        ObjectAnimator.ofFloat(binding.sureBtn, "scaleX", 1f, 0.92f).apply {
            duration = 800L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
    }

    /**
     * The switch is read on the first call to canShowPolicy and cached for the lifetime of this
     * instance.
     */
    private val canShowPolicyDialog by lazy { AdvertConfig.instance.isSwitchOn("policy.home") { false } }

    fun canShowPolicy() = canShowPolicyDialog

    var showing = false

    /**
     * The listener defaults to a no-op, so the sure button still works when no listener has been
     * set.
     */
    private var onSureListener: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding.sureBtn.setOnClickListener {
            // The flag is cleared and the animation stopped before dismissal, and the listener
            // runs last, after dismiss has been requested.
            showing = false
            btnScaleAnimator.cancel()
            this@VawooProtectDialog.dismiss()
            onSureListener()
        }

        binding.cancelBtn.setOnClickListener {
            btnScaleAnimator.cancel()
            this@VawooProtectDialog.showing = false
            this@VawooProtectDialog.dismiss()
        }
        val dialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setView(binding.root)
            setCancelable(false)
        }.create()

        dialog.setCanceledOnTouchOutside(false)

        dialog.setOnShowListener {
            this@VawooProtectDialog.showing = true
            btnScaleAnimator.start()
        }

        // The layout is set before the dialog is shown, giving it full width and a height that
        // fits its content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        return dialog
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        // Setting showing before super means it is already true while the fragment is being
        // attached, before the show listener fires.
        showing = true
        super.showNow(manager, tag)
    }

    fun initView() {
        // The fragment's own flag overrides the builder's setCancelable: Back would close the
        // dialog and leave showing set.
        isCancelable = false
    }

    fun setOnSureListener(listener: () -> Unit) {
        onSureListener = listener
    }

}
