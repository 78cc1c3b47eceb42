/*
 * Shows a connection report: server flag and name, a success or error status, a running connection
 * timer and live up and down speeds. State lives in an AppViewModel held by a VMStore shared
 * through viewModelCache, so other registrants see the same model. onResume starts the timer and
 * registers for VPN traffic, and onPause undoes both. Reselect opens the server list through a
 * loading screen, and retry posts a reconnect event and closes.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.CountryUtil
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.ReportBinding
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.formatDuration
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.livemit.pro.app.model.AppViewModel
import mobi.elrozo.livemit.proxy.core.OpenVPNService
import mobi.elrozo.livemit.proxy.core.VpnStatus
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.core.FlowBus
import mobi.elrozo.toolkit.extends_.VMStore
import mobi.elrozo.toolkit.extends_.viewModelCache
import mobi.elrozo.toolkit.extends_.viewModelFactory
import mobi.elrozo.toolkit.model.LoadingModel

class ReportActivity : LiveBaseActivity(), VpnStatus.TrafficListener {
    override val myBinding by lazy { ReportBinding.inflate(layoutInflater) }

    private val handler = Handler(Looper.getMainLooper())
    private val toConnected by lazy { intent.getBooleanExtra("TO_CONNECTED", false) }
    /**
     * The first caller under the key "LIVEMit" creates and caches the VMStore, and later callers
     * reuse it. Each instance registers itself with the store.
     */
    private val store = if (viewModelCache.keys.contains("LIVEMit")) {
        viewModelCache.get("LIVEMit")!!
    } else {
        VMStore().also {
            viewModelCache.put("LIVEMit", it)
        }
    }.also {
        it.register(this)
    }
    /**
     * Scoping the model to the shared store's viewModelStore, not this activity's, is what lets
     * the report read the same state and connectStartTime as other registered screens.
     */
    private val appViewModel: AppViewModel by ViewModelLazy(
        AppViewModel::class,
        { store.viewModelStore },
        { viewModelFactory }
    )

    @Synchronized
    private fun updateConnectTimer() {
        // Clearing the handler first keeps only one timer loop running, but it also drops any
        // speed updates still queued by onTrafficUpdate.
        handler.removeCallbacksAndMessages(null)
        val isConnected = appViewModel.state.value == 4
        if (isConnected) {
            // While the state is 4, the elapsed milliseconds since connectStartTime are formatted
            // and the method re-posts itself every second. Any other state stops the loop and
            // shows zeros.
            myBinding.durationText.text = formatDuration(true, "%02d:%02d:%02d", System.currentTimeMillis() - appViewModel.connectStartTime)
            handler.postDelayed({ updateConnectTimer() }, 1000)
        } else {
            myBinding.durationText.text = "00:00:00"
        }
    }

    override fun onTrafficUpdate(totalIn: Long, totalOut: Long, rateIn: Long, rateOut: Long) {
        // Both rates are halved before formatting, and the text is built before posting so the
        // posted block only assigns views.
        val inRate = OpenVPNService.humanReadableByteCount(rateIn / 2, true, resources)
        val outRate = OpenVPNService.humanReadableByteCount(rateOut / 2, true, resources)
        // The handler uses the main looper, so the text views are updated on the main thread
        // whichever thread reports traffic.
        handler.post {
            myBinding.downloadSpeed.text = inRate
            myBinding.uploadSpeed.text = outRate
        }
    }

    override fun onInitToolBar() {
        myBinding.liveToolbar.let { toolbar ->
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            com.gyf.immersionbar.ImmersionBar.with(this, false).let {
                it.statusBarDarkFont(!Configs.getOrCreate(this@ReportActivity).isDarkMode)
                // The toolbar is passed to titleBar only when getForeground() returns false.
                if (!getForeground())
                    it.titleBar(toolbar)
                it.init()
            }
        }
        // Back first goes through maybeShowAd, and only in its callback are ads reloaded and the
        // screen finished.
        registerBackPressed {
            maybeShowAd {
                adMit.loadAds()
                finish()
            }
        }
    }

    override fun onInitValue(bundle: Bundle?) {
        // Whatever ployConfig reports turns all ad types on or off, but clicks also need the
        // activity to be resumed and the TO_CONNECTED extra to be true.
        ployConfig { enabled ->
            setAdEnabled(enabled)
            setNativeEnabled(enabled)
            setNativeBannerEnabled(enabled)
            setClickEnabled(enabled && isResumed && toConnected)
        }
        super.onInitValue(bundle)
    }

    override fun onInitView() {
        appViewModel.serverState.observe(this) {
            myBinding.countryFlag.setImageResource(CountryUtil.flagOf(it.country))
            myBinding.countryName.text = CountryUtil.countryNameOf(it.country)
        }
        myBinding.optionalView.visibility = View.GONE
        appViewModel.state.observe(this) {
            // State 4 shows success; every other state shows the error icon and the off text.
            if (it == 4) {
                myBinding.statusIcon.setImageResource(R.drawable.ic_report_success)
                myBinding.statusText.text = getString(R.string.app_report_status_on)
            } else {
                myBinding.statusIcon.setImageResource(R.drawable.ic_report_error)
                myBinding.statusText.text = getString(R.string.app_report_status_off)
            }
        }
        // The status icon grows from 20% to full size around its centre, lasting 1.5 s after a 0.1
        // s delay.
        val anim = ScaleAnimation(
            0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 1500
        anim.startOffset = 100
        myBinding.statusIcon.startAnimation(anim)
        myBinding.reselectBtn.onClick {
            // Opens AllServersActivity through LoadingActivity with a 2-second loading model,
            // marking the intent with isLoading("services.report", true).
            toActivity(false,
                LoadingModel(
                    AllServersActivity::class.java,
                    "Loading the latest list of services,please wait a moment...",
                    2 * 1000L
                ), LoadingActivity::class, createIntent = {
                    isLoading("services.report", true)
                }) { waitLoading ->
                loadInterstitial()
                // The native ad loads only when the callback's waitLoading is true and Configs
                // allows referrals, while the interstitial loads either way before finish.
                if (waitLoading) {
                    if (Configs.getOrCreate(this).isReferAllowed)
                        loadNative()
                }
                finish()
            }
        }
        myBinding.retryBtn.onClick {
            // Posts true on the reconnect bus within lifecycleScope, then closes. Reconnecting is
            // left to whatever collects that event.
            FlowBus.getOrCreateBus<Boolean>("KEY_EVENT_SERVER_RECONNECT").post(lifecycleScope, true)
            finish()
        }
    }

    override fun getPrimaryAdView(): AdmitAdView =
        myBinding.admitAdView

    override fun onAdInit() {
        super.onAdInit()
        // The extra adView is set up only when referrals are allowed, but the primary ads load
        // regardless.
        if (Configs.getOrCreate(this).isReferAllowed) {
            myBinding.adView.initialize({ adMit }, this)
        }
        adMit.loadAds()
    }

    override fun onAdClose(adInfo: AdInfo, isReward: Boolean) {
        // After an ad closes, its placement is shown again only when canReshowInterDot approves it
        // for that adInfo.
        if (canReshowInterDot(true, adInfo))
            reshowInterDot(adInfo.getPlacement())
    }

    override fun onPause() {
        super.onPause()
        // Stopping the handler here halts the timer loop and drops pending speed posts while
        // hidden, and unregistering ends traffic callbacks until onResume registers again.
        handler.removeCallbacksAndMessages(null)
        VpnStatus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        updateConnectTimer()
        VpnStatus.register(this)
    }
}
