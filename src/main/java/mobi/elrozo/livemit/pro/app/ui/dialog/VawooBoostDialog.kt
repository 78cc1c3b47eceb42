/*
 * This is a dialog that can't be cancelled by Back or by an outside tap, with a close button and a
 * proxy button that pulses horizontally while the dialog is shown. Either button stops the pulse;
 * close dismisses the dialog, while proxy cancels it, so a cancel listener fires only for proxy.
 * The caller sets the connection state, and shouldShow returns it.
 */
package mobi.elrozo.livemit.pro.app.ui.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.view.View

import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.libs.onClick

class VawooBoostDialog constructor(context: Context) : Dialog(context) {

    /**
     * This is reset to false on each show; nothing in this class sets it to true.
     */
    var isInteractive = false

    // Whether the VPN is connected now: boosting is offered only then.
    private var connected = false

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun shouldShow(): Boolean = connected

    init {
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initView()
    }

    fun initView() {
        setContentView(R.layout.dialog_vawoo_boost)

        setCanceledOnTouchOutside(false)
        setCancelable(false)

        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)

            // Inside window?.apply, findViewById resolves on the Window while setOnShowListener,
            // dismiss and cancel resolve to the dialog; if the window is null, no button is wired.
            val closeBtn: View = findViewById(R.id.closeBtn)

            val proxyBtn: View = findViewById(R.id.proxyBtn)


            // With this local lazy delegate, the animator is created on the first show and reused
            // on later shows.
            val btnScaleAnimator by lazy {
                ObjectAnimator.ofFloat(proxyBtn, "scaleX", 1f, 0.92f).apply {
                    duration = 800L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                }
            }

            setOnShowListener {
                isInteractive = false
                btnScaleAnimator.start()
            }

            closeBtn.onClick {
                btnScaleAnimator.cancel()
                dismiss()
            }

            proxyBtn.onClick {
                btnScaleAnimator.cancel()
                cancel()
            }
        }
    }

}
