/*
 * Runs the main screen of an OpenVPN-based client and maps a view-model connection state to its
 * labels, colours, icons and a running timer. States are 1 disconnected, 2 connecting, 3 failed
 * and 4 connected. Taps, chosen servers and reconnect events all go through startConnectFlow. It
 * checks the config flags, region, network and system VPN consent, then posts a CONNECT_START
 * state to VpnStatus. A disconnect tap only posts CONNECT_STOP, and the bound OpenVPNService is
 * stopped only when the view model's stopSignal emits true. Every state change after the first
 * observed one opens LoadingActivity on the way to the report or connected screen, and most ad
 * work is gated by isReferAllowed.
 */
package mobi.elrozo.livemit.pro

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.gyf.immersionbar.ktx.immersionBar

import mobi.elrozo.livemit.libs.ActivityMainBinding
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.CountryUtil.countryNameOf
import mobi.elrozo.livemit.libs.CountryUtil.flagOf
import mobi.elrozo.livemit.libs.formatDuration
import mobi.elrozo.livemit.libs.intentOf
import mobi.elrozo.livemit.libs.NetworkUtil
import mobi.elrozo.livemit.libs.ToastUtil
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.livemit.pro.app.model.AppViewModel
import mobi.elrozo.livemit.pro.app.ui.activity.AllServersActivity
import mobi.elrozo.livemit.pro.app.ui.activity.ConnectBoostActivity
import mobi.elrozo.livemit.pro.app.ui.activity.ConnectedActivity
import mobi.elrozo.livemit.pro.app.ui.activity.LoadingActivity
import mobi.elrozo.livemit.pro.app.ui.activity.ReportActivity
import mobi.elrozo.livemit.pro.app.ui.activity.SettingsActivity
import mobi.elrozo.livemit.pro.app.ui.dialog.VawooBoostDialog
import mobi.elrozo.livemit.pro.app.ui.dialog.VawooProtectDialog
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.livemit.proxy.core.ConnectionStatus
import mobi.elrozo.livemit.proxy.core.IOpenVPNServiceInternal
import mobi.elrozo.livemit.proxy.core.OpenVPNService
import mobi.elrozo.livemit.proxy.core.ProfileManager
import mobi.elrozo.livemit.proxy.core.VpnStatus
import mobi.elrozo.mix.config.info.AdEvent
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.FlowBus
import mobi.elrozo.toolkit.extends_.shareViewModels
import mobi.elrozo.toolkit.model.LoadingModel
import mobi.elrozo.toolkit.widgets.UpgradeDialog
import kotlinx.coroutines.launch

