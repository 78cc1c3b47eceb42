/*
 * Shows a consent dialog that cannot be cancelled, with agree and reject buttons; links in its
 * body text are turned into NoLineUrlSpans that point at ConsentInfoActivity. The binding is
 * inflated lazily on first use in onCreateDialog, which wires the buttons, rewrites the spans and
 * builds the Material dialog. Agree or reject first dismisses the dialog and then reports a result
 * to listener, and showing the dialog reports onConsentShown. listener starts as a no-op, so
 * callers may assign it any time before these events.
 */
package mobi.elrozo.mix.cmp.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import mobi.elrozo.livemit.libs.ConsentListener
import mobi.elrozo.livemit.libs.DialogCmpBinding
import mobi.elrozo.toolkit.widgets.NoLineUrlSpan

class CmpDialog : DialogFragment() {

    val dialogBinding by lazy { DialogCmpBinding.inflate(layoutInflater) }
    /**
     * The host replaces this before showing the dialog; until then every callback goes to
     * NoOpConsentListener and is dropped.
     */
    var listener: ConsentListener = NoOpConsentListener()

    fun initViews() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogBinding.agreeBtn.setOnClickListener { onAcceptClick(it) }
        dialogBinding.rejectBtn.setOnClickListener { onRejectClick(it) }
        dialogBinding.contentText.apply {
            movementMethod = LinkMovementMethod.getInstance()
            // Replace URLSpan in ClickableSpan and link all the links in it.
            (text as? Spannable)?.let {
                // getSpans returns an array, so removing spans inside the loop does not disturb
                // the iteration. Start and end are read before removeSpan because a detached span
                // no longer has a position.
                val spans = it.getSpans(0, it.length, URLSpan::class.java)
                spans.forEach { span ->
                    val start = it.getSpanStart(span)
                    val end = it.getSpanEnd(span)
                    it.removeSpan(span)

                    val clickable = NoLineUrlSpan(
                        requireContext(),
                        span.url,
                        ConsentInfoActivity::class.java
                    )
                    it.setSpan(clickable, start, end, 0)
                }
            }
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // onBackKey consumes back presses, and together with the two cancelable flags this leaves
        // the buttons as the only way to close the dialog.
        dialog.setOnKeyListener { dialogInterface, keyCode, event -> onBackKey(dialogInterface, keyCode, event) }
        dialog.setOnShowListener { onDialogShow(it) }
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 设置对话框不可取消（点击外部不消失）
        setCancelable(false)
    }

    protected open fun onAcceptClick(view: View) {
        // Dismissal uses the state-loss variant so it still runs if the host has already saved its
        // state, and it happens before the listener hears the result.
        dismissAllowingStateLoss()
        listener.onConsentResult(true)
    }

    protected open fun onRejectClick(view: View) {
        dismissAllowingStateLoss()
        listener.onConsentResult(false, "Rejected the consent info")
    }

    protected open fun onBackKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // 拦截返回键，禁用按钮点击返回
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    protected open fun onDialogShow(dialog: DialogInterface?) {
        // 对话框显示
        listener.onConsentShown()
    }

    /**
     * 空实现监听器，所有回调都是空实现，避免使用时需要判断监听器是否为null
     */
    class NoOpConsentListener : ConsentListener {
        override fun onConsentShown() { /* 空实现 */ }
        override fun onConsentResult(agree: Boolean, msg: String?) { /* 空实现 */ }
    }
}
