/*
 * Checks whether ads can be shown, shows them, and loads them by sending each request to
 * per-platform AdvertHandler objects keyed by config group. Each public call builds an AdOptions
 * for a placement and gets the parameter tiers from the shared AdvertConfig. It hands those tiers
 * to AdvertConfig.assignParameter with a lambda that looks up the handler for a parameter's group,
 * and the Boolean that comes back becomes the call's result. A failed check or show can then
 * trigger a load, either at once or after a 7000 ms per-type cooldown. The cooldown timestamps and
 * the initialized flag live in the companion object, so every instance in the process shares them.
 * The host must call initAdHandlers before onCreate. onCreate initializes the handlers and runs
 * any load that preloadAds deferred, and onDestroy empties the handler map.
 */
package mobi.elrozo.mix.manager

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.AdTypeListener
import mobi.elrozo.livemit.libs.AdActivityHost
import mobi.elrozo.livemit.libs.AdEventListener
import mobi.elrozo.livemit.libs.NetworkUtil
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.core.IAdmitAD
import mobi.elrozo.mix.core.IAdmitLifecycle
import mobi.elrozo.mix.handler.impl.AdvertHandler

/**
 * The activity host drives the lifecycle methods; the ad methods return false whenever no handler
 * matches a parameter's group.
 */
