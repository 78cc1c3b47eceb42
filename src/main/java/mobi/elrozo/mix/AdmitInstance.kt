/*
 * Connects one activity host to ad loading and display. Lifecycle and foreground/background events
 * are checked against the global switch, the enable flag and an SDK-initialized flag, then
 * forwarded to an AdvertManager that was built with this instance's event callback and listener
 * registry. While ad setup is not ready, lifecycle events are recorded in hangUpState instead of
 * being forwarded, and checkAndPlayHangUpState replays them once adxOnStart runs. Every has/show
 * method checks the same conditions before delegating. Interstitial shows go through
 * canShowInterstitial, which for automatic shows also applies a call-count step, a cooldown since
 * the last close and a level offset. Ad events come back through AdEventCallback, which passes
 * them to the listeners registered for that ad type and to the host.
 */
package mobi.elrozo.mix

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.livemit.libs.AdActivityHost
import mobi.elrozo.livemit.libs.AdEventListener
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.AdTypeListener
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.AdShowingState
import mobi.elrozo.livemit.libs.AdxLoadingDialog
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdPloyConfig
import mobi.elrozo.mix.widgets.MixAdApi
import mobi.elrozo.mix.core.IAdmitLifecycle
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.mix.handler.impl.AdvertHandler
import mobi.elrozo.mix.manager.AdvertManager
import mobi.elrozo.toolkit.core.ForegroundCallbacks

/**
 * 广告实例，用于分发广告事件，与Activity 一一对应
 */
