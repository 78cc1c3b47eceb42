/*
 * Shows a single native ad, either full screen or in a dialog-style layout. start() adds ".N" to
 * the placement and passes a dialog flag as extras. The activity reads both extras lazily and
 * inflates the matching binding. It then turns native ads and splash auto-show on, turns banners,
 * other ads and clicks off, and sets the content view. Back presses are swallowed, so the close
 * button is the only way out, and it destroys the native view first.
 */
package mobi.elrozo.mix.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import mobi.elrozo.livemit.libs.AdmitDialogBinding
import mobi.elrozo.livemit.libs.AdmitFullBinding
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.livemit.libs.ToolbarHelper
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.mix.widgets.AdmitAdView

class AdmitFullScreenActivity : AdmitActivity() {

    companion object {
        const val KEY_PLACEMENT = "PLACEMENT"
        const val KEY_IS_DIALOG = "IS_DIALOG"

        fun start(context: Context, placement: String, isDialog: Boolean = false) {
            val starter = Intent(
                context, AdmitFullScreenActivity::class.java
            ).apply {
                // The ".N" suffix keeps this screen's native slot apart from the caller's, so
                // "Home" becomes "Home.N".
                putExtra(KEY_PLACEMENT, "$placement.N")
                putExtra(KEY_IS_DIALOG, isDialog)
            }
            context.startActivity(starter)
        }
    }

    private val mPlacement by lazy {
        // This fallback applies when the activity is opened without start().
        intent.getStringExtra(KEY_PLACEMENT) ?: "AdMitFullNativeActivity"
    }

    override fun defaultPlacement(): String = mPlacement

    private val mIsDialog by lazy {
        intent.getBooleanExtra(KEY_IS_DIALOG, false)
    }

    private val myBinding by lazy {
        if (mIsDialog) AdmitDialogBinding.inflate(layoutInflater) else AdmitFullBinding.inflate(
            layoutInflater
        )
    }

    override fun onNavigateUp(): Boolean {
        return true
    }

    override fun onInitToolBar() {
        ToolbarHelper.immersive(this)
        findViewById<View>(R.id.closeBtn).onClick {
            findViewById<AdmitAdView>(R.id.admit_native_view).destroy()
            finish()
        }
        registerBackPressed {
            // back press does nothing on this screen
        }
    }

    override fun initData() {}

    override fun onInitValue(savedInstanceState: Bundle?) {
        // The policy is set before super.onInitValue, so it is in place before base initialization
        // runs.
        ployConfig {
            setNativeEnabled(true)
            setAutoShowSplashEnabled(true)
            setBannerEnabled(false)
            setAdEnabled(false)
            setClickEnabled(false)
            setShowEnabled(true)
        }
        super.onInitValue(savedInstanceState)
        setContentView(myBinding.root)

    }

    /**
     * This is the same view id that the close handler destroys.
     */
    override fun getPrimaryAdView(): AdmitAdView? = findViewById(R.id.admit_native_view)
}
