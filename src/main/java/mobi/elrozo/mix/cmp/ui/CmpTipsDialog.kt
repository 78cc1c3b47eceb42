/*
 * Error dialog that cannot be cancelled; its title, message and visible buttons depend on a tips
 * type that newInstance passes in its arguments. onCreateDialog wires the three buttons, reads
 * tipsType lazily and hides the button that does not fit that type. Each button dismisses the
 * dialog and then calls one CmpTipsListener method. listener is a no-op until the host replaces
 * it.
 */
package mobi.elrozo.mix.cmp.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import mobi.elrozo.livemit.libs.CmpTipsListener
import mobi.elrozo.livemit.libs.DialogCmpTipsBinding
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.livemit.libs.hide

class CmpTipsDialog : DialogFragment() {

    private val dialogBinding by lazy { DialogCmpTipsBinding.inflate(layoutInflater) }
    
    /**
     * Falls back to TYPE_SHOW_ERROR when there are no arguments or the key is absent. An Int
     * outside 1 to 3 matches no branch below, so the texts and all three buttons stay as inflated.
     */
    private val tipsType by lazy {
        arguments?.getInt(ARG_TIPS_TYPE, getDefaultTipsType()) ?: getDefaultTipsType()
    }

    var listener: CmpTipsListener = NoOpTipsListener()

    fun initViews() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Mapping: entryBtn reports onEntry, retryBtn reports onRetry, and cancelBtn goes through
        // onCancelClick, which reports onCancel.
        dialogBinding.entryBtn.setOnClickListener { onPrimaryClick(it) }
        dialogBinding.retryBtn.setOnClickListener { onSecondaryClick(it) }
        dialogBinding.cancelBtn.setOnClickListener { onCancelClick(it) }
        // For example, TYPE_ENTRY_ERROR (2) hides retryBtn and keeps entryBtn. Types 1 and 3 share
        // the retry message, differ only in title, and both hide entryBtn.
        when (tipsType) {
            TYPE_RETRY_ERROR -> {
                dialogBinding.titleText.text = getString(R.string.app_cpm_request_error)
                dialogBinding.messageText.text = getString(R.string.app_cpm_error_retry)
                dialogBinding.entryBtn.hide()
            }
            TYPE_ENTRY_ERROR -> {
                dialogBinding.titleText.text = getString(R.string.app_cpm_request_error)
                dialogBinding.messageText.text = getString(R.string.app_cpm_error_entry)
                dialogBinding.retryBtn.hide()
            }
            TYPE_SHOW_ERROR -> {
                dialogBinding.titleText.text = getString(R.string.app_cpm_show_error)
                dialogBinding.messageText.text = getString(R.string.app_cpm_error_retry)
                dialogBinding.entryBtn.hide()
            }
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        // onBackKey consumes back presses. With the builder's setCancelable(false) and no
        // dismissal on outside touch, only the buttons close the dialog.
        dialog.setOnKeyListener { dialogInterface, keyCode, event -> onBackKey(dialogInterface, keyCode, event) }
        dialog.setOnShowListener { onDialogShow(it) }
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    open fun onPrimaryClick(view: View) {
        // This follows the same dismiss-then-notify order as the other two handlers, so the host
        // is told only after the dialog is closed.
        dismiss()
        listener.onEntry()
    }

    open fun onSecondaryClick(view: View) {
        dismiss()
        listener.onRetry()
    }

    open fun onCancelClick(view: View) {
        dismiss()
        listener.onCancel()
    }

    protected open fun onBackKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // 拦截返回键，禁用按钮点击返回
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    protected open fun onDialogShow(dialog: DialogInterface?) {
    }

    /**
     * 空实现监听器，所有回调都是空实现，避免使用时需要判断监听器是否为null
     */
    class NoOpTipsListener : CmpTipsListener {
        override fun onEntry() { /* 空实现 */ }
        override fun onRetry() { /* 空实现 */ }
        override fun onCancel() { /* 空实现 */ }
    }

    companion object {

        /**
         * Tips类型：重试错误
         */
        const val TYPE_RETRY_ERROR = 1

        /**
         * Tips类型：入口错误
         */
        const val TYPE_ENTRY_ERROR = 2

        /**
         * Tips类型：展示错误
         */
        const val TYPE_SHOW_ERROR = 3

        /**
         * Tips类型的参数名
         */
        const val ARG_TIPS_TYPE = "TIPS_TYPE"

        /**
         * 默认Tips类型
         */
        fun getDefaultTipsType() = TYPE_SHOW_ERROR

        /**
         * 创建CmpTipsDialog实例
         * @param tipsType tips类型常量
         * @return CmpTipsDialog实例
         */
        fun newInstance(tipsType: Int): CmpTipsDialog {
            // The type travels in the arguments Bundle rather than in a field, so it is restored
            // when the fragment is recreated; tipsType reads it from there.
            return CmpTipsDialog().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TIPS_TYPE, tipsType)
                }
            }
        }
    }

}