class AdmitInstance(adActivityImp: AdActivityHost) : IAdmitLifecycle, ForegroundCallbacks.ForegroundListener,
    MixAdApi {

    private val adHost = adActivityImp

    /**
     * A function reference, so each call asks the host for its current activity instead of reusing
     * a stored one.
     */
    override val getActivity: () -> AppCompatActivity = adActivityImp::getActivity

    /**
     * Computed once at construction by calling getActivity(), so the host must already supply an
     * activity here; onDestroy removes the instances entry under this key.
     */
    val tag: String = getActivity().javaClass.simpleName
    private val adConfig by lazy { AdvertConfig.instance }
    private val adEventCallback = AdEventCallback(tag)
    /**
     * The manager gets this instance's callback and registry, so its ad events come back through
     * AdEventCallback and the listeners it registers end up in this instance's listeners list.
     */
    private val advertManager = AdvertManager(adEventCallback, adActivityImp, AdListenerRegistry())
    private val adxLoadingDialog by lazy { AdxLoadingDialog(getActivity()) }

    companion object {
        private val lifeTag = AdLogger.of(0)
        private val stageTag = AdLogger.of(1)
        private val detailTag = AdLogger.of(4)
        private val adxTag = AdLogger.of(2)
        /**
         * Held in the companion, so it is shared by all instances: once any instance's onCreate
         * sets it, notifyAdInit's first check passes for every instance.
         */
        private val requireInit = AtomicBoolean(false)
        private val initRequested = AtomicBoolean(false)
        val instances: MutableMap<String, AdmitInstance> = mutableMapOf()
    }

    /**
     * Starts true and is consumed by getAndSet in adxOnStart, so the manager's handlers are set up
     * at most once per instance.
     */
    private val initAdxSuspend = AtomicBoolean(true)
    private val sdkInitialized = AtomicBoolean(false)
    /**
     * Consumed by getAndSet in notifyAdInit, so adHost.onAdInit fires at most once per instance.
     */
    private val init = AtomicBoolean(true)
    /**
     * While true, lifecycle callbacks are recorded in hangUpState instead of being forwarded to
     * the manager.
     */
    private val hangUp = AtomicBoolean(false)

    private var destroyed = false
    private var enable = true
    override val mPloyConfig by lazy { AdPloyConfig(getActivityHost().defaultPlacement()) }
    private var isPaused = false

    private val mainHandler = Handler(Looper.getMainLooper())

    private val pendingData = mutableMapOf<String, Any?>()
    private val listeners = mutableListOf<AdTypeListener>()
    /**
     * A set, so each lifecycle name appears at most once; mutableSetOf keeps insertion order,
     * which becomes the replay order.
     */
    private val hangUpState = mutableSetOf<String>()

    /**
     * The instance starts hung up when AdMit is not initialized; otherwise adxOnStart tries setup
     * at once and may still hang up if post-init has not finished.
     */
    init {
        if (!AdMit.isInitialized()) {
            adxOnHangUp()
        } else {
            adxOnStart()
        }
    }

    /**
     * getAndSet(false) both tests and clears the hang-up, so the replayed callbacks see hangUp
     * false and reach the manager instead of writing back into the set being iterated.
     */
    fun checkAndPlayHangUpState() {
        //有挂起才恢复
        if (!hangUp.getAndSet(false)) {
            hangUpState.clear()
            return
        }

        // If the host is already destroyed, the queued events are dropped rather than replayed.
        if (adHost.isDestroy()) {
            hangUpState.clear()
            return
        }

        // Example: while hung up, onCreate, onPause and onResume leave {onCreate, onResume},
        // because onResume removes the queued onPause; these two are replayed in that order.
        hangUpState.forEach {
            //回放挂起时的生命周期事件
            when (it) {
                "onRestart" -> onRestart()
                "onDestroy" -> onDestroy()
                "onPause" -> onPause()
                "onCreate" -> onCreate()
                "onResume" -> onResume()
            }
        }

        //做完之后清除
        hangUpState.clear()
    }

    /**
     * 标记进入挂起状态
     */
    fun adxOnHangUp() {
        hangUp.set(true)
    }

    /**
     * Returning on the post-init check happens before initAdxSuspend is consumed, so a later call
     * can still do the one-time setup.
     */
    fun adxOnStart() {
        if (!AdvertConfig.switchEnabled || !enable || adHost.isDestroy()) {
            return
        }

        if (!AdMit.isPostInitDone()) {
            detailTag.warn(tag, "AdmitStage.initAdx", null, "广告初始化尚未处理，本次[广告会话]初始化被挂起")
            adxOnHangUp()
            return
        }

        if (!initAdxSuspend.getAndSet(false)) return

        detailTag.log(
            tag,
            "AdmitStage.initAdx",
            null,
            "本次[广告会话]初始化开始..."
        )

        // Handlers are set up before the queued events are replayed, so a replayed onCreate
        // reaches a manager whose handlers already exist.
        advertManager.initAdHandlers(getActivity())

        checkAndPlayHangUpState()
    }

    fun isDestroy(): Boolean = destroyed

    fun isHangUp(): Boolean = hangUp.get()

    /**
     * Becomes true only in an onCreate that is not hung up; until then every has/show method here
     * returns false.
     */
    override fun isSdkInitialized(): Boolean = sdkInitialized.get()

    fun isEnable(): Boolean {
        return enable
    }

    /**
     * Returns false without logging when a check fails; only the manager's answer is logged.
     */
    override fun hasNativeBanner(from: String?): Boolean = when {
        !sdkInitialized.get() || !enable || !adConfig.isAdTypeEnabled("NATIVE_BANNER") -> false

        else -> advertManager.hasNativeBanner(from).also {
            stageTag.log(tag, "hasNativeBanner", null, it)
        }
    }

    override fun hasNative(from: String?): Boolean = when {
        !sdkInitialized.get() || !enable || !adConfig.isAdTypeEnabled("NATIVE") -> false

        else -> advertManager.hasNative(from).also {
            stageTag.log(tag, "hasNative", null, it)
        }
    }

    /**
     * Checks short-circuit in order, so mPloyConfig.isAdPlacementAble runs only for supported types while
     * enabled, and before the SDK check.
     */
    fun showAdOptions(adOptions: AdOptions): Boolean = if (!adConfig.isAdTypeEnabled(adOptions.type)
        || !isEnable()
        || !mPloyConfig.isAdPlacementAble(adOptions.type, adOptions.placement)
        || !isSdkInitialized()
    ) {
        false
    } else advertManager.loadAd(adOptions)

    /**
     * Returns silently when the switch, enable flag or SDK flag blocks loading.
     */
    override fun loadAds(vararg adTypes: String) {
        if (!AdvertConfig.switchEnabled || !isEnable() || !isSdkInitialized()) {
            return
        }
        advertManager.loadAds(*adTypes)
    }

    override fun preloadAds() {
        if (!AdvertConfig.switchEnabled || !isEnable() || !isSdkInitialized()) {
            return
        }
        advertManager.preloadAds()
    }

    /**
     * The claim methods are called only after the preceding conditions hold, so a claim is spent
     * only on a path that then tries a show, even if that show fails. When isAuto is true but the
     * first branch fails, the second branch cannot match and the result is false.
     */
    fun showInterstitialOrMerge(isAuto: Boolean = false, from: String? = null, onClose: (adInfo: AdInfo) -> Unit): Boolean {
        return when {
            isAuto && mPloyConfig.isEnableMergeInter() && mPloyConfig.claimInterOnce() -> {
                // With no from and a default placement of "main", the placement becomes "main.H";
                // isAuto is passed as false, so canShowInterstitial applies only its basic checks.
                val f = "${from ?: adHost.defaultPlacement()}.H"
                showInterstitialInternal(f, false, false, false, onClose)
            }

            // && binds tighter than ||, so this holds when app-open status is not needed, or when
            // it is needed and claimInterOnce() is true.
            !isAuto && (!mPloyConfig.isNeedShowAppOpenStatus() || mPloyConfig.isNeedShowAppOpenStatus()
                    && mPloyConfig.claimInterOnce()) -> {

                // Passing the merge-native flag lets a failed interstitial fall back to
                // showNativeInter.
                showInterstitialInternal(from, false, false, mPloyConfig.isEnableMergeInterNative(), onClose)
            }

            else -> false
        }
    }

    override fun showInterstitial(from: String?, onClose: (adInfo: AdInfo) -> Unit): Boolean {
        return showInterstitialInternal(from, false, false, false, onClose)
    }

    /**
     * canShowInterstitial runs before anything else. On success the time-to-show status is
     * cleared. The native fallback needs both the caller's flag and the global merge rule.
     */
    fun showInterstitialInternal(from: String?, isAuto: Boolean, isMergeSplash: Boolean, isMergeInterNative: Boolean, onClose: (adInfo: AdInfo) -> Unit = {}): Boolean {
        if (!canShowInterstitial(isAuto)) return false

        val showInsFun = {
            if (advertManager.showInterstitial(from, onClose)) {
                mPloyConfig.setIsTimeToShowInsStatus(false)
                true
            } else if (isMergeInterNative && adConfig.adRules.isMergeInterNative()) {
                showNativeInter(from, onClose)
            } else {
                false
            }
        }

        //显示一次Loading后显示插页
        return if (isMergeSplash) {
            // The result of showInsFun is discarded here, so the merged-splash path reports true
            // even if no interstitial is shown after the loading dialog.
            adxLoadingDialog.showLoading { showInsFun() }
            true
        } else {
            showInsFun()
        }
    }

    override fun showNative(adOptions: AdOptions, parent: ViewGroup): Boolean {
        // Uses mPloyConfig's native switch instead of adConfig's type check, and also refuses once
        // the host is destroyed.
        if (!sdkInitialized.get() || !enable || !mPloyConfig.isNativeSwitchOn() || adHost.isDestroy()) return false

        return advertManager.showNative(adOptions, parent).apply {
            stageTag.log(tag, "showNative", null, this)
        }
    }

    override fun showNativeBanner(adOptions: AdOptions, parent: ViewGroup): Boolean {
        if (!sdkInitialized.get() || !enable || !mPloyConfig.isNativeBannerSwitchOn() || adHost.isDestroy()) return false

        return advertManager.showNativeBanner(adOptions, parent).apply {
            stageTag.log(tag, "showNativeBanner", null, this)
        }
    }

    /**
     * A successful native interstitial clears the time-to-show status in the same way a regular
     * interstitial does.
     */
    override fun showNativeInter(from: String?, onClose: (adInfo: AdInfo) -> Unit): Boolean {
        if (!sdkInitialized.get() || !enable || !adConfig.isAdTypeEnabled("NATIVE") || adHost.isDestroy()) return false

        return advertManager.showNativeInter(from, onClose).apply {
            if (this) {
                mPloyConfig.setIsTimeToShowInsStatus(false)
            }
            stageTag.log(tag, "showNativeInter", null, this)
        }
    }

    fun showSplashIfAllowed(from: String?, onFinish: (Boolean) -> Unit): Boolean {
        // claimSplashOnce runs first, so the claim is spent even when showSplash then returns
        // false.
        return if (mPloyConfig.claimSplashOnce()) {
            showSplash(from, onFinish)
        } else {
            false
        }
    }

    override fun hasSplash(from: String?): Boolean = when {
        !sdkInitialized.get() || !enable || !adConfig.isAdTypeEnabled("APP_OPEN_AD") -> false

        else -> advertManager.hasSplash(from).also {
            stageTag.log(tag, "hasSplash", null, it)
        }
    }

    override fun hasInterstitial(from: String?): Boolean = when {
        !sdkInitialized.get() || !enable || !adConfig.isAdTypeEnabled("INTERSTITIAL") -> false

        else -> advertManager.hasInterstitial(from).also {
            stageTag.log(tag, "hasInterstitial", null, it)
        }
    }

    /**
     * Refuses while AdShowingState reports an ad on screen, so a splash is never started on top of
     * another showing ad.
     */
    override fun showSplash(from: String?, onFinish: (Boolean) -> Unit): Boolean = when {
        !sdkInitialized.get() || !enable || !adConfig.isAdTypeEnabled("APP_OPEN_AD") || AdShowingState.isShowing() -> {
            false
        }
        else -> advertManager.showSplash(from, onFinish).also {
            if (it) {
                mPloyConfig.setIsTimeToShowInsStatus(false)
            }
            stageTag.log(tag, "showSplash", null, it)
        }
    }

    /**
     * Called only from onCreate here; it needs the shared requireInit flag, an initialized AdMit
     * and a live host, and the per-instance init flag limits the callback to once.
     */
    fun notifyAdInit() {
        if (!requireInit.get()) {
            return
        }

        if (!AdMit.isInitialized()) {
            return
        }

        if (adHost.isDestroy()) {
            return
        }

        if (init.getAndSet(false)) {
            adHost.onAdInit()

            stageTag.log(tag, "AdmitStage.onAdInit", null, "本次[广告会话]初始化完成~~[结束]")
        }
    }

    override fun onBackground() {
        if (!AdvertConfig.switchEnabled || !isEnable() || !isSdkInitialized()) {
            return
        }

        // Mutually exclusive with onForeground on isOnBecameForegroundToActivity. When it is
        // false, the scene ad is requested on going to background.
        if (!adConfig.adRules.isOnBecameForegroundToActivity()
            && mPloyConfig.isEnableAutoShowSplash()
            && !AdShowingState.isShowing()
        ) {
            // Goes through showAdOptions, so the placement and SDK checks are applied again for
            // the app-open type.
            val adOptions = AdOptions.getFactory()
                .createAppOpenOptions(getActivity(), adHost.defaultPlacement())
            showAdOptions(adOptions)
        }
    }

    override fun onForeground() {
        if (!AdvertConfig.switchEnabled || !isEnable() || !isSdkInitialized()) {
            return
        }

        // Cleared before either branch, so returning to the foreground always resets a pending
        // time-to-show interstitial.
        mPloyConfig.setIsTimeToShowInsStatus(false)

        if (adConfig.adRules.isOnBecameForegroundToActivity()
            && mPloyConfig.isEnableAutoShowSplash()
            && !AdShowingState.isShowing()
        ) {
            // The splash activity receives KEY_FROM_FOREGROUND=true so it can tell a foreground
            // return from a normal launch.
            getActivity().startActivity(
                Intent(getActivity(), AdMit.mSplashClass).apply {
                    this.putExtra(ForegroundCallbacks.KEY_FROM_FOREGROUND, true)
                })
        } else if (mPloyConfig.isEnableAutoShowSplash() && hasSplash() && !AdShowingState.isShowing()) {
            // After the 100 ms delay, showSplash checks its own conditions again, including
            // AdShowingState, so an ad that starts showing during the delay blocks this one.
            mainHandler.postDelayed({
                mPloyConfig.setIsTimeToShowInsStatus(false)
                showSplash { }
            }, 100L)
        }
    }

    override fun onCreate() {
        if (!AdvertConfig.switchEnabled || !enable) {
            return
        }

        if (!hangUp.get()) {
            lifeTag.log(tag, "onCreate", null, null)
            advertManager.onCreate()
            // requireInit and sdkInitialized are set before notifyAdInit because that method
            // returns early unless requireInit is set.
            requireInit.set(true)
            sdkInitialized.set(true)
            notifyAdInit()

            // Each ad view gets a provider that returns this instance plus the host's activity.
            adHost.getPrimaryAdView()?.initialize(
                { this },
                adHost.getActivity()
            )

            adHost.getSecondaryAdView()?.initialize(
                { this },
                adHost.getActivity()
            )
        } else {
            lifeTag.log(tag, "hangUpOnCreate", null, null)
            // Clearing first means a new onCreate discards earlier queued events and becomes the
            // first entry replayed.
            hangUpState.clear()
            hangUpState.add("onCreate")
        }
    }

    /**
     * Manager teardown depends only on the enable flag, not the global switch. Removing the
     * instances entry and clearing the collections happen in every case.
     */
    override fun onDestroy() {
        if (isEnable()) {
            lifeTag.log(tag, "onDestroy", null, null)
            advertManager.onDestroy()

            //标记已经释放
            destroyed = true

            if (hangUp.get()) {
                hangUpState.clear()
                lifeTag.log(tag, "onDestroy-hangUp-clean", null, null)
            }
        }

        instances.remove(tag)

        pendingData.clear()
        listeners.clear()
        hangUpState.clear()
    }

    override fun onPause() {
        if (!AdvertConfig.switchEnabled || !enable) {
            return
        }

        if (!hangUp.get()) {
            lifeTag.log(tag, "onPause", null, null)
            advertManager.onPause()
        } else {
            lifeTag.log(tag, "hangUpOnPause", null, null)
            hangUpState.add("onPause")
        }
    }

    /**
     * When hung up, any queued pause, resume or restart is dropped and onRestart is re-added at
     * the end, so it replays after onCreate.
     */
    override fun onRestart() {
        if (!AdvertConfig.switchEnabled || !enable) {
            return
        }

        if (!hangUp.get()) {
            lifeTag.log(tag, "onRestart", null, null)
            advertManager.onRestart()
        } else {
            lifeTag.log(tag, "onRestart", null, null)
            hangUpState.remove("onPause")
            hangUpState.remove("onResume")
            hangUpState.remove("onRestart")
            hangUpState.add("onRestart")
        }
    }

    override fun onResume() {
        if (!AdvertConfig.switchEnabled || !enable) {
            return
        }

        if (!hangUp.get()) {
            lifeTag.log(tag, "onResume", null, null)
            // Runs before advertManager.onResume with isAuto and isMergeSplash both true, so the
            // automatic checks apply and a loading dialog precedes the interstitial.
            if (mPloyConfig.isInterstitialShowable() && adConfig.adRules.getAutoShowInterstitial()) {
                showInterstitialInternal(null, true, true, false)
            }
            advertManager.onResume()
        } else {
            lifeTag.log(tag, "hangUpOnResume", null, null)
            // Only the latest resume is kept, and it cancels a pause queued before it.
            hangUpState.remove("onPause")
            hangUpState.remove("onResume")
            hangUpState.add("onResume")
        }
    }

    override fun createBanner(adOptions: AdOptions, parent: ViewGroup): Boolean = when {
        !sdkInitialized.get() || !enable || !mPloyConfig.isBannerSwitchOn() || adHost.isDestroy() -> false
        else -> advertManager.createBanner(adOptions, parent).also {
            stageTag.log(tag, "createBanner", null, it)
        }
    }

    /**
     * Manual shows return true once enable, SDK, type and foreground checks pass. Automatic shows
     * then need checkAutoShowStatus; if it is false, the time-to-show status is set to true and
     * false is returned.
     */
    fun canShowInterstitial(isAuto: Boolean): Boolean {
        var flag = false
        if (enable && sdkInitialized.get() && adConfig.isAdTypeEnabled("INTERSTITIAL") && mPloyConfig.checkForegroundState()) {
            if (!isAuto) {
                return true
            }
            if (mPloyConfig.checkAutoShowStatus()) {
                //如果是自动显示则需要增加下面限制
                val rules = adConfig.adRules
                val lastCloseTime = AdEventManager.getLastCloseTime("INTERSTITIAL")
                //历史插页权重未达到间隔步数时不显示
                if (rules.getIntStep() > 0 && adConfig.callCount < rules.getIntStep()) {
                    detailTag.log(tag, "canShowInterstitial", null, "false:gIntStep:${adConfig.callCount},intStep:${rules.getIntStep()}")
                    adConfig.incrementCallCount()
                } else {
                    val elapsed = System.currentTimeMillis() - lastCloseTime
                    // Used only in the log; integer division truncates, so with intSeconds 30 and
                    // 10500 ms elapsed this gives 19500 / 1000 = 19.
                    val secondsLeft = Math.max(0L, rules.getIntSeconds() * 1000 - elapsed) / 1000

                    // lastCloseTime == 0 means no close recorded, so no cooldown applies. With intSeconds
                    // = 30 and a close 10 s ago, elapsed = 10000 < 30000 and the ad is refused.
                    if (lastCloseTime != 0L && elapsed < rules.getIntSeconds() * 1000) {
                        detailTag.log(tag, "canShowInterstitial", null, "false:auto show ins countdown:${secondsLeft}s")
                    } else {
                        //如果当前关卡大于等于规则关卡开启自动插页
                        val level = AdMit.mAdxApplication.getMode()

                        // A negative level always refuses; success also needs a loaded
                        // interstitial and resets the step count.
                        if (level >= 0 && level >= rules.getOffset() && advertManager.hasInterstitial()) {
                            adConfig.resetCallCount()
                            flag = true
                        }

                        detailTag.log(tag, "canShowInterstitial", null, "$flag:completeLevel:$level,offset:${rules.getOffset()}")
                    }
                }
            } else {
                mPloyConfig.setIsTimeToShowInsStatus(true)
            }
            stageTag.log(tag, "canShowInterstitial", null, flag)
        }
        return flag
    }

    /**
     * register keeps at most one listener per adType by replacing the earlier one; the loop runs
     * downward so removeAt does not shift indices that are still to be checked.
     */
    inner class AdListenerRegistry : AdvertManager.ListenerRegistry {
        override fun unregister(adListener: AdTypeListener) {
            listeners.remove(adListener)
        }

        override fun register(adListener: AdTypeListener) {
            //避免重复添加
            synchronized(listeners) {
                for (i in listeners.size - 1 downTo 0) {
                    if (adListener.adType == listeners[i].adType) {
                        listeners.removeAt(i)
                    }
                }
                listeners.add(adListener)
            }
        }
    }

    /**
     * Load results are posted to the main handler, while show and close events go to listeners on
     * the calling thread. Each loop runs from the end, so a listener that unregisters itself
     * during its callback does not cause another to be skipped.
     */
    inner class AdEventCallback(val tag: String) : AdEventListener {

        override fun getActivityName(): String {
            return this.tag
        }

        /**
         * Checks only the host's destroyed state, not this instance's, and ignores a null adInfo.
         */
        override fun onAdLoadFail(adInfo: AdInfo?, errMsg: String?) {
            if (getActivityHost().isDestroy()) return

            adInfo ?: return

            // Joins code and tier with a dash, for example code 3 and tier 1 give "3-1".
            val status = "${adInfo.getCode()}-${adInfo.getTier()}"

            adxTag.warn(this@AdmitInstance.tag, "onAdLoadFail-${AdvertHandler.helper.statusMsg(status)}", adInfo, errMsg)

            mainHandler.post {
                for (i in listeners.size - 1 downTo 0) {
                    val listener = listeners[i]
                    if (adInfo.getAdType() == listener.adType) {
                        listener.onAdLoadFail(adInfo, errMsg)
                    }
                }
            }
        }

        override fun onAdLoad(isSuccess: Boolean, adInfo: AdInfo) {
            if (getActivityHost().isDestroy() || isDestroy()) return

            adxTag.log(
                this@AdmitInstance.tag, "onAdLoad-x", adInfo,
                "size:${listeners.size} " +
                        "Adx -> ${AdvertHandler.helper.getAdxName(adInfo.getAdType())}"
            )

            // Inside the posted runnable, the host is notified before the listeners for the
            // matching type.
            mainHandler.post {
                getActivityHost().onAdLoad(adInfo, isSuccess)
                for (i in listeners.size - 1 downTo 0) {
                    val listener = listeners[i]
                    if (adInfo.getAdType() == listener.adType) {
                        listeners[i].onAdLoaded(isSuccess, adInfo)
                    }
                }
            }
        }

        /**
         * The status flags are cleared before the destroyed check, so they are reset even when no
         * one is notified.
         */
        override fun onAdShow(adInfo: AdInfo) {
            if (adInfo.getAdType() == "INTERSTITIAL") {
                //展示成功后清除状态
                mPloyConfig.setIsTimeToShowInsStatus(false)
                mPloyConfig.setIsNeedToShowInsPostClickStatus(false)
            } else if (adInfo.getAdType() == "APP_OPEN_AD") {
                //展示成功后清除状态
                mPloyConfig.setIsTimeToShowInsStatus(false)
                mPloyConfig.setIsNeedToShowAppOpenStatus(false)
            }

            //广告展示前 Activity 已经被销毁则不再通知
            if (!getActivityHost().isDestroy() && !isDestroy()) {
                adxTag.log(this@AdmitInstance.tag, "onAdShow ", adInfo, null)
                for (i in listeners.size - 1 downTo 0) {
                    val listener = listeners[i]
                    if (adInfo.getAdType() == listener.adType) {
                        listener.onAdShown(adInfo)
                    }
                }
                getActivityHost().onAdShow(adInfo)
            } else {
                DebugLog.e("哦吼，activity 已经被销毁了，没法通知")
            }
        }

        /**
         * Has no destroyed check: listeners and then the host are notified on every close.
         */
        override fun onAdClose(adInfo: AdInfo, isReward: Boolean) {
            adxTag.log(this@AdmitInstance.tag, "onAdClose ", adInfo, "isReward:$isReward")

            for (i in listeners.size - 1 downTo 0) {
                val listener = listeners[i]
                if (adInfo.getAdType() == listener.adType) {
                    listener.onAdClosed(adInfo, isReward)
                }
            }

            getActivityHost().onAdClose(adInfo, isReward)

            if (isPaused) {
                val adOptions = AdOptions.getFactory()
                    .createOptionsForType(getActivity(), adInfo.getAdType(), getActivityHost().defaultPlacement())
                showAdOptions(adOptions)
            }
        }

        override fun onAdClick(adInfo: AdInfo) {
            if (getActivityHost().isDestroy() || isDestroy()) {
                return
            }
            adxTag.log(this@AdmitInstance.tag, "AdmitStage:onAdClick", adInfo, null)
            // The host's click callback runs later on the main thread, after the destroyed check
            // here.
            mainHandler.post { getActivityHost().onAdClick(adInfo) }
        }
    }

    fun getActivityHost(): AdActivityHost {
        return adHost
    }
}
