/*
 * Connects a shared ad framework (BaseAdHandler) to the AppLovin MAX SDK for interstitial,
 * app-open splash, rewarded, banner, native and native-banner formats. A load method builds a
 * format-specific unit plus the SDK ad object and wires revenue and event listeners; only on load
 * success is the unit put into a companion-object cache keyed by the ad unit code, then the unit
 * is told about the success. The onHas methods check those caches and drop expired entries, and
 * the onShow methods take a unit (removing it, or keeping it for reuse), rebind it to the caller's
 * options and listener, and display or render it. The caches and the country code sit in the
 * companion object, so all instances of this handler in a process share them. The static init sets
 * privacy flags once per process, onInitActivity starts the SDK once, and the SDK's init callback
 * fills in the country code that revenue records carry.
 */
package mobi.elrozo.mix.max

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.BannerUnit
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.InterstitialUnit
import mobi.elrozo.livemit.libs.NativeAdUnit
import mobi.elrozo.livemit.libs.SplashUnit
import mobi.elrozo.livemit.libs.StringUtils
import mobi.elrozo.livemit.libs.ViewClicks
import mobi.elrozo.livemit.libs.MaxConfig
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdRevenueValue
import mobi.elrozo.mix.handler.BaseAdHandler
import mobi.elrozo.mix.max.adapter.MaxNativeAdViewAdapter
import mobi.elrozo.mix.max.unit.MaxRewardVideoUnit

@Keep
class AppLovinHandler : BaseAdHandler() {

    /**
     * Simple class name, used as the prefix of the adxLog tags in the callbacks below.
     */
    val mTag: String = AppLovinHandler::class.java.simpleName

    /**
     * State here is per process, not per handler instance, so an ad loaded through one instance
     * can be reported or shown through another that uses the same ad unit code.
     */
    companion object {
        private val adxLog = AdLogger.of(203)

        /**
         * At most one loaded banner per ad unit code. Only onLoadBanner fills it, and a second
         * successful load for the same code replaces the first.
         */
        private val bannerAds: MutableMap<String, BannerUnit> = mutableMapOf()
        /**
         * A list per code because each successful onLoadNative appends its own unit. onShowNative
         * takes from the front, onShowNativeInter reads from the back, and onHasNative prunes
         * expired units from the front.
         */
        private val nativeAds: MutableMap<String, MutableList<NativeAdUnit>> = mutableMapOf()
        /**
         * Separate pool for native banners, so native and native-banner loads for the same code
         * never hand out each other's units.
         */
        private val nativeBannerAds: MutableMap<String, MutableList<NativeAdUnit>> = mutableMapOf()
        /**
         * Interstitial, rewarded and splash caches hold one unit per code. Their show methods
         * remove the unit before showing, so each loaded full-screen ad is taken out once.
         */
        private val interstitialAds: MutableMap<String, InterstitialUnit> = mutableMapOf()
        private val rewardVideoAds: MutableMap<String, MaxRewardVideoUnit> = mutableMapOf()
        private val splashAds: MutableMap<String, SplashUnit> = mutableMapOf()
        /**
         * Stays "UN_STRING" until the SDK init callback in initializeMobileAdsSdk runs. Revenue
         * records built before that carry this value.
         */
        private var countryCode = "UN_STRING"

        // region 初始化
        @Keep
        @JvmStatic
        fun init(app: Application) {
            // The lock plus the getAndSet flag let only the first caller run the body. getAndSet
            // returns the previous value, so every later call sees true and returns at once.
            synchronized(getInitLock()) {
                if (isCreated("appLovin").getAndSet(true)) {
                    return
                }
                // These three privacy settings are applied with the Application context,
                // independent of any Activity, and only on the first init call.
                AppLovinPrivacySettings.setDoNotSell(true, app)
                AppLovinPrivacySettings.setHasUserConsent(true, app);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(false, app);

                adxLog.d(" ================ Applovin 广告SDK基本配置完成 ================ ")
            }
        }

        // endregion
    }

    /**
     * Fixed adapter version string. getSdkVersion below reports the version constant of the linked
     * AppLovin SDK instead.
     */
    override fun getAdmitVersion(): String {
        return "1.0.0"
    }

    override fun getSdkVersion(): String {
        return AppLovinSdk.VERSION
    }

    // 配置
    override val config: MaxConfig
        get() = adConfig.maxConfig

    // 初始化mobile广告
    fun initializeMobileAdsSdk(act: Activity) {
        // This method is public and has its own flag besides the one in onInitActivity. A direct
        // call and a call through onInitActivity therefore still start the SDK at most once.
        if (isMobileAdsInitializeCalled().getAndSet(true)) {
            return
        }
        // The SDK instance is fetched with the application context, so it is not tied to the
        // Activity passed in.
        val appLovinSdk: AppLovinSdk =
            AppLovinSdk.getInstance(act.applicationContext);


        // Verbose SDK logging is enabled only when AdvertConfig.debugMode is set.
        if (AdvertConfig.debugMode) {
            appLovinSdk.settings.setVerboseLogging(true)
        }


        // The mediation provider is set before initializeSdk is called. There is no failure branch
        // here: onInitListener is only ever told of success, from inside the callback.
        appLovinSdk.mediationProvider = "max";
        // The callback runs after initialization completes. It stores the country code first, so
        // any revenue record built after onInit is reported already has it, then reports success
        // with the platform name.
        appLovinSdk.initializeSdk { configuration: AppLovinSdkConfiguration ->
            countryCode = configuration.countryCode
            adxLog.d(
                " ================ Applovin 广告初始化成功 回调" +
                        "  isTestModeEnabled:${configuration.isTestModeEnabled} ================ "
            )
            onInitListener.onInit(
                config.getPlatformName(),
                true,
                "countryCode:${configuration.countryCode} ,msg:AppLovin 广告SDK初始化成功"
            )
        }
        // Logged right after the request is made, not when it finishes; the success message comes
        // from the callback above.
        adxLog.e(
            act::class.java.simpleName,
            mTag + ":initializeMobileAdsSdk",
            e = null,
            "Applovin 广告SDK初始化开始"
        )
    }