class AdvertManager(
    private val adEventListener: AdEventListener,
    private val activityHost: AdActivityHost,
    private val listenerRegistry: ListenerRegistry,
) : IAdmitLifecycle, IAdmitAD {

    /**
     * Asks the host again on every call, so handlers always receive the host's current activity
     * instead of one captured at construction.
     */
    private val activityProvider: () -> AppCompatActivity = { activityHost.getActivity() }
    /**
     * Filled by initAdHandlers and emptied by onDestroy; a group with no entry makes the lookup
     * lambdas yield false for that parameter.
     */
    private val handlers = mutableMapOf<String, AdvertHandler>()
    /**
     * Computed once at construction and used as the log tag, so the host must already hold an
     * activity when this manager is built.
     */
    private val activityName = activityHost.getActivity()::class.java.simpleName
    /**
     * Set by preloadAds when it is called before initialization; onCreate reads it to run the
     * deferred load.
     */
    private var pendingLoad = false

    /**
     * Listeners registered here remove themselves through unregister once they have fired.
     */
    interface ListenerRegistry {
        fun register(listener: AdTypeListener)
        fun unregister(listener: AdTypeListener)
    }

    /**
     * Returns false without building options when INTERSTITIAL is disabled. A ready result stamps
     * lastInterstitialTime, and so does a miss when auto-load-for-ready is off, which pushes back
     * the next cooldown reload. Example: a stamp at t=1000 followed by a miss at t=5000 gives a
     * 4000 ms gap, so nothing loads; a miss at t=9000 gives 8000 ms and loads.
     */
    override fun hasInterstitial(queryPlacement: String?): Boolean {
        return if (adConfig.isAdTypeEnabled("INTERSTITIAL")) {
            val adOptions = AdOptions.getFactory().createInterstitialOptions(
                activityProvider(),
                queryPlacement ?: activityHost.defaultPlacement(),
            )
            val params = adConfig.getAllParameterTiers(adOptions)
            val readyResult = AdvertConfig.assignParameter(params) {
                return@assignParameter handlers[it.group]?.isAvailableShow(it) ?: false
            }
            if (!readyResult && adConfig.isAutoLoad4Ready("INTERSTITIAL")) {
                reloadAfterCooldown(adOptions)
            } else {
                lastInterstitialTime = System.currentTimeMillis()
            }
            readyResult
        } else {
            false
        }
    }

    /**
     * Same flow as hasInterstitial for the NATIVE type; both a ready result and a miss without
     * auto-load stamp lastNativeTime.
     */
    override fun hasNative(queryPlacement: String?): Boolean {
        return if (adConfig.isAdTypeEnabled("NATIVE")) {
            val adOptions = AdOptions.getFactory().createOptionsForType(
                activityProvider(),
                "NATIVE",
                queryPlacement ?: activityHost.defaultPlacement(),
            )
            val params = adConfig.getAllParameterTiers(adOptions)
            val readyResult = AdvertConfig.assignParameter(params) {
                return@assignParameter handlers[it.group]?.isAvailableShow(it) ?: false
            }
            if (!readyResult && adConfig.isAutoLoad4Ready("NATIVE")) {
                reloadAfterCooldown(adOptions)
            } else {
                lastNativeTime = System.currentTimeMillis()
            }
            readyResult
        } else {
            false
        }
    }

    /**
     * Same flow for NATIVE_BANNER, which stamps lastNativeBannerTime.
     */
    override fun hasNativeBanner(queryPlacement: String?): Boolean {
        return if (adConfig.isAdTypeEnabled("NATIVE_BANNER")) {
            val adOptions = AdOptions.getFactory().createOptionsForType(
                activityProvider(),
                "NATIVE_BANNER",
                queryPlacement ?: activityHost.defaultPlacement(),
            )
            val params = adConfig.getAllParameterTiers(adOptions)
            val readyResult = AdvertConfig.assignParameter(params) {
                return@assignParameter handlers[it.group]?.isAvailableShow(it) ?: false
            }
            if (!readyResult && adConfig.isAutoLoad4Ready("NATIVE_BANNER")) {
                reloadAfterCooldown(adOptions)
            } else {
                lastNativeBannerTime = System.currentTimeMillis()
            }
            readyResult
        } else {
            false
        }
    }

    /**
     * Checks APP_OPEN_AD readiness with the general options factory, while showSplash builds its
     * options with createAppOpenOptions.
     */
    override fun hasSplash(queryPlacement: String?): Boolean {
        return if (adConfig.isAdTypeEnabled("APP_OPEN_AD")) {
            val adOptions = AdOptions.getFactory().createOptionsForType(
                activityProvider(),
                "APP_OPEN_AD",
                queryPlacement ?: activityHost.defaultPlacement(),
            )
            val params = adConfig.getAllParameterTiers(adOptions)
            val readyResult = AdvertConfig.assignParameter(params) {
                return@assignParameter handlers[it.group]?.isAvailableShow(it) ?: false
            }
            if (!readyResult && adConfig.isAutoLoad4Ready("APP_OPEN_AD")) {
                reloadAfterCooldown(adOptions)
            } else {
                lastAppOpenTime = System.currentTimeMillis()
            }
            readyResult
        } else {
            false
        }
    }

    // Ad display methods
    override fun showInterstitial(
        queryPlacement: String?,
        onClose: (AdInfo) -> Unit,
    ): Boolean {
        // A null placement falls back to the host's default placement.
        val adOptions = AdOptions.getFactory().createInterstitialOptions(
            activityProvider(),
            queryPlacement ?: activityHost.defaultPlacement(),
        )
        var result = false
        // When isAvailableReloadCool refuses, nothing is shown, logged or loaded, and false is returned.
        if (AdvertHandler.helper.isAvailableReloadCool(adOptions)) {
            val params = adConfig.getAllParameterTiers(adOptions)
            result = AdvertConfig.assignParameter(params) {
                handlers[it.group]?.showAdParameter(activityProvider(), adOptions, it) ?: false
            }
            infoLogger.log(
                activityName,
                "callShowInterstitial",
                null,
                "${if (result) "success:" else "no ad:"}$adOptions",
            )
            // On success a one-shot close listener passes the closed ad's AdInfo to onClose. On
            // failure the load runs at once when interstitialCtrl.autoLoad is set, with no
            // cooldown, unlike the has* checks.
            if (result) {
                registerShowListener("INTERSTITIAL", onClose)
            } else if (adConfig.interstitialCtrl.autoLoad) {
                loadAd(adOptions)
            }
        }
        return result
    }

    /**
     * Takes options built by the caller, and the retry below mutates them.
     */
    override fun showNative(
        adOptions: AdOptions,
        parent: ViewGroup,
    ): Boolean {
        var success = false
        if (AdvertHandler.helper.isAvailableReloadCool(adOptions)) {
            val params = adConfig.getAllParameterTiers(adOptions)
            success = AdvertConfig.assignParameter(params) {
                handlers[it.group]?.showNative(
                    activityProvider(),
                    adOptions,
                    it,
                    parent,
                ) ?: false
            }
            infoLogger.log(
                activityName,
                "callShowNative",
                null,
                "${if (success) "success:" else "no ad:"}$adOptions",
            )
            // isLoadOnceAfterShow guards the retry: the listener sets it true around the nested
            // showNative, so a second failure neither registers another listener nor loads again.
            // The flag is then set back to false. Example: a miss registers the listener and
            // loads; the load succeeds, the nested show misses, and the guard stops any further
            // chain.
            if (!success && adConfig.nativeCtrl.autoLoad && !adOptions.isLoadOnceAfterShow) {
                if (adOptions.isLoadIfNotFill) {
                    // The lambda always returns true, so the listener is removed after the first
                    // successful load, even when the activity was destroyed and nothing was shown.
                    registerLoadListener("NATIVE") {
                        if (it && !activityHost.isDestroy()) {
                            adOptions.isLoadOnceAfterShow = true
                            showNative(adOptions, parent)
                            adOptions.isLoadOnceAfterShow = false
                        }
                        return@registerLoadListener true
                    }
                }
                loadAd(adOptions)
            }
        }
        return success
    }

    override fun showNativeBanner(
        adOptions: AdOptions,
        parent: ViewGroup,
    ): Boolean {
        var success = false
        if (AdvertHandler.helper.isAvailableReloadCool(adOptions)) {
            val params = adConfig.getAllParameterTiers(adOptions)
            success = AdvertConfig.assignParameter(params) {
                handlers[it.group]?.showNativeBanner(
                    activityProvider(),
                    adOptions,
                    it,
                    parent,
                ) ?: false
            }
            infoLogger.log(
                activityName,
                "callShowNativeBanner",
                null,
                "${if (success) "success:" else "no ad:"}$adOptions",
            )
            // Unlike showNative, the auto-load switch here comes from adConfig.isAutoLoad instead
            // of a per-type control object.
            if (!success &&
                adConfig.isAutoLoad("NATIVE_BANNER") &&
                !adOptions.isLoadOnceAfterShow
            ) {
                if (adOptions.isLoadIfNotFill) {
                    registerLoadListener("NATIVE_BANNER") {
                        if (it && !activityHost.isDestroy()) {
                            adOptions.isLoadOnceAfterShow = true
                            showNativeBanner(adOptions, parent)
                            adOptions.isLoadOnceAfterShow = false
                        }
                        return@registerLoadListener true
                    }
                }
                loadAd(adOptions)
            }
        }
        return success
    }

    /**
     * Builds NATIVE options but shows them through showAdParameter, the same full-screen path as
     * interstitials. The close listener is registered under the NATIVE type.
     */
    override fun showNativeInter(
        queryPlacement: String?,
        onClose: (AdInfo) -> Unit,
    ): Boolean {
        val adOptions = AdOptions.getFactory().createOptionsForType(
            activityProvider(),
            "NATIVE",
            queryPlacement ?: activityHost.defaultPlacement(),
        )
        var result = false
        if (AdvertHandler.helper.isAvailableReloadCool(adOptions)) {
            val params = adConfig.getAllParameterTiers(adOptions)
            result = AdvertConfig.assignParameter(params) {
                handlers[it.group]?.showAdParameter(activityProvider(), adOptions, it) ?: false
            }
            infoLogger.log(
                activityName,
                "callShowNativeInter",
                null,
                "${if (result) "success:" else "no ad:"}$adOptions",
            )
            if (result) {
                registerShowListener("NATIVE", onClose)
            } else if (adConfig.nativeCtrl.autoLoad) {
                loadAd(adOptions)
            }
        }
        return result
    }

    override fun showSplash(
        queryPlacement: String?,
        onFinish: (Boolean) -> Unit,
    ): Boolean {
        // Takes its tiers from getParametersFor instead of getAllParameterTiers, which the other
        // show methods use.
        val adOptions = AdOptions.getFactory().createAppOpenOptions(
            activityProvider(),
            queryPlacement ?: activityHost.defaultPlacement(),
        )
        var result = false
        if (AdvertHandler.helper.isAvailableReloadCool(adOptions)) {
            val params = adConfig.getParametersFor(adOptions)
            result = AdvertConfig.assignParameter(params) {
                handlers[it.group]?.showSplash(activityProvider(), adOptions, it) ?: false
            }
            infoLogger.log(
                activityName,
                "callShowSplash",
                null,
                "${if (result) "success:" else "no ad:"}$adOptions",
            )
            if (result) {
                // onFinish receives true when the ad closes, whatever fromUser is. When nothing is
                // shown onFinish is never called, so callers must act on the false return.
                registerAppOpenListener(onFinish)
            } else if (adConfig.splashCtrl.autoLoad) {
                loadAd(adOptions)
            }
        }
        return result
    }

    // Create banner
    override fun createBanner(
        adOptions: AdOptions,
        parent: ViewGroup,
    ): Boolean {
        // Success is logged inside the lambda for each parameter that creates a banner, including
        // that parameter; the failure entry is written once, after every tier has missed. No load
        // follows a miss here.
        var success = false
        if (AdvertHandler.helper.isAvailableReloadCool(adOptions)) {
            val params = adConfig.getAllParameterTiers(adOptions)
            success = AdvertConfig.assignParameter(params) {
                var created = false
                handlers[it.group]?.let { handler ->
                    created = handler.createBanner(activityProvider(), adOptions, it, parent)
                    if (created) {
                        infoLogger.log(
                            activityName,
                            "createBanner",
                            null,
                            "success:$adOptions , $it",
                        )
                    }
                }
                return@assignParameter created
            }
            if (!success) {
                infoLogger.log(
                    activityName,
                    "createBanner",
                    null,
                    "no ad:$adOptions",
                )
            }
        }
        return success
    }

    // Utility methods
    fun loadAd(adOptions: AdOptions): Boolean {
        // Without a connection this returns false and the helper is never called.
        if (!NetworkUtil.isConnected(activityProvider().baseContext)) {
            errorLogger.e("Can't loadAd, Network not available!")
            return false
        }

        // The supplier maps a group to its handler, or to null when the group is not in the map.
        return AdvertHandler.helper.loadAd(
            activity = activityProvider(),
            adOptions = adOptions,
            adHandlerSupplier = { handlers[it] },
        )
    }

    /**
     * Without a connection this returns early, and no timestamps change.
     */
    override fun loadAds(vararg adTypes: String) {
        if (!NetworkUtil.isConnected(activityProvider().baseContext)) {
            errorLogger.warn("No network available")
            return
        }

        // The spread copies the vararg into a new array; preloadAds calls with no types at all.
        AdvertHandler.helper.loadAds(
            activity = activityProvider(),
            placement = activityHost.defaultPlacement(),
            adTypes = arrayOf(*adTypes),
            adHandlerSupplier = { handlers[it] },
        )

        // Update timestamps
        val now = System.currentTimeMillis()
        // Each listed type is stamped whatever the helper did, which restarts its reload cooldown;
        // strings not listed in the when are ignored.
        adTypes.forEach { adType ->
            when (adType) {
                "BANNER" -> lastBannerTime = now
                "INTERSTITIAL" -> lastInterstitialTime = now
                "REWARDED" -> lastRewardedTime = now
                "REWARDED_INTERSTITIAL" -> lastRewardedInterstitialTime = now
                "NATIVE" -> lastNativeTime = now
                "NATIVE_BANNER" -> lastNativeBannerTime = now
                "APP_OPEN_AD" -> lastAppOpenTime = now
            }
        }
    }

    /**
     * Loads interstitials for a derived placement, the default plus the ".DOT" suffix, so "Main"
     * becomes "Main.DOT". The interstitial cooldown restarts afterwards.
     */
    fun loadLowerInterAds() {
        if (!NetworkUtil.isConnected(activityProvider().baseContext)) {
            errorLogger.warn("No network available")
            return
        }

        AdvertHandler.helper.loadAds(
            activity = activityProvider(),
            placement = "${activityHost.defaultPlacement()}.DOT",
            adTypes = arrayOf("INTERSTITIAL"),
            adHandlerSupplier = { handlers[it] },
        )
        lastInterstitialTime = System.currentTimeMillis()
    }

    /**
     * Loads the default types. Before onCreate the handlers are not ready, so the load waits for it.
     */
    override fun preloadAds() {
        // isInitialized reads the companion flag, so once any instance has run onCreate, later
        // instances load at once even before their own onCreate.
        if (isInitialized()) {
            loadAds()
        } else {
            pendingLoad = true
        }
    }

    /**
     * A handler from getOrCreateHandler that is null is skipped, leaving its group absent. A later
     * config with the same group replaces the earlier entry. This must run before onCreate, or
     * dispatch finds no platforms.
     */
    fun initAdHandlers(activity: Activity) {
        adConfig.forEachPlatformConfig { config ->
            AdvertHandler.helper.getOrCreateHandler(config.group, activity)?.also {
                handlers[config.group] = it
            }
        }
    }

    /**
     * The listener unregisters itself before calling onDismiss, so it fires for one close only.
     */
    fun registerShowListener(adType: String, onDismiss: (AdInfo) -> Unit) {
        listenerRegistry.register(object : AdTypeListener(adType) {
            override fun onAdClosed(adInfo: AdInfo, fromUser: Boolean) {
                listenerRegistry.unregister(this)
                onDismiss(adInfo)
            }
        })
    }

    fun registerLoadListener(adType: String, onLoaded: (Boolean) -> Boolean) {
        listenerRegistry.register(object : AdTypeListener(adType) {
            override fun onAdLoaded(loaded: Boolean, adInfo: AdInfo) {
                // The listener is only removed when a load succeeds and onLoaded agrees. A failed
                // load leaves it waiting, and onAdShown removes it regardless.
                if (loaded && onLoaded(true)) {
                    listenerRegistry.unregister(this)
                }
            }

            override fun onAdShown(adInfo: AdInfo) {
                listenerRegistry.unregister(this)
            }
        })
    }

    /**
     * Unlike the other two registrars, this listener has no unregister call in its close callback.
     */
    private fun registerAppOpenListener(onClosed: (Boolean) -> Unit) {
        listenerRegistry.register(object : AdTypeListener("APP_OPEN_AD") {
            override fun onAdClosed(adInfo: AdInfo, fromUser: Boolean) {
                onClosed(true)
            }
        })
    }

    // Dispatch methods
    private fun dispatchToHandlers(
        handlers: List<AdvertHandler> = this.handlers.values.toList(),
        action: (AdvertHandler) -> Unit,
    ) {
        if (handlers.isEmpty()) {
            infoLogger.log(
                activityName,
                "allHandler",
                null,
                "fail - no platform",
            )
        } else {
            handlers.forEach {
                action(it)
                debugLogger.log(activityName, "allHandler", null, it.platformConfig().group)
            }
        }
    }

    // Lifecycle methods
    override fun onCreate() {
        // The flag is only set after the loop, so every handler in the first dispatch is
        // initialized. Because the flag is process-wide, a second manager's onCreate skips
        // initialize and only forwards onCreate.
        dispatchToHandlers { handler ->
            if (!isInitialized()) {
                handler.initialize(activityProvider())
            }
            handler.onCreate(activityProvider(), adEventListener)
        }
        initialized = true

        // Runs the load deferred by preloadAds; handlers have been created by this point.
        if (pendingLoad) {
            loadAds()
        }
    }

    override fun onRestart() = dispatchToHandlers {
        it.onRestart(activityProvider())
    }

    override fun onResume() = dispatchToHandlers {
        it.onResume(activityProvider())
    }

    override fun onPause() = dispatchToHandlers {
        it.onPause(activityProvider())
    }

    /**
     * After clearing, show and has calls find no handlers and return false until initAdHandlers
     * runs again.
     */
    override fun onDestroy() {
        dispatchToHandlers {
            it.onDestroy(activityProvider())
        }
        handlers.clear()
    }

    // Helper method for auto-loading
    private fun reloadAfterCooldown(adOptions: AdOptions) {
        // A zero timestamp means the type has never been stamped: the first call stamps it and
        // loads nothing, so the first reload needs more than 7000 ms to pass. Example: first call
        // at t=100000 stamps; t=105000 gives a 5000 ms gap and no load; t=108000 gives 8000 ms,
        // loads and restamps. The stamp is set even when loadAd returns false, and types not
        // listed are ignored.
        val now = System.currentTimeMillis()
        when (adOptions.type) {
            "BANNER" -> {
                if (lastBannerTime == 0L) lastBannerTime = now
                if (now - lastBannerTime > 7000L) {
                    loadAd(adOptions)
                    lastBannerTime = now
                }
            }

            "REWARDED" -> {
                if (lastRewardedTime == 0L) lastRewardedTime = now
                if (now - lastRewardedTime > 7000L) {
                    loadAd(adOptions)
                    lastRewardedTime = now
                }
            }

            "REWARDED_INTERSTITIAL" -> {
                if (lastRewardedInterstitialTime == 0L) lastRewardedInterstitialTime = now
                if (now - lastRewardedInterstitialTime > 7000L) {
                    loadAd(adOptions)
                    lastRewardedInterstitialTime = now
                }
            }

            "INTERSTITIAL" -> {
                // No initial timestamp here, so the first reload happens at once
                if (now - lastInterstitialTime > 7000L) {
                    loadAd(adOptions)
                    lastInterstitialTime = now
                }
            }

            "NATIVE" -> {
                if (lastNativeTime == 0L) lastNativeTime = now
                if (now - lastNativeTime > 7000L) {
                    loadAd(adOptions)
                    lastNativeTime = now
                }
            }

            "NATIVE_BANNER" -> {
                if (lastNativeBannerTime == 0L) lastNativeBannerTime = now
                if (now - lastNativeBannerTime > 7000L) {
                    loadAd(adOptions)
                    lastNativeBannerTime = now
                }
            }

            "APP_OPEN_AD" -> {
                if (lastAppOpenTime == 0L) lastAppOpenTime = now
                if (now - lastAppOpenTime > 7000L) {
                    loadAd(adOptions)
                    lastAppOpenTime = now
                }
            }
        }
    }

    /**
     * Holds state shared by every AdvertManager in the process, so cooldowns and initialization
     * span activities.
     */
    companion object {
        private val errorLogger = AdLogger.of(101)
        private val infoLogger = AdLogger.of(4)
        private val debugLogger = AdLogger.of(3)
        /**
         * Only onCreate writes this flag, and it sets it to true.
         */
        private var initialized = false
        private var lastBannerTime: Long = 0
        private var lastInterstitialTime: Long = 0
        private var lastRewardedTime: Long = 0
        private var lastRewardedInterstitialTime: Long = 0
        private var lastNativeTime: Long = 0
        private var lastNativeBannerTime: Long = 0
        private var lastAppOpenTime: Long = 0

        /**
         * Resolved from AdvertConfig.instance on first access, then reused by every instance.
         */
        val adConfig: AdvertConfig by lazy {
            AdvertConfig.instance
        }
        fun isInitialized(): Boolean {
            return initialized
        }
    }
}
