/*
 * Shows the outcome of a connect or boost request: the chosen server's flag and country, a
 * connected or not-connected status, a running session timer and live download and upload rates.
 * Country and status come from observers on the AppViewModel's serverState and state. The timer
 * and the traffic listener run only between onResume and onPause. Both use one main-looper
 * handler, so clearing that handler stops the timer and also drops pending rate-text updates. The
 * intent flags TO_CONNECTED and TO_BOOST choose the status wording and are part of the check for
 * click ads.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.lifecycle.ViewModelLazy
import com.gyf.immersionbar.ImmersionBar
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.ConnectedBinding
import mobi.elrozo.livemit.libs.CountryUtil
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.formatDuration
import mobi.elrozo.livemit.pro.app.model.AppViewModel
import mobi.elrozo.livemit.proxy.core.OpenVPNService
import mobi.elrozo.livemit.proxy.core.VpnStatus
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.extends_.VMStore
import mobi.elrozo.toolkit.extends_.viewModelCache
import mobi.elrozo.toolkit.extends_.viewModelFactory
import mobi.elrozo.toolkit.widgets.RattingDialog

class ConnectedActivity : LiveBaseActivity(), VpnStatus.TrafficListener {
    private val uiHandler = Handler(Looper.getMainLooper())

    private val rattingDialog by lazy { RattingDialog() }

    /**
     * Defaults to false when the extra is missing. When true, the status text uses the boost
     * strings instead of the plain report strings.
     */
    private val toBoost by lazy { intent.getBooleanExtra("TO_BOOST", false) }

    private val toConnected by lazy { intent.getBooleanExtra("TO_CONNECTED", false) }

    override val myBinding by lazy { ConnectedBinding.inflate(layoutInflater) }

    // AppViewModel is shared between activities through the "LIVEMit" store
    private val viewModel: AppViewModel by run {
        val store: VMStore
        if (viewModelCache.keys.contains("LIVEMit")) {
            store = viewModelCache["LIVEMit"]!!
        } else {
            store = VMStore()
            viewModelCache["LIVEMit"] = store
        }
        store.register(this)
        ViewModelLazy(AppViewModel::class, { store.viewModelStore }, { viewModelFactory })
    }

    override fun onInitToolBar() {
        val toolbar = myBinding.liveToolbar
        setSupportActionBar(toolbar)
        val immersionBar = ImmersionBar.with(this, false)
        immersionBar.statusBarDarkFont(Configs.getOrCreate(this).isDarkMode.not())
        immersionBar.titleBar(toolbar)
        immersionBar.init()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A back press waits for maybeShowAd, then re-enables ads and finishes.
        registerBackPressed { maybeShowAd { enabled = true;finish() } }
    }

    override fun onInitValue(savedInstance: Bundle?) {
        ployConfig { enabled ->
            setClickEnabled(enabled && isInterstitialReady() && (toConnected || toBoost))
            setNativeEnabled(enabled)
            setNativeBannerEnabled(enabled)
        }
        super.onInitValue(savedInstance)
    }

    override fun onInitView() {
        viewModel.serverState.observe(this) {
            myBinding.flagImage.setImageResource(CountryUtil.flagOf(it.country))
            myBinding.countryText.text = CountryUtil.countryNameOf(it.country)
        }
        viewModel.state.observe(this) {
            // State 4 means the VPN is connected
            when (it) {
                4 -> {
                    myBinding.statusImage.setImageResource(R.drawable.ic_report_success)
                    myBinding.statusText.text = getString(if (toBoost) R.string.app_report_boost_status_on else R.string.app_report_status_on)
                }

                else -> {
                    myBinding.statusImage.setImageResource(R.drawable.ic_report_error)
                    myBinding.statusText.text = getString(if (toBoost) R.string.app_report_boost_status_off else R.string.app_report_status_off)
                }
            }
        }
        // Grows the status icon from 20% to full size around its own centre. The animation starts
        // 100 ms after the view is set up and lasts 1.5 s.
        val ani = ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        ani.duration = 1500
        ani.startOffset = 100
        myBinding.statusImage.startAnimation(ani)
        // showNow commits the dialog fragment at once instead of queueing the transaction.
        if (Configs.getOrCreate(this).shouldRemindComment(false)) rattingDialog.showNow(supportFragmentManager, "RattingDialog")
    }

    override fun onAdClose(ad: AdInfo, isReward: Boolean) {
        if (canReshowInterDot(true, ad)) reshowInterDot(ad.getPlacement())
    }

    override fun getPrimaryAdView(): AdmitAdView = myBinding.admitAdView

    override fun onAdInit() {
        super.onAdInit()
        if (Configs.getOrCreate(this).isReferAllowed) {
            myBinding.nativeAdView.initialize({ this.adMit }, this)
        }
        enabled = true
    }

    override fun onTrafficUpdate(inTotal: Long, outTotal: Long, inRate: Long, outRate: Long) {
        // Each rate is halved before it is formatted. An inRate of 2048 is shown as the text for
        // 1024. Formatting happens on the callback's thread, and only the view updates are posted
        // to the main thread.
        val downloadSpeed = OpenVPNService.humanReadableByteCount(inRate / 2, true, resources)
        val uploadSpeed = OpenVPNService.humanReadableByteCount(outRate / 2, true, resources)
        uiHandler.post {
            myBinding.downloadText.text = downloadSpeed
            myBinding.uploadText.text = uploadSpeed
        }
    }

    /**
     * Locks on the activity itself, so calls from onResume and from the handler's own reposts
     * cannot run this body at the same moment.
     */
    @Synchronized
    private fun tickDuration() {
        // Clearing every pending message first keeps a single timer chain alive when onResume runs
        // while a tick is still queued. It also discards any queued traffic-text post.
        uiHandler.removeCallbacksAndMessages(null)
        if (viewModel.state.value == 4) {
            // Elapsed time is the current clock minus the view model's connectStartTime. A start
            // 10 s ago passes 10000 ms to formatDuration.
            myBinding.durationText.text = formatDuration(true, "%02d:%02d:%02d", System.currentTimeMillis() - viewModel.connectStartTime)
            // Reschedules itself every second for as long as state stays 4. Any other state ends
            // the chain and shows zeros.
            uiHandler.postDelayed(::tickDuration, 1000)
        } else {
            myBinding.durationText.text = "00:00:00"
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the timer and pending text posts, and stops traffic callbacks, while the screen is
        // not visible.
        uiHandler.removeCallbacksAndMessages(null)
        VpnStatus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs once straight away, so the duration text is correct as soon as the screen returns,
        // before the first one-second delay.
        tickDuration()
        VpnStatus.register(this)
    }
}