class MainActivity : LiveBaseActivity() {
    override val myBinding: ActivityMainBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }

    /**
     * Set by serviceConnection once the bind made in onInitValue completes, and cleared when the
     * service disconnects. Until then it is null, so the safe call in stopVpnService skips the
     * stop request.
     */
    private var vpnService: IOpenVPNServiceInternal? = null

    private lateinit var rotateAnimation: RotateAnimation

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            vpnService = null
        }
    }

    /**
     * Obtained through shareViewModels with the key "LIVEMit". This screen reads state,
     * serverState, connectStartTime and stopSignal from it.
     */
    private val viewModel: AppViewModel by shareViewModels("LIVEMit")

    /**
     * Bound to the main looper so timer ticks run on the UI thread. Its queue is cleared in
     * updateConnectionTimer and onPause, which keeps at most one tick chain alive.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val upgradeDialog by lazy { UpgradeDialog() }

    /**
     * Confirming this dialog goes straight into the same connect checks as a tap on the main
     * button.
     */
    private val protectDialog by lazy {
        VawooProtectDialog().apply {
            setOnSureListener {
                startConnectFlow()
            }
        }
    }

    /**
     * Cancelling opens ConnectBoostActivity. The block passed to toActivity refreshes and preloads
     * ads only while isReferAllowed is set.
     */
    private val boostDialog by lazy {
        VawooBoostDialog(this).apply {
            setOnCancelListener {
                toActivity(intentOf(this@MainActivity, ConnectBoostActivity::class)) {
                    if (Configs.getOrCreate(this@MainActivity).isReferAllowed) {
                        refreshAds()
                        adMit.preloadAds()
                    }
                }
            }
        }
    }

    override fun onInitEvent() {
        super.onInitEvent()
        // The upgrade dialog takes priority. The protect dialog is shown only when no upgrade is
        // due, ads are allowed and the dialog itself reports it can show its policy.
        if (Configs.getOrCreate(this).shouldCheckUpgrade(false)) {
            upgradeDialog.showNow(supportFragmentManager, "UpgradeDialog")
        } else if (Configs.getOrCreate(this).isReferAllowed && protectDialog.canShowPolicy()) {
            protectDialog.showNow(supportFragmentManager, "ProtectDialog")
        }
        // The chosen node is stored in the view model before connecting. With ads allowed and an
        // interstitial ready, connecting waits until the block given to showAdThen runs; otherwise
        // it starts at once.
        FlowBus.getOrCreateBus<ServerNode>("KEY_EVENT_SERVER_SELECTED").register(this) {
            viewModel.selectServer(it)

            if (Configs.getOrCreate(this).isReferAllowed) {
                if (isInterstitialReady()) {
                    showAdThen {
                        startConnectFlow()
                    }
                } else {
                    startConnectFlow()
                }
            } else {
                startConnectFlow()
            }
        }
        // The Boolean payload is ignored. Any reconnect event takes the same ad-then-connect path
        // as a server selection.
        FlowBus.getOrCreateBus<Boolean>("KEY_EVENT_SERVER_RECONNECT").register(this) {
            if (Configs.getOrCreate(this).isReferAllowed) {
                if (isInterstitialReady()) {
                    showAdThen {
                        startConnectFlow()
                    }
                } else {
                    startConnectFlow()
                }
            } else {
                startConnectFlow()
            }
        }
        // Collected in lifecycleScope, so collection ends with the activity. Only a true value
        // stops the service, and false values are ignored.
        lifecycleScope.launch {
            viewModel.stopSignal.collect {
                if (it) {
                    stopVpnService()
                }
            }
        }
    }

    override fun onInitToolBar() {
        val toolbar = myBinding.liveToolbar
        setSupportActionBar(toolbar)
        immersionBar {
            statusBarDarkFont(!Configs.getOrCreate(this@MainActivity).isDarkMode)
            titleBar(toolbar)
        }
        // While connecting (state 2) the navigation button only shows a toast; any other state,
        // including null, opens settings.
        toolbar.setNavigationOnClickListener {
            when (viewModel.state.value) {
                2 -> ToastUtil.toastOrUpdate(this, "connecting,wait please...")
                else -> toActivity(intentOf(this, SettingsActivity::class))
            }
        }
        // Back goes through maybeShowAd first. Its block turns the load switch off and then
        // finishes the activity.
        registerBackPressed {
            maybeShowAd {
                ployConfig {
                    setLoadSwitch(false)
                }
                finish()
            }
        }
    }

    private fun startConnectFlow() {
        // The first gate passes if either flag is set. For example, with both false the prompt
        // appears; ALLOW stores isVpnAuth = true and calls this again, so the second pass gets
        // through.
        if (Configs.getOrCreate(this).isReferAllowed || Configs.getOrCreate(this).isVpnAuth) {
            if (AppUtil.isCountryAllowed) {
                if (NetworkUtil.isConnected(this)) {
                    // prepare returns null when consent is already granted, so connectVpn runs
                    // directly. Otherwise the consent intent is launched and vpnPermissionLauncher
                    // continues on RESULT_OK.
                    VpnService.prepare(this)?.let {
                        vpnPermissionLauncher.launch(it)
                    } ?: connectVpn()
                } else {
                    ToastUtil.toastOrUpdate(this, "you have no internet connection")
                }
            } else {
                showUnsupportedRegionError()
            }
        } else {
            showVpnPermissionPrompt()
        }
    }

    override fun onInitValue(bundle: Bundle?) {
        super.onInitValue(bundle)
        // The same value it is passed to both the load switch and the show switch.
        ployConfig {
            setLoadSwitch(it)
            setShowEnabled(it)
        }

        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = OpenVPNService.START_SERVICE
        // BIND_AUTO_CREATE creates the service if it is not running. The matching unbindService is
        // in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Synchronized, and clears every pending post before scheduling one new tick, so only one
     * one-second refresh chain ever runs. While connecting, mm:ss shows the time since
     * connectStartTime plus 30 s (5,000 ms becomes 35,000 ms). When connected it shows hh:mm:ss.
     * Any other state shows zeros and stops the chain.
     */
    @Synchronized
    fun updateConnectionTimer() {
        handler.removeCallbacksAndMessages(null)
        when (viewModel.state.value) {
            2 -> {
                myBinding.connectTime.text = formatDuration(
                    false, "%02d:%02d", System.currentTimeMillis() - viewModel.connectStartTime + 30 * 1000
                )
                handler.postDelayed({ updateConnectionTimer() }, 1000)
            }
            4 -> {
                myBinding.connectTime.text = formatDuration(
                    true, "%02d:%02d:%02d", System.currentTimeMillis() - viewModel.connectStartTime
                )
                handler.postDelayed({ updateConnectionTimer() }, 1000)
            }
            else -> {
                myBinding.connectTime.text = "00:00:00"
            }
        }
    }

    override fun onInitView() {
        // One full turn around the view centre every 30 s. An INFINITE repeatCount repeats forever,
        // and fillAfter keeps the last frame.
        rotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            interpolator = LinearInterpolator()
            duration = 30 * 1000L
            repeatCount = Animation.INFINITE
            fillAfter = true
            startOffset = 10L
        }
        myBinding.mainAnimImage.animation = rotateAnimation
        // The first state delivered only sets up the views; later changes also open the loading screen
        var initStatus = false
        // States: 1 disconnected, 2 connecting, 3 failed, 4 connected
        viewModel.state.observe(this) {
            // resolveAttribute fills typedValue from the current theme. Its data field is then
            // used as the text colour for both startText and stateText in each branch.
            val typedValue = TypedValue()
            when (it) {
                1 -> {
                    theme.resolveAttribute(R.attr.colorNegative, typedValue, true)
                    myBinding.startText.text = "START"
                    myBinding.startText.setTextColor(typedValue.data)
                    myBinding.stateIcon.setImageResource(R.drawable.ic_off_icon)
                    myBinding.mainAnimImage.setImageResource(R.drawable.ic_off)
                    boostDialog.setConnected(false)
                    updateConnectionTimer()
                    myBinding.tapHint.text = "One tap to connect"
                    myBinding.stateText.text = "DISCONNECTED"
                    myBinding.stateText.setTextColor(typedValue.data)
                    ployConfig {
                        setLoadSwitch(true)
                    }
                    // Only a real transition into state 1 opens the loading screen, which then
                    // leads to ReportActivity. The first delivered value skips it because
                    // initStatus is still false.
                    if (initStatus) {
                        toActivity(
                            true,
                            LoadingModel(ReportActivity::class.java, "Disconnect successful\nnetwork is being configured..."),
                            LoadingActivity::class,
                            {
                                putExtra("TO_CONNECTED", true)
                                isLoading("report.off", true)
                            }
                        ) {
                            if (Configs.getOrCreate(this).isReferAllowed) {
                                adMit.preloadAds()
                            }
                        }
                    }
                }
                2 -> {
                    theme.resolveAttribute(R.attr.colorMedium, typedValue, true)
                    myBinding.startText.text = "WAIT"
                    myBinding.startText.setTextColor(typedValue.data)
                    myBinding.stateText.text = "CONNECTING"
                    myBinding.stateText.setTextColor(typedValue.data)
                    myBinding.stateIcon.setImageResource(R.drawable.ic_wait_icon)
                    myBinding.mainAnimImage.setImageResource(R.drawable.ic_wait)
                    boostDialog.setConnected(false)
                    updateConnectionTimer()
                    myBinding.tapHint.text = "One tap to disconnect"
                }
                3 -> {
                    theme.resolveAttribute(R.attr.colorMedium, typedValue, true)
                    myBinding.startText.text = "FAIL"
                    myBinding.startText.setTextColor(typedValue.data)
                    myBinding.stateText.text = "CONNECT FAIL"
                    myBinding.stateText.setTextColor(typedValue.data)
                    myBinding.stateIcon.setImageResource(R.drawable.ic_off_icon)
                    myBinding.mainAnimImage.setImageResource(R.drawable.ic_off)
                    boostDialog.setConnected(false)
                    myBinding.tapHint.text = "One tap to connect"
                    updateConnectionTimer()
                    // A failure after the first observation goes through the loading screen to
                    // ReportActivity with the "report.fail" tag.
                    if (initStatus) {
                        toActivity(
                            true,
                            LoadingModel(ReportActivity::class.java, "Connect Fail\nnetwork is being configured..."),
                            LoadingActivity::class,
                            {
                                putExtra("TO_CONNECTED", true)
                                isLoading("report.fail", true)
                            }
                        ) {
                            if (Configs.getOrCreate(this).isReferAllowed) {
                                adMit.preloadAds()
                            }
                        }
                    }
                }
                4 -> {
                    theme.resolveAttribute(R.attr.colorPositive, typedValue, true)
                    myBinding.startText.text = "ON"
                    myBinding.startText.setTextColor(typedValue.data)
                    myBinding.stateText.text = "CONNECTED"
                    myBinding.stateText.setTextColor(typedValue.data)
                    myBinding.stateIcon.setImageResource(R.drawable.ic_on_icon)
                    myBinding.mainAnimImage.setImageResource(R.drawable.ic_on)
                    boostDialog.setConnected(true)
                    myBinding.tapHint.text = "One tap to disconnect"
                    updateConnectionTimer()
                    // The connected transition leads to ConnectedActivity. Unlike the other
                    // branches, its callback preloads ads without checking isReferAllowed.
                    if (initStatus) {
                        toActivity(
                            true,
                            LoadingModel(ConnectedActivity::class.java, "Connect successful\nnetwork is being configured..."),
                            LoadingActivity::class,
                            {
                                putExtra("TO_CONNECTED", true)
                                isLoading("report.on", true)
                            }
                        ) {
                            adMit.preloadAds()
                        }
                    }
                }
            }
            initStatus = true
        }
        // The flag image and the display name both come from node.country.
        viewModel.serverState.observe(this) { node ->
            myBinding.locationFlag.setImageResource(flagOf(node.country))
            myBinding.locationName.text = countryNameOf(node.country)
        }
        // Blocked while connecting. Otherwise the server list opens behind the loading screen, and
        // ads are preloaded with no isReferAllowed check.
        myBinding.locationLayout.onClick {
            when (viewModel.state.value) {
                2 -> ToastUtil.toastOrUpdate(this, "connecting,wait please...")
                else -> toActivity(
                    false,
                    LoadingModel(AllServersActivity::class.java, "Loading the latest list of services,please wait a moment...", 3000L),
                    LoadingActivity::class,
                    { isLoading("services.main", true) }
                ) {
                    adMit.preloadAds()
                }
            }
        }
        myBinding.mainAnimLayout.onClick {
            // States 1 and 3 start a connection, and states 2 and 4 request a disconnect. A null
            // or any other value does nothing.
            when (viewModel.state.value) {
                1 -> startConnectFlow()
                2 -> markDisconnected()
                3 -> startConnectFlow()
                4 -> markDisconnected()
            }
        }
    }

    fun showUnsupportedRegionError() {
        // The single button has an empty handler, so it only dismisses the dialog.
        AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round).setTitle("Connect Error").setMessage("Not support this area").setCancelable(false).setNegativeButton("I KNOW") { _, _ ->
        }.show()
    }

    fun showVpnPermissionPrompt() {
        // ALLOW stores isVpnAuth, so later flows skip this prompt. DENY only shows a toast and
        // leaves the flag unset, so the next tap asks again.
        AlertDialog.Builder(this).setTitle("Prompt")
            .setMessage("Since the connection function of the application requires the use of a VPNService,the connection service is only possible with you permission")
            .setCancelable(false)
            .setPositiveButton("ALLOW") { _, _ ->
                Configs.getOrCreate(this).isVpnAuth = true
                startConnectFlow()
            }
            .setNegativeButton("DENY") { _, _ ->
                Toast.makeText(this, "To use the connect feature,click the  connect button to re-allow VPN service permissions", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires. A refused consent ends the attempt; the next tap asks again.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            connectVpn()
        }
    }

    private fun connectVpn() {
        // Only reports a starting state through VpnStatus with LEVEL_START; nothing in this method
        // starts the tunnel itself.
        VpnStatus.updateStateString("CONNECT_START", "", R.string.state_connecting, ConnectionStatus.LEVEL_START)
    }

    private fun markDisconnected() {
        // Only reports an exiting state with LEVEL_NOTCONNECTED. The bound service is stopped
        // separately, in stopVpnService, once stopSignal emits true.
        VpnStatus.updateStateString("CONNECT_STOP", "", R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    private fun stopVpnService() {
        // The profile is marked disconnected before the stop request. When the service is not
        // bound, only this step takes effect.
        ProfileManager.setConntectedVpnProfileDisconnected(baseContext)
        try {
            vpnService?.stopVPN(false)
        } catch (e: RemoteException) {
            VpnStatus.logException(e)
        }
    }

    override fun getPrimaryAdView(): AdmitAdView {
        // Supplies the banner view from the layout to the base class.
        return myBinding.adBannerView
    }

    override fun onAdInit() {
        super.onAdInit()
        // The native ad view and the ad-close listener are set up only while isReferAllowed is
        // set; otherwise neither exists for this screen.
        if (Configs.getOrCreate(this).isReferAllowed) {
            myBinding.adNativeView.initialize({
                adMit
            }, this)
            // After an ad closes, its placement is reloaded only when canShowReshowDot agrees.
            FlowBus.getOrCreateBus<AdInfo>(AdEvent.EventType.E_AD_CLOSE.name).register(this) {
                if (canShowReshowDot(false, it)) {
                    loadAd(it.getPlacement())
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true after inflating menu_main keeps the menu shown, whatever the superclass
        // returned.
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_report) {
            // Blocked while connecting. State 4 targets ConnectedActivity, and every other state,
            // including null, targets ReportActivity.
            if (viewModel.state.value != 2) {
                val target: Class<out LiveBaseActivity> =
                    if (viewModel.state.value == 4) ConnectedActivity::class.java else ReportActivity::class.java
                toActivity(
                    false,
                    LoadingModel(target, "Scanning network configuration..."),
                    LoadingActivity::class,
                    { isLoading("report.menu", true) }
                ) {
                    if (Configs.getOrCreate(this).isReferAllowed) {
                        adMit.preloadAds()
                    }
                }
            } else {
                ToastUtil.toastOrUpdate(this, "connecting,wait please...")
            }
        }
        // The superclass result is returned even when the report item was handled here.
        return super.onOptionsItemSelected(item)
    }

    // The binding made in onInitValue ends with the screen.
    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConnection)
    }

    override fun onPause() {
        super.onPause()
        // Stops the tick chain while the screen is hidden. onResume restarts it through
        // updateConnectionTimer.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        if (Configs.getOrCreate(this).isReferAllowed) {
            // The boost dialog opens only when it asks to be shown and none of the upgrade,
            // protect or boost dialogs is currently up, so two dialogs never stack here.
            if (boostDialog.shouldShow() && !upgradeDialog.active && !protectDialog.showing && !boostDialog.isShowing) {
                boostDialog.show()
            }
        }
        // Restarts the timer for the current state. For states other than 2 and 4 this just shows
        // zeros.
        updateConnectionTimer()
    }
}
