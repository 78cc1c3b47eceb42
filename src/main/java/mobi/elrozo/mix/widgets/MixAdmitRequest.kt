/*
 * Binds one ad request to a container view and decides whether it shows a native, native-banner or
 * banner ad. initialize() runs once: it may turn a native type into "BANNER" and schedules a
 * refresh. onCreate() may add a placeholder, then waits for a global layout pass to make the first
 * request. That pass acts only after initialize() has set the shared requested flag. requestAd()
 * then shows native ads through admit, or loads banners through the ad unit.
 */
package mobi.elrozo.mix.widgets

import android.view.ViewGroup
import android.view.ViewTreeObserver
import mobi.elrozo.livemit.libs.ViewClicks
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.ManagedAdUnit
import mobi.elrozo.mix.widgets.nativeads.PlaceholderNativeAdViewAdapter
import kotlin.math.min

class MixAdmitRequest(
    admitSupplier: () -> MixAdApi,
    nativeContainer: ViewGroup,
    style: Int,
    templateType: Int,
    isReusable: Boolean,
    loadIfNotFill: Boolean,
    preload: Boolean,
    adType: String,
    val mPlacement: String,
    private var nestedScroll: Boolean,
    private val showPlaceholder: Boolean,
    private val bannerFallback: Boolean,
    refreshImmediatelySec: Int,
    refreshIntervalSec: Int
) : AdmitRequest(
    adType,
    nativeContainer,
    preload,
    refreshImmediatelySec,
    refreshIntervalSec,
    admitSupplier
) {

    /**
     * The atomic getAndSet makes only the first call do any work. The same flag gates the layout
     * listener in onCreate(), so no ad is requested before this runs.
     */
    fun initialize() {
        if (requested.getAndSet(true)) {
            return
        }

        // adType may be rewritten to "BANNER" here, and getAdOptions(), isSdkReady(), onCreate()
        // and requestAd() all read it later. The refresh delay is the smaller of the type's
        // configured seconds and remainingSeconds(). For example, a configured 30 with 12
        // remaining schedules 12.
        if (adType == "NATIVE") {
            // No native ad for this placement: fall back to a banner
            if (bannerFallback && !admit.hasNative(mPlacement)) {
                adType = "BANNER"
                scheduleRefresh(min(config.banner.refreshSeconds, remainingSeconds()))
            } else {
                scheduleRefresh(min(config.nativeAd.refreshSeconds, remainingSeconds()))
            }
        } else if (adType == "NATIVE_BANNER") {
            if (bannerFallback && !admit.hasNativeBanner(mPlacement)) {
                adType = "BANNER"
                scheduleRefresh(min(config.banner.refreshSeconds, remainingSeconds()))
            } else {
                scheduleRefresh(min(config.nativeBanner.refreshSeconds, remainingSeconds()))
            }
        } else {
            scheduleRefresh(min(config.banner.refreshSeconds, remainingSeconds()))
        }

        logger.log(adKey(), "CardRequest.initialize", null, "[广告View初始化] : adType:$adType")

    }

    /**
     * Any unrecognised type uses the banner options.
     */
    override fun getAdOptions(): AdOptions {
        return when (adType) {
            "BANNER" -> bannerOptions
            "NATIVE" -> nativeOptions
            "NATIVE_BANNER" -> nativeBannerOptions
            else -> {
                bannerOptions
            }
        }
    }

    /**
     * The options are built lazily on first access, fetching the activity at that moment, and the
     * same object is reused afterward.
     */
    private val bannerOptions by lazy {
        AdOptions.getFactory().createBannerOptions(
            admit.getActivity.invoke(),
            mPlacement,
            500,
            loadIfNotFill,
            -1,
            isReusable,
            ::onRender
        )
    }

    /**
     * When bannerFallback is on, loadIfNotFill is forced to false whatever the constructor flag
     * says.
     */
    private val nativeOptions by lazy {
        AdOptions.getFactory().createNativeOptions(
            activity = admit.getActivity.invoke(),
            placement = mPlacement,
            templateType = templateType,
            loadIfNotFill = !bannerFallback && loadIfNotFill,
            reusable = isReusable,
            renderCallback = ::onRender
        )
    }

    private val nativeBannerOptions by lazy {
        AdOptions.getFactory().createNativeBannerOptions(
            activity = admit.getActivity.invoke(),
            placement = mPlacement,
            templateType = templateType,
            loadIfNotFill = !bannerFallback && loadIfNotFill,
            reusable = isReusable,
            renderCallback = ::onRender
        )
    }

    /**
     * Needs both SDK initialisation and the per-type switch in mPloyConfig. Every type other than
     * the two native ones checks the banner switch.
     */
    override fun isSdkReady(): Boolean {
        return when (adType) {
            "NATIVE" -> admit.isSdkInitialized() && admit.mPloyConfig.isNativeSwitchOn()
            "NATIVE_BANNER" -> admit.isSdkInitialized() && admit.mPloyConfig.isNativeBannerSwitchOn()
            else -> admit.isSdkInitialized() && admit.mPloyConfig.isBannerSwitchOn()
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (isSdkReady()) {
            when (adType) {
                "NATIVE", "NATIVE_BANNER" -> {
                    // A placeholder is added and clicks are blocked only when showPlaceholder is
                    // set and the options allow load-if-not-fill. With bannerFallback on, native
                    // options have that flag false, so native types get no placeholder.
                    if (showPlaceholder && getAdOptions().isLoadIfNotFill) {
                        mContainer.addView(
                            PlaceholderNativeAdViewAdapter(
                                mContainer.context,
                                getAdOptions()
                            ).view
                        )

                        ViewClicks.blockClicks(mContainer)
                    } else {
                        ViewClicks.allowClicks(mContainer)
                    }
                }

                else -> {
                    if (showPlaceholder && getAdOptions().isLoadIfNotFill) {
                        mContainer.addView(
                            PlaceholderNativeAdViewAdapter(
                                mContainer.context,
                                getAdOptions()
                            ).view
                        )
                        ViewClicks.blockClicks(mContainer)
                    } else {
                        ViewClicks.allowClicks(mContainer)
                    }
                }
            }


        } else {
            // When the SDK or the type's switch is off, clicks always pass through to the
            // container.
            ViewClicks.allowClicks(mContainer)
        }


        val vto = mContainer.viewTreeObserver

        // This fires on every layout pass but acts at most once. triggerGuard is set on the first
        // pass where the request is initialised, the window is visible and the view is attached.
        // If those conditions never hold, the listener stays registered.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                if (requested.get() && isWindowVisible() && !isDetached()) {

                    if (!triggerGuard.getAndSet(true)) {

                        when (adType) {
                            "NATIVE", "NATIVE_BANNER" -> {
                                requestAd()
                            }

                            else -> {
                                // The banner view must first be created in the container. If
                                // createBanner() returns false, nothing is requested, and the
                                // guard stays set, so this listener will not retry.
                                if (admit.createBanner(getAdOptions(), mContainer)) {
                                    requestAd()
                                }
                            }
                        }

                        // The observer is checked for liveness because removing a listener from a
                        // dead ViewTreeObserver throws.
                        if (vto.isAlive)
                            vto.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        })
    }

    /**
     * Returns false only when showNative() or showNativeBanner() returns false. The banner path
     * and the skipped path both return true. availRequest and availShow feed only the log lines;
     * the condition calls canLoad() and isWindowVisible() again.
     */
    override fun requestAd(): Boolean {
        val availRequest = canLoad()
        val availShow = isWindowVisible()
        var result = true
        if (canLoad() && isWindowVisible()) {
            // Request state is reset before dispatching, so each successful check starts a fresh
            // attempt.
            resetRequest()
            debugLogger.log(
                adKey(),
                "MixAdmitRequest:requestAd",
                null,
                "availRequest:true ,$availRequest , $availShow"
            )
            // Banners load through adUnit only when it is a ManagedAdUnit. Otherwise nothing is
            // loaded, yet result stays true.
            when (adType) {
                "NATIVE" -> result = admit.showNative(getAdOptions(), mContainer)
                "NATIVE_BANNER" -> {
                    result = admit.showNativeBanner(getAdOptions(), mContainer)
                }

                else -> {
                    (adUnit as? ManagedAdUnit)?.performLoad()
                }
            }
        } else {
            debugLogger.log(
                adKey(),
                "MixAdmitRequest:requestAd",
                null,
                "availRequest:false ,$availRequest , $availShow"
            )
        }
        return result
    }
}