    /**
     * Runs on each Activity, but its own flag lets only the first one start the SDK.
     */
    override fun onInitActivity(activity: Activity) {
        if (isMobileAdsInitializeActivity().getAndSet(true)) {
            return
        }
        initializeMobileAdsSdk(activity)
    }

    /**
     * The lifecycle overrides below only forward to BaseAdHandler; none of them touch the ad
     * caches or SDK objects in this file.
     */
    override fun onCreate(activity: Activity) {
        super.onCreate(activity)
    }

    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)
    }

    override fun onPause(activity: Activity) {
        super.onPause(activity)
    }

    override fun onRestart(activity: Activity) {
        super.onRestart(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
    }

    /**
     * Builds the revenue record every format reports. String fields are cut to 48 characters, and
     * the nullable creative and DSP fields fall back to "UNKNOWN". The revenue is passed twice:
     * once multiplied by 1000 and once as is, so a revenue of 0.0025 gives 2.5 and 0.0025. The
     * currency is fixed to "USD", and the country code comes from the companion.
     */
    private fun createAdRevenueValue(
        context: Context,
        placement: String,
        adParameter: AdParameter,
        ad: MaxAd
    ): AdRevenueValue {

        // testName and networkName go straight into truncate, while the four nullable fields below
        // use ?.let with an "UNKNOWN" fallback.
        val testName = StringUtils.truncate(ad.waterfall.testName, 48)
        val adReviewCreativeId =
            ad.adReviewCreativeId?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val dspId =
            ad.dspId?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val dspName =
            ad.dspName?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val networkName = StringUtils.truncate(ad.networkName, 48)

        val creativeId = ad.creativeId?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        // Arguments are positional, so their order must match AdRevenueValue's constructor; the
        // truncated network name fills two slots.
        return AdRevenueValue(
            adParameter.group,
            adParameter.code,
            adParameter.type,
            placement,
            countryCode,
            testName,
            adReviewCreativeId,
            networkName,
            dspId,
            dspName,
            creativeId,
            StringUtils.truncate(ad.networkName, 48),
            ad.requestLatencyMillis,
            ad.revenue * 1000,
            ad.revenue,
            "USD",
            AdRevenueValue.Companion.parsePrecision(ad.revenuePrecision)
        )

    }


    /**
     * The unit is removed from the cache before anything else, so a second show for the same code
     * finds nothing. It returns true whenever a unit was cached, even when the ad is not ready and
     * showAd is skipped; that unit is then gone and a new load is needed.
     */
    override fun onShowInterstitial(
        act: Activity,
        options: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        val adKey = adParameter.code
        val adUnit = interstitialAds.remove(adKey)
        if (adUnit != null) {
            // Rebinding points the unit's callbacks at this show request's options and listener
            // instead of those of the load request.
            adUnit.rebind(options, baseAdvertHandlerListener)
            // userData was set to the MaxInterstitialAd in onAdLoaded, so this cast reads back the
            // ad created by onLoadInterstitial.
            val ad = adUnit.userData as MaxInterstitialAd?
            if (ad != null && ad.isReady) {
                ad.showAd()
            }
            return true
        }
        return false

    }

    // 插屏加载
    override fun onLoadInterstitial(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // Returns true as soon as the load is started. The result arrives later through the
        // listener, and until onAdLoaded runs onHasInterstitial stays false for this code.
        val code = adParameter.code
        val interstitialAdUnit =
            InterstitialUnit(adOptions, adParameter, baseAdvertHandlerListener)
        // The ad unit code doubles as the MAX ad unit id.
        val interstitialAd = MaxInterstitialAd(code, activity)
        // Every paid event is forwarded here. The native, splash, rewarded and banner listeners
        // skip events whose revenue is negative.
        interstitialAd.setRevenueListener { ad ->
            interstitialAdUnit.notifyRevenue(
                createAdRevenueValue(
                    activity.baseContext,
                    adOptions.placement,
                    adParameter,
                    ad
                )
            )
        }
        val maxAdListener: MaxAdListener = object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                adxLog.e(
                    mTag + ":" + interstitialAdUnit.optionsKey,
                    "onAdLoaded",
                    e = null,
                    "加载成功:${adParameter.type}:${adParameter.code}:${ad.dspName}"
                )
                val adNetwork = ad.networkName ?: "UN_STRING"
                // requestLatencyMillis is a duration, so loadLatencyMillis holds request latency in
                // milliseconds, not a clock time.
                val loadLatencyMillis = ad.requestLatencyMillis
                interstitialAdUnit.adNetwork = adNetwork
                interstitialAdUnit.loadLatencyMillis = loadLatencyMillis
                interstitialAdUnit.userData = interstitialAd
                // The unit is cached before notifyLoadSuccess. A listener that reacts to success
                // by calling onHasInterstitial or onShowInterstitial therefore already finds it.
                // An earlier unit under the same code is replaced.
                interstitialAds.put(adParameter.code, interstitialAdUnit)
                interstitialAdUnit.notifyLoadSuccess()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + ":" + interstitialAdUnit.optionsKey,
                    "onAdLoadFailed",
                    e = null,
                    "加载失败:${adParameter.type}:${error.message}"
                )
                // On failure only the latency is recorded; the unit never enters the cache.
                interstitialAdUnit.loadLatencyMillis = error.requestLatencyMillis
                interstitialAdUnit.notifyLoadFailed(error.message)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                adxLog.e(
                    mTag + ":" + interstitialAdUnit.optionsKey,
                    "onAdDisplayed",
                    e = null,
                    "广告展示:${adParameter.type}:${adParameter.code}"
                )
                interstitialAdUnit.notifyShown()
            }

            override fun onAdClicked(ad: MaxAd) {
                adxLog.e(
                    mTag + ":" + interstitialAdUnit.optionsKey,
                    "onAdClicked",
                    e = null,
                    "广告点击:${adParameter.type}:${adParameter.code}"
                )
                // A click is reported to the unit as notifyDestroyed. The unit already left the
                // cache when it was shown.
                interstitialAdUnit.notifyDestroyed()
            }

            override fun onAdHidden(ad: MaxAd) {
                adxLog.e(
                    mTag + ":" + interstitialAdUnit.optionsKey,
                    "onAdHidden",
                    e = null,
                    "广告关闭:${adParameter.type}:${adParameter.code}"
                )
                // Closing the ad reports notifyDismissed.
                interstitialAdUnit.notifyDismissed()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                adxLog.e(
                    mTag + ":" + interstitialAdUnit.optionsKey,
                    "onAdDisplayFailed",
                    e = null,
                    "广告展示失败:${adParameter.type}:${adParameter.code} --> ${error.message}"
                )
                // Display errors use notifyLoadFailure, which is distinct from notifyLoadFailed
                // used for load errors.
                interstitialAdUnit.notifyLoadFailure(error.message)
            }
        }
        // The listener is attached before loadAd, so no load callback can arrive without it.
        interstitialAd.setListener(maxAdListener)
        interstitialAd.loadAd()
        return true
    }

    /**
     * Reads the last unit without removing it, so the pool is unchanged. With the pool [A, B], B
     * is shown as an interstitial and both stay cached. No expiry check is made here.
     */
    override fun onShowNativeInter(
        act: Activity,
        options: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        val adUnits = nativeAds[adParameter.code]
        if (adUnits != null) {
            val adUnit = adUnits.lastOrNull()
            if (adUnit != null) {
                adUnit.rebind(options, baseAdvertHandlerListener)

                adUnit.showAsInterstitial(act)
                return true
            }
        }
        return false
    }


    /**
     * Walks the pool from the front, destroying and dropping expired units until it finds a live
     * one. It returns true at the first live unit and leaves the rest unchecked. With [expired A,
     * live B, expired C], A is destroyed and removed, the method returns true, and C stays. A
     * missing or empty list gives false.
     */
    override fun onHasNative(adParameter: AdParameter): Boolean {
        val nativeAdUnit = nativeAds[adParameter.code]
        if (nativeAdUnit != null && nativeAdUnit.isNotEmpty()) {
            val iterator =
                nativeAdUnit.iterator()


            // 使用 while 循环手动遍历
            while (iterator.hasNext()) {
                val adUnit = iterator.next()

                // 检查列表中的当前对象是否过期
                if (!adUnit.isExpired) {
                    // 找到了一个可用的广告
                    return true
                } else {
                    // 发现一个过期的，将其移除
                    adUnit.forceDestroy()
                    // Deleting through iterator.remove() is what lets the scan drop entries while it
                    // walks the list. Calling remove on the list itself would make the next
                    // iterator.next() throw ConcurrentModificationException.
                    iterator.remove()
                }
            }
            return false

        }
        return false
    }

    /**
     * Same scan as onHasNative, applied to the native-banner pool.
     */
    override fun onHasNativeBanner(adParameter: AdParameter): Boolean {
        val nativeAdUnit = nativeBannerAds[adParameter.code]
        if (nativeAdUnit != null && nativeAdUnit.isNotEmpty()) {
            val iterator =
                nativeAdUnit.iterator()


            // 使用 while 循环手动遍历
            while (iterator.hasNext()) {
                val adUnit = iterator.next()

                // 检查列表中的当前对象是否过期
                if (!adUnit.isExpired) {
                    // 找到了一个可用的广告
                    return true
                } else {
                    // 发现一个过期的，将其移除
                    adUnit.forceDestroy()
                    iterator.remove()
                }
            }
            return false

        }
        return false
    }

    override fun onShowNative(
        act: Activity,
        options: AdOptions,
        adParameter: AdParameter,
        container: ViewGroup
    ): Boolean {
        // The log tag uses the placement, while the pool is looked up by the ad unit code.
        val adKey = options.placement
        adxLog.e(
            mTag + "[$adKey]",
            config.getPlatformName() + ":onShowAdView",
            e = null,
            "${adParameter.type} 请求展示"
        )
        // Checked before the pool is touched, so a finishing or destroyed Activity consumes no
        // unit.
        if (act.isFinishing || act.isDestroyed) {
            adxLog.e(
                mTag + "[$adKey]",
                config.getPlatformName() + ":onShowNativeAd",
                e = null,
                "${adParameter.type} Activity 已销毁"
            )
            return false
        }
        var nativeAdUnit: NativeAdUnit? = null
        // Reuse path: the first unit stays in the pool until its showCount reaches reuseCount.
        // With reuseCount 3, a unit with showCount 2 stays and is shown. At showCount 3 it is
        // marked expired and removed, though still rendered on this call.
        if (options.isReusable && config.nativeCtrl.reuseCount > 0) {
            // 复用次数  直接删除销毁
            val adUnits = nativeAds[adParameter.code]
            if (adUnits != null) {
                nativeAdUnit = adUnits.firstOrNull()
                if (nativeAdUnit != null) {
                    if (nativeAdUnit.showCount >= config.nativeCtrl.reuseCount) {
                        nativeAdUnit.forceExpired = true
                        if (nativeAds[adParameter.code] != null) {
                            nativeAds[adParameter.code]?.remove(nativeAdUnit)
                        }
                    } else {
                        nativeAdUnit.forceExpired = false
                    }
                    // A full-screen-activity request keeps the unit's earlier binding; otherwise
                    // it is rebound to this request.
                    if (!options.isFullScreenActivity) {
                        nativeAdUnit.rebind(options, baseAdvertHandlerListener)
                    }
                }
            }
        } else {
            // Non-reuse path: the first unit is removed from the pool and marked expired, so it is
            // shown only this time.
            val adUnits = nativeAds[adParameter.code]
            if (adUnits != null) {
                nativeAdUnit = adUnits.removeFirstOrNull()
                if (nativeAdUnit != null) {
                    if (!options.isFullScreenActivity) {
                        nativeAdUnit.rebind(options, baseAdvertHandlerListener)
                    }
                    nativeAdUnit.forceExpired = true
                }
            }
        }
        // Null when the pool is missing or empty. isExpired is not checked here; expired units are
        // pruned only by onHasNative.
        if (nativeAdUnit == null) {
            return false
        }
        // Renders the MaxAd stored as userData in onNativeAdLoaded, using the loader that fetched
        // it.
        val adapter = MaxNativeAdViewAdapter(act, options)
        val view = adapter.renderAd(nativeAdUnit.adLoader, nativeAdUnit.userData as MaxAd)
        // The render callback gets the unit and a block that swaps the container's children for
        // the rendered view. notifyShown is called right after invoke, whether or not the block
        // has run.
        options.renderCallback.invoke(nativeAdUnit) {
            container.removeAllViews();
            container.addView(view);

            ViewClicks.allowClicks(container)
        }
        nativeAdUnit.notifyShown()
        return true
    }


    /**
     * Same flow as onShowNative, including both reuse paths, but drawn from the native-banner
     * pool.
     */
    override fun onShowNativeBanner(
        act: Activity,
        options: AdOptions,
        adParameter: AdParameter,
        container: ViewGroup
    ): Boolean {
        val adKey = options.placement
        adxLog.e(
            mTag + "[$adKey]",
            config.getPlatformName() + ":onShowAdView",
            e = null,
            "${adParameter.type} 请求展示"
        )
        if (act.isFinishing || act.isDestroyed) {
            adxLog.e(
                mTag + "[$adKey]",
                config.getPlatformName() + ":onShowNativeAd",
                e = null,
                "${adParameter.type} Activity 已销毁"
            )
            return false
        }

        var nativeAdUnit: NativeAdUnit? = null

        if (options.isReusable && config.nativeCtrl.reuseCount > 0) {
            // 复用次数  直接删除销毁
            val adUnits = nativeBannerAds[adParameter.code]
            if (adUnits != null) {
                nativeAdUnit = adUnits.firstOrNull()
                if (nativeAdUnit != null) {
                    if (nativeAdUnit.showCount >= config.nativeCtrl.reuseCount) {
                        nativeAdUnit.forceExpired = true
                        if (nativeBannerAds[adParameter.code] != null) {
                            nativeBannerAds[adParameter.code]?.remove(nativeAdUnit)
                        }
                    } else {
                        nativeAdUnit.forceExpired = false
                    }
                    if (!options.isFullScreenActivity) {
                        nativeAdUnit.rebind(options, baseAdvertHandlerListener)
                    }
                }
            }
        } else {
            val adUnits = nativeBannerAds[adParameter.code]
            if (adUnits != null) {
                nativeAdUnit = adUnits.removeFirstOrNull()
                if (nativeAdUnit != null) {
                    if (!options.isFullScreenActivity) {
                        nativeAdUnit.rebind(options, baseAdvertHandlerListener)
                    }
                    nativeAdUnit.forceExpired = true
                }
            }
        }
        if (nativeAdUnit == null) {
            return false
        }
        val adapter = MaxNativeAdViewAdapter(act, options)
        val view = adapter.renderAd(nativeAdUnit.adLoader, nativeAdUnit.userData as MaxAd)
        options.renderCallback.invoke(nativeAdUnit) {
            container.removeAllViews();
            container.addView(view);
            ViewClicks.allowClicks(container)
        }
        nativeAdUnit.notifyShown()
        return true
    }


    /**
     * An expired unit is removed from the cache as a side effect of this check, so the answer is
     * false and stays false until another load succeeds.
     */
    override fun onHasInterstitial(adParameter: AdParameter): Boolean {
        val adUnit = interstitialAds[adParameter.code]
        if (adUnit != null) {
            val expired = adUnit.isExpired
            if (expired) {
                interstitialAds.remove(adParameter.code)
            }
            return !expired
        }
        return false
    }

    /**
     * Same check-and-prune as onHasInterstitial, for the banner cache filled by onLoadBanner.
     */
    override fun onHasBanner(adParameter: AdParameter): Boolean {
        val adUnit = bannerAds[adParameter.code]
        if (adUnit != null) {
            val expired = adUnit.isExpired
            if (expired) {
                bannerAds.remove(adParameter.code)
            }
            return !expired
        }
        return false
    }

    /**
     * Same take-once pattern as onShowInterstitial. The unit is removed, rebound and shown only if
     * the MaxAppOpenAd in userData is ready. The result is true whenever a unit was cached.
     */
    override fun onShowSplash(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        val adKey = adParameter.code
        val splashAdUnit = splashAds.remove(adKey)
        if (splashAdUnit != null) {
            splashAdUnit.rebind(adOptions, baseAdvertHandlerListener)
            val ad = splashAdUnit.userData as MaxAppOpenAd?
            if (ad != null && ad.isReady) {
                ad.showAd()
            }
            return true
        }
        return false
    }

    /**
     * Same take-once pattern for rewarded ads. userData holds the MaxRewardedAd stored in
     * onAdLoaded.
     */
    override fun onShowRewardVideo(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        val adKey = adParameter.code
        val rewardVideoAdUnit = rewardVideoAds.remove(adKey)
        if (rewardVideoAdUnit != null) {
            rewardVideoAdUnit.rebind(adOptions, baseAdvertHandlerListener)
            val ad = rewardVideoAdUnit.userData as MaxRewardedAd?
            if (ad != null && ad.isReady) {
                ad.showAd()
            }
            return true
        }
        return false
    }

    /**
     * Splash units are dropped here once expired, the same way as interstitials.
     */
    override fun onHasSplash(adParameter: AdParameter): Boolean {
        val adUnit = splashAds[adParameter.code]
        if (adUnit != null) {
            val expired = adUnit.isExpired
            if (expired) {
                splashAds.remove(adParameter.code)
            }
            return !expired
        }
        return false
    }

    /**
     * Rewarded units are dropped here once expired.
     */
    override fun onHasRewardVideo(adParameter: AdParameter): Boolean {
        val adUnit = rewardVideoAds[adParameter.code]
        if (adUnit != null) {
            val expired = adUnit.isExpired
            if (expired) {
                rewardVideoAds.remove(adParameter.code)
            }
            return !expired
        }
        return false
    }


    // 原生广告位加载
    override fun onLoadNative(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // Each call creates its own loader and unit. Every successful load adds one entry to the
        // code's pool, so repeated loads build a queue.
        val adLoader =
            MaxNativeAdLoader(adParameter.code, activity.baseContext)
        val nativeAdUnit =
            NativeAdUnit(adLoader, adOptions, adParameter, baseAdvertHandlerListener)
        // Events with negative revenue are ignored before a revenue record is built.
        adLoader.setRevenueListener { ad: MaxAd ->
            if (ad.revenue < 0) {
                return@setRevenueListener
            }
            nativeAdUnit.notifyRevenue(createAdRevenueValue(activity.baseContext,adOptions.placement,adParameter, ad))
        }
        // 监听事件
        adLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "forNativeAd",
                    e = null,
                    "加载成功:$adParameter"
                )
                val adNetwork = ad.networkName ?: "UN_STRING"
                val loadLatencyMillis = ad.requestLatencyMillis
                nativeAdUnit.adNetwork = adNetwork
                nativeAdUnit.loadLatencyMillis = loadLatencyMillis
                nativeAdUnit.userData = ad
                // getOrPut creates the list on the first success for a code, and the unit is
                // appended to it before notifyLoadSuccess.
                nativeAds.getOrPut(adParameter.code) { mutableListOf() }
                    .add(nativeAdUnit)
                nativeAdUnit.notifyLoadSuccess()
            }




            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "Native onAdFailedToLoad",
                    e = null,
                    "加载失败:$adParameter, ${error.message}"
                )
                nativeAdUnit.loadLatencyMillis = error.requestLatencyMillis
                // The unit joins the pool only in onNativeAdLoaded, so this remove changes the
                // pool only if this loader had already reported success.
                nativeAds[adParameter.code]?.remove(nativeAdUnit)
                nativeAdUnit.notifyLoadFailed(error.message)
            }


            // Expiry is only logged; the pool is not changed. Expiry is acted on when onHasNative
            // sees isExpired.
            override fun onNativeAdExpired(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "Native onNativeAdExpired",
                    e = null,
                    "原生过期:$adParameter"
                )
            }

            override fun onNativeAdClicked(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "onNativeAdClicked",
                    e = null,
                    "广告点击:$adParameter"
                )
                // A clicked unit leaves the pool before notifyDestroyed, so it is not handed out
                // again by either show path.
                nativeAds[adParameter.code]?.remove(nativeAdUnit)
                nativeAdUnit.notifyDestroyed()
            }
        })
        // Returns true once the request is started. Success or failure arrives through the
        // listener above.
        adLoader.loadAd()

        return true
    }

    // 原生横幅广告位加载
    override fun onLoadNativeBanner(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // Same load flow as onLoadNative, except that success and click update nativeBannerAds.
        val adLoader =
            MaxNativeAdLoader(adParameter.code, activity.baseContext)
        val nativeAdUnit =
            NativeAdUnit(adLoader, adOptions, adParameter, baseAdvertHandlerListener)
        adLoader.setRevenueListener { ad: MaxAd ->
            if (ad.revenue < 0) {
                return@setRevenueListener
            }
            nativeAdUnit.notifyRevenue(createAdRevenueValue(activity.baseContext,adOptions.placement,adParameter, ad))
        }
        // 监听事件
        adLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "forNativeAd",
                    e = null,
                    "加载成功:$adParameter"
                )
                val adNetwork = ad.networkName ?: "UN_STRING"
                val loadLatencyMillis = ad.requestLatencyMillis
                nativeAdUnit.adNetwork = adNetwork
                nativeAdUnit.loadLatencyMillis = loadLatencyMillis
                nativeAdUnit.userData = ad
                nativeBannerAds.getOrPut(adParameter.code) { mutableListOf() }
                    .add(nativeAdUnit)
                nativeAdUnit.notifyLoadSuccess()
            }


            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "Native onAdFailedToLoad",
                    e = null,
                    "加载失败:$adParameter, ${error.message}"
                )
                nativeAdUnit.loadLatencyMillis = error.requestLatencyMillis
                nativeBannerAds[adParameter.code]?.remove(nativeAdUnit)
                nativeAdUnit.notifyLoadFailed(error.message)
            }


            override fun onNativeAdExpired(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "Native onNativeAdExpired",
                    e = null,
                    "原生过期:$adParameter"
                )
            }

            override fun onNativeAdClicked(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":" + nativeAdUnit.optionsKey,
                    "onNativeAdClicked",
                    e = null,
                    "广告点击:$adParameter"
                )
                nativeBannerAds[adParameter.code]?.remove(nativeAdUnit)
                nativeAdUnit.notifyDestroyed()
            }
        })
        adLoader.loadAd()

        return true
    }

    // 开屏加载
    override fun onLoadSplash(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // The splash unit and MaxAppOpenAd are created per load. The unit is cached in splashAds
        // only in onAdLoaded, replacing any earlier unit for the code.
        val splashAdUnit =
            SplashUnit(adOptions, adParameter, baseAdvertHandlerListener)
        val appOpenAd =
            MaxAppOpenAd(adParameter.code, activity.baseContext)
        appOpenAd.setRevenueListener { ad: MaxAd ->
            if (ad.revenue < 0) {
                return@setRevenueListener
            }
            splashAdUnit.notifyRevenue(createAdRevenueValue(activity.baseContext,adOptions.placement,adParameter, ad))
        }
        appOpenAd.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${splashAdUnit.optionsKey}]",
                    "onAdLoaded",
                    e = null,
                    "加载成功:${adParameter.type}:${adParameter.code}"
                )
                val adNetwork = ad.networkName ?: "UN_STRING"
                val loadLatencyMillis = ad.requestLatencyMillis
                splashAdUnit.adNetwork = adNetwork
                splashAdUnit.loadLatencyMillis = loadLatencyMillis
                splashAdUnit.userData = appOpenAd
                // Cached before notifyLoadSuccess, so onHasSplash and onShowSplash can find it
                // from within the success notification.
                splashAds[adParameter.code] = splashAdUnit
                splashAdUnit.notifyLoadSuccess()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + "[${splashAdUnit.optionsKey}]",
                    "onAdLoadFailed",
                    e = null,
                    "加载失败:${adParameter.type}:${error.message}"
                )
                splashAdUnit.loadLatencyMillis = error.requestLatencyMillis
                splashAdUnit.notifyLoadFailed(error.message)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${splashAdUnit.optionsKey}]",
                    "onAdShowedFullScreenContent",
                    e = null,
                    "广告展示:$adParameter"
                )
                splashAdUnit.notifyShown()
            }

            override fun onAdHidden(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${splashAdUnit.optionsKey}]",
                    "onAdDismissedFullScreenContent",
                    e = null,
                    "广告关闭:$adParameter"
                )
                splashAdUnit.notifyDismissed()
            }

            override fun onAdClicked(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${splashAdUnit.optionsKey}]",
                    "onAdClicked",
                    e = null,
                    "广告点击:$adParameter"
                )
                // A click is reported as notifyDestroyed, as for interstitials.
                splashAdUnit.notifyDestroyed()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                adxLog.e(
                    mTag + "[${splashAdUnit.optionsKey}]",
                    "onAdFailedToShowFullScreenContent",
                    e = null,
                    "广告展示失败:$adParameter --> ${error.message}"
                )
                // Display errors use notifyLoadFailure, not the load-error path.
                splashAdUnit.notifyLoadFailure(error.message)
            }
        })
        appOpenAd.loadAd()
        return true
    }

    // 奖励视频加载
    override fun onLoadRewardVideo(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        val rewardVideoAdUnit =
            MaxRewardVideoUnit(adOptions, adParameter, baseAdvertHandlerListener)
        // The listeners below are set again on every load, so callbacks from this rewarded ad go
        // to the unit created by this call.
        val rewardedAd =
            MaxRewardedAd.getInstance(adParameter.code, activity)
        // Its revenue is reported as every other format's is.
        rewardedAd.setRevenueListener { ad: MaxAd ->
            if (ad.revenue < 0) {
                return@setRevenueListener
            }
            rewardVideoAdUnit.notifyRevenue(createAdRevenueValue(activity.baseContext, adOptions.placement, adParameter, ad))
        }
        rewardedAd.setListener(object : MaxRewardedAdListener {

            // Only the reward event drives userEarnedRewardListener. Video start and completion
            // are left empty.
            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                rewardVideoAdUnit.userEarnedRewardListener.invoke(true)
            }

            override fun onAdLoaded(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${rewardVideoAdUnit.optionsKey}]",
                    "onAdLoaded",
                    e = null,
                    "加载成功:${adParameter.type}:${adParameter.code}"
                )
                val adNetwork = ad.networkName ?: "UN_STRING"
                val loadLatencyMillis = ad.requestLatencyMillis
                rewardVideoAdUnit.adNetwork = adNetwork
                rewardVideoAdUnit.loadLatencyMillis = loadLatencyMillis
                rewardVideoAdUnit.userData = rewardedAd
                // Cached before notifyLoadSuccess and replaces any earlier unit for the same code.
                rewardVideoAds[adParameter.code] = rewardVideoAdUnit
                rewardVideoAdUnit.notifyLoadSuccess()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + "[${rewardVideoAdUnit.optionsKey}]",
                    "onAdLoadFailed",
                    e = null,
                    "加载失败:${adParameter.type}:${error.message}"
                )
                rewardVideoAdUnit.loadLatencyMillis = error.requestLatencyMillis
                rewardVideoAdUnit.notifyLoadFailed(error.message)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${rewardVideoAdUnit.optionsKey}]",
                    "onAdShowedFullScreenContent",
                    e = null,
                    "广告展示:$adParameter"
                )
                rewardVideoAdUnit.notifyShown()
            }

            override fun onAdHidden(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${rewardVideoAdUnit.optionsKey}]",
                    "onAdDismissedFullScreenContent",
                    e = null,
                    "广告关闭:$adParameter"
                )
                rewardVideoAdUnit.notifyDismissed()
            }

            override fun onRewardedVideoStarted(ad: MaxAd) {}

            override fun onAdClicked(ad: MaxAd) {
                adxLog.e(
                    mTag + "[${rewardVideoAdUnit.optionsKey}]",
                    "onAdClicked",
                    e = null,
                    "广告点击:$adParameter"
                )
                // A click is reported as notifyDestroyed.
                rewardVideoAdUnit.notifyDestroyed()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                adxLog.e(
                    mTag + "[${rewardVideoAdUnit.optionsKey}]",
                    "onAdDisplayFailed",
                    e = null,
                    "广告展示失败:$adParameter --> ${error.message}"
                )
                rewardVideoAdUnit.notifyLoadFailure(error.message)
            }

            override fun onRewardedVideoCompleted(ad: MaxAd) {}

        })
        // The load starts after both listeners are attached.
        rewardedAd.loadAd()
        return true
    }

    // 横幅创建，加载由渲染回调决定
    override fun onCreateBanner(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter,
        container: ViewGroup
    ): Boolean {
        // Banner sized from MaxAdFormat.BANNER's dp dimensions converted to pixels, centred
        // horizontally in a FrameLayout. Unlike onLoadBanner, this unit is never stored in
        // bannerAds.
        val adView = MaxAdView(adParameter.code, activity.baseContext)
        val adFormat = MaxAdFormat.BANNER
        val widthPx = DisplayUtils.dpToPx(activity, adFormat.size.width.toFloat())
        val heightPx = DisplayUtils.dpToPx(activity, adFormat.size.height.toFloat())
        val layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        adView.layoutParams = layoutParams
        DebugLog.log(
            "max 横幅广告大小 ${adFormat.size.width} ,width:$widthPx , height：$heightPx ,${adView.height} , " +
                    "${container.paddingLeft} ,${container.paddingRight}"
        )
        adView.visibility = View.VISIBLE
        // Reserves room for the banner plus the container's vertical padding. heightPx 150 with 8
        // px top and 8 px bottom padding gives a minimum height of 166.
        container.minimumHeight = heightPx + (container.paddingTop + container.paddingBottom)
        val bannerAdUnit =
            BannerUnit(adView, adOptions, adParameter, baseAdvertHandlerListener)
        // The unit is marked expired from the start, so it is not kept for reuse by the
        // expiry-based checks.
        bannerAdUnit.forceExpired = true
        adView.setRevenueListener { ad: MaxAd ->
            if (ad.revenue < 0) {
                return@setRevenueListener
            }
            bannerAdUnit.notifyRevenue(createAdRevenueValue(activity.baseContext, adOptions.placement, adParameter, ad))
        }
        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdClicked(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdClicked",
                    e = null,
                    "广告点击:${adParameter.type}:${adParameter.code}"
                )
                // The two-argument remove deletes the entry only if the code still maps to this
                // exact unit, so a different cached banner for the same code is left alone.
                bannerAds.remove(adParameter.code, bannerAdUnit)
                bannerAdUnit.notifyDestroyed()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdDisplayFailed",
                    e = null,
                    "广告展示失败:${adParameter.type}:${adParameter.code}:${error.message}"
                )
                bannerAdUnit.notifyLoadFailure(error.message)
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdImpression",
                    e = null,
                    "广告展示:${adParameter.type}:${adParameter.code}"
                )
                bannerAdUnit.notifyShown()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdLoadFailed",
                    e = null,
                    "加载失败:${adParameter.type} , $adUnitId , ${error.message}"
                )
                bannerAdUnit.loadLatencyMillis = error.requestLatencyMillis
                bannerAdUnit.notifyLoadFailed(error.message)
            }

            override fun onAdLoaded(maxAd: MaxAd) {
                adxLog.e(
                    mTag + "[${bannerAdUnit.optionsKey}]",
                    "onBannerAdLoaded",
                    e = null,
                    "加载成功:${adParameter.type}:${adParameter.code}"
                )
                val adNetwork = maxAd.networkName ?: "UN_STRING"
                val loadLatencyMillis = maxAd.requestLatencyMillis
                bannerAdUnit.adNetwork = adNetwork
                bannerAdUnit.loadLatencyMillis = loadLatencyMillis
                // On load, the render callback gets a block taking a show flag. When show is true,
                // the view held in userData is detached from its old parent and placed in this
                // container. notifyLoadSuccess follows the invoke either way.
                adOptions.renderCallback.invoke(bannerAdUnit) { show ->
                    if (show) {
                        val maxAdView = bannerAdUnit.userData as MaxAdView?
                        if (maxAdView != null) {
                            (maxAdView.parent as? ViewGroup)?.removeAllViews()
                        }
                        container.removeAllViews()
                        container.addView(bannerAdUnit.userData as View)
                        ViewClicks.allowClicks(container)
                    }
                }
                bannerAdUnit.notifyLoadSuccess()
            }

            override fun onAdCollapsed(ad: MaxAd) {}

            override fun onAdExpanded(ad: MaxAd) {}

            override fun onAdHidden(ad: MaxAd) {}
        })
        // The callback receives the unit at once with a no-op block. onAdLoaded later invokes it
        // again with the block that attaches the view.
        adOptions.renderCallback.invoke(bannerAdUnit) { }
        return true
    }

    // 横幅加载
    override fun onLoadBanner(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // Full-width banner whose height comes from 50 dp via dpToPx. It is cached in bannerAds
        // only on load success and shown later through onShowBanner.
        val adView = MaxAdView(adParameter.code, activity.baseContext)
        val heightPx = DisplayUtils.dpToPx(activity, 50f)
        adView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
        adView.visibility = View.VISIBLE
        val bannerAdUnit =
            BannerUnit(adView, adOptions, adParameter, baseAdvertHandlerListener)
        adView.setRevenueListener { ad: MaxAd ->
            if (ad.revenue < 0) {
                return@setRevenueListener
            }
            bannerAdUnit.notifyRevenue(createAdRevenueValue(activity.baseContext, adOptions.placement, adParameter, ad))
        }
        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdClicked(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdClicked",
                    e = null,
                    "广告点击:${adParameter.type}:${adParameter.code}"
                )
                // Removed only if the cache still holds this exact unit under the code.
                bannerAds.remove(adParameter.code, bannerAdUnit)
                bannerAdUnit.notifyDestroyed()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdDisplayFailed",
                    e = null,
                    "广告展示失败:${adParameter.type}:${adParameter.code}:${error.message}"
                )
                bannerAdUnit.notifyLoadFailure(error.message)
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdImpression",
                    e = null,
                    "广告展示:${adParameter.type}:${adParameter.code}"
                )
                bannerAdUnit.notifyShown()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                adxLog.e(
                    mTag + ":\$" + bannerAdUnit.optionsKey,
                    "onAdLoadFailed",
                    e = null,
                    "加载失败:${adParameter.type} , $adUnitId , ${error.message}"
                )
                bannerAdUnit.loadLatencyMillis = error.requestLatencyMillis
                bannerAdUnit.notifyLoadFailed(error.message)
            }

            override fun onAdLoaded(maxAd: MaxAd) {
                adxLog.e(
                    mTag + "[${bannerAdUnit.optionsKey}]",
                    "onBannerAdLoaded",
                    e = null,
                    "加载成功:${adParameter.type}:${adParameter.code}"
                )
                val adNetwork = maxAd.networkName ?: "UN_STRING"
                val loadLatencyMillis = maxAd.requestLatencyMillis
                bannerAdUnit.adNetwork = adNetwork
                bannerAdUnit.loadLatencyMillis = loadLatencyMillis
                // Cached before notifyLoadSuccess, replacing any earlier banner for the same code.
                bannerAds[adParameter.code] = bannerAdUnit
                bannerAdUnit.notifyLoadSuccess()
            }

            override fun onAdCollapsed(ad: MaxAd) {}

            override fun onAdExpanded(ad: MaxAd) {}

            override fun onAdHidden(ad: MaxAd) {}
        })
        // The load starts only after both listeners are set.
        adView.loadAd()
        return true
    }

    override fun onShowBanner(
        activity: Activity,
        options: AdOptions,
        adParameter: AdParameter,
        adContainer: ViewGroup
    ): Boolean {
        val adKey = options.placement
        adxLog.e(
            mTag + "[$adKey]",
            config.getPlatformName() + ":onShowAdView",
            e = null,
            "${adParameter.type} request showing"
        )
        // Returns false before the cache is touched, so a finishing Activity does not consume the
        // banner.
        if (activity.isFinishing || activity.isDestroyed) {
            adxLog.e(
                mTag + "[$adKey]",
                config.getPlatformName() + ":onShowBanner",
                e = null,
                "${adParameter.type} Activity 已销毁"
            )
            return false
        }
        var adUnit: BannerUnit? = null
        // Reuse path: the banner stays cached until showCount reaches reuseCount, then it is
        // removed and marked expired but still shown this time. Otherwise the cached banner is
        // removed and marked expired on its first show.
        if (options.isReusable && config.bannerCtrl.reuseCount > 0) {
            // 复用次数  直接删除销毁
            adUnit = bannerAds[adParameter.code]
            if (adUnit != null) {
                if (adUnit.showCount >= config.bannerCtrl.reuseCount) {
                    bannerAds.remove(adParameter.code)
                    adUnit.forceExpired = true
                } else {
                    adUnit.forceExpired = false
                }
            }
        } else {
            adUnit = bannerAds.remove(adParameter.code)
            if (adUnit != null) {
                adUnit.forceExpired = true
            }
        }
        if (adUnit == null) {
            return false
        }
        // 复用绑定信息
        adUnit.rebind(options, baseAdvertHandlerListener)
        // Before the view moves, its old parent's minimum height is set to the view's current
        // height, so the old container keeps its space. A 150 px banner leaving container A makes
        // A at least 150 px tall; A is cleared and the view is added to adContainer.
        options.renderCallback.invoke(adUnit) {

            val maxAdView = adUnit.userData as MaxAdView?
            if (maxAdView != null) {
                val parent = maxAdView.parent as? ViewGroup
                if (parent != null) {
                    parent.minimumHeight = maxAdView.height
                    parent.removeAllViews()
                }
            }
            adContainer.removeAllViews()
            adContainer.addView(adUnit.userData as View)
            ViewClicks.allowClicks(adContainer)
        }

        return true
    }

    /**
     * Ignores the parent and always returns false; nothing is removed or hidden here.
     */
    override fun onHideBanner(activity: Activity, parent: ViewGroup): Boolean {
        return false
    }


}
