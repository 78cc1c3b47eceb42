/*
 * Bridges the Google Mobile Ads SDK to the BaseAdHandler contract for banner, native, native
 * banner, interstitial, rewarded interstitial, rewarded video and app-open (splash) ads. For most
 * formats a load method starts an SDK request with a fresh unit object. On success it stores that
 * unit, wrapping the SDK ad, in a companion-level map keyed by the ad unit code. A has method
 * checks the map and evicts expired entries, and a show method takes the unit out, rebinds it to
 * the caller's options and displays it. Reusable natives may instead stay in place for several
 * shows. SDK events (load result, impression, click, dismiss, paid revenue) are forwarded to the
 * unit's notify methods, and paid events pass through createAdRevenueValue first.
 */
package mobi.elrozo.mix.gp

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import mobi.elrozo.livemit.libs.AdMobConfig
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.InterstitialUnit
import mobi.elrozo.livemit.libs.NativeUnit
import mobi.elrozo.livemit.libs.RewardInterstitialUnit
import mobi.elrozo.livemit.libs.SplashUnit
import mobi.elrozo.livemit.libs.BannerUnit
import mobi.elrozo.livemit.libs.StringUtils
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdRevenueValue
import mobi.elrozo.mix.gp.adapter.GoogleNativeAdViewAdapter
import mobi.elrozo.mix.gp.unit.GoogleRewardVideoUnit
import mobi.elrozo.mix.handler.BaseAdHandler

/**
 * 说明:GP 广告请求实现类
 */
@Keep
class GoogleHandler : BaseAdHandler() {
    /**
     * Simple class name, used as the prefix of every log tag written by this handler.
     */
    val mTag: String = javaClass.simpleName

    /**
     * Everything here is per process rather than per handler instance, so a unit loaded through
     * one GoogleHandler can be found and shown through another. countryCode keeps its initial
     * value until init runs and is copied into every revenue record. Each map holds loaded units
     * under adParameter.code. The single-unit maps keep only the latest load for a code. The two
     * native maps keep a list per code in the order the loads finished.
     */
    companion object {
        /**
         * Logger shared by all handler instances and by the static init.
         */
        private val adxLog: AdLogger = AdLogger.of(201)

        /**
         * 国家码
         */
        private var countryCode: String = "UN_STRING"

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val bannerAds = mutableMapOf<String, BannerUnit>()

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val nativeAds = mutableMapOf<String, MutableList<NativeUnit>>()

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val nativeBannerAds = mutableMapOf<String, MutableList<NativeUnit>>()

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val interstitialAds = mutableMapOf<String, InterstitialUnit>()

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val rewardInterstitialAds = mutableMapOf<String, RewardInterstitialUnit>()

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val rewardVideoAds = mutableMapOf<String, GoogleRewardVideoUnit>()

        /**
         * 广告加载成功后广告存储的Map
         * Key placementCode
         */
        private val splashAds = mutableMapOf<String, SplashUnit>()

        /**
         * 初始化 Application 需要注册的工作
         * @param app             Application
         */
        @Keep
        @JvmStatic
        fun init(app: Application) {
            // Locked on the shared initLock object so that concurrent first calls cannot both pass
            // the created flag.
            synchronized(BaseAdHandler.getInitLock()) {
                // getAndSet returns the previous flag value, so only the first caller sees false
                // and goes on; every later call, even from another thread waiting on the lock,
                // sees true and leaves.
                if (BaseAdHandler.isCreated("adMob").getAndSet(true)) {
                    // Returning here also skips the completion log below, so that log appears only
                    // once per process.
                    return
                }
                // Read once, inside the lock, so revenue records built later all carry the same
                // country value.
                countryCode = DisplayUtils.countryCode(app.baseContext)
                RequestConfiguration.Builder().build()
            }
            // Logged after the lock is released; only reached by the call that set the flag.
            adxLog.d(" ================ Admob 广告SDK基本配置完成  ================ ")
        }
    }

    /**
     * Platform configuration taken from the AdMob section of adConfig; supplies the platform name
     * used in logs and init callbacks, and the nativeCtrl.reuseCount limit used by the native show
     * methods.
     */
    override val config: AdMobConfig
        get() = adConfig.admobConfig

    /**
     * Fixed version of this adapter, reported alongside the SDK version from getSdkVersion.
     */
    override fun getAdmitVersion(): String {
        return "1.0.0"
    }

    /**
     * Asks the SDK for its runtime version and reports it as text.
     */
    override fun getSdkVersion(): String {
        return MobileAds.getVersion().toString()
    }

    /**
     * Builds one revenue record from a paid event. Mediation details come from responseInfo, which
     * may be null. Every text field then falls back to "UNKNOWN" and the latency to 0, and each
     * present text value is cut by StringUtils.truncate with a limit of 48. Two amounts are
     * derived from valueMicros: ecpm, which is the micros divided by 1000 and rounded to two
     * decimals, and the plain currency value passed after it. placement comes from the caller's
     * options, and group, code and type come from adParameter.
     */
    private fun createAdRevenueValue(placement: String, adParameter: AdParameter, responseInfo: ResponseInfo?, adValue: AdValue): AdRevenueValue {
        // The A/B test variant, when present, is read from the response extras under the key
        // "mediation_ab_test_variant".
        val testName = responseInfo?.responseExtras?.getString("mediation_ab_test_variant")?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val responseId = responseInfo?.responseId ?: "UNKNOWN"
        // networkName and adSourceName are both taken from the loaded adapter's adSourceName, so
        // the two record fields always hold the same text.
        val networkName = responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val adSourceId = responseInfo?.loadedAdapterResponseInfo?.adSourceId?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val adSourceName = responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val adSourceInstanceId = responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        val adSourceInstanceName = responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceName?.let { StringUtils.truncate(it, 48) } ?: "UNKNOWN"
        // Latency is that of the adapter which actually filled the request; 0 when no adapter
        // response is attached.
        val adLatency = responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
        val value = adValue.valueMicros
        // 固定小数点格式，保证 toDouble() 在任何语言环境下都能解析
        val dec = DecimalFormat("#.00", DecimalFormatSymbols(Locale.US))
        // Dividing micros by 1000 gives a per-thousand figure. For example, 1,234,567 micros
        // becomes 1234.567, which is formatted as "1234.57" and parsed back to 1234.57. A small
        // value like 500 micros becomes 0.5, formatted as ".50" with no leading digit, and still
        // parses back to 0.5.
        val ecpm = dec.format(value.toDouble().div(1000L)).toDouble()
        val currency = adValue.currencyCode
        // The SDK's integer precision type is mapped to the record's own precision enum by
        // AdRevenueValue.fromInt.
        val precision = AdRevenueValue.Companion.fromInt(adValue.precisionType)
        // The revenue argument is the plain currency value, micros divided by 1,000,000. For
        // example, 1,234,567 micros gives 1.234567. Unlike ecpm, it is not rounded.
        return AdRevenueValue(
            adParameter.group,
            adParameter.code,
            adParameter.type,
            placement,
            countryCode,
            testName,
            responseId,
            networkName,
            adSourceId,
            adSourceName,
            adSourceInstanceId,
            adSourceInstanceName,
            adLatency,
            ecpm,
            value.toDouble().div(1000000.0),
            currency,
            precision
        )
    }

    /**
     * 初始化 Google 广告SDK
     * @param activity        Activity
     */
    fun initializeMobileAdsSdk(activity: Activity) {
        // Process-wide flag from the base class; getAndSet makes the SDK initialize call happen at
        // most once even if several activities reach this method.
        if (isMobileAdsInitializeCalled().getAndSet(true)) {
            return
        }
        // Initialization finishes asynchronously. The callback logs success and tells
        // onInitListener that this platform is ready, passing the platform name and true.
        MobileAds.initialize(activity) {
            adxLog.e(activity.javaClass.simpleName, "$mTag:${"initializeMobileAdsSdk"}", null, "Admob 广告SDK初始化成功")
            onInitListener.onInit(config.getPlatformName(), true, "msg:Admob 广告SDK初始化成功")
        }
        // Written right after the initialize call returns, so in the log this "start" line
        // normally comes before the success line from the callback above.
        adxLog.e(activity.javaClass.simpleName, "$mTag:${"initializeMobileAdsSdk"}", null, "Admob 广告SDK初始化开始")
    }

    /**
     * Activity 创建时
     */
    override fun onCreate(activity: Activity) {
        // Only delegates to the base handler; no SDK work happens on activity creation.
        super.onCreate(activity)
    }

    /**
     * 创建 Banner 广告 View
     * @param activity        Activity
     * @param adOptions       AdOptions 广告策略配置
     * @param adParameter     AdParameter 广告位信息
     * @param container       父容器
     * @return true show -  false hide
     */
    override fun onCreateBanner(activity: Activity, adOptions: AdOptions, adParameter: AdParameter, container: ViewGroup): Boolean {
        // The view is built on the application context rather than the activity, so it does not
        // hold the activity itself.
        val bannerView = AdView(activity.applicationContext)
        bannerView.adUnitId = adParameter.code
        val size = when (container.width <= 0) {
            true -> AdSize.BANNER
            else -> AdSize.BANNER
        }
        // The fixed BANNER size is applied to the view and also used below to reserve container
        // height.
        bannerView.adSize = size
        bannerView.visibility = View.VISIBLE
        // Reserves the banner's height, as converted by DisplayUtils.dpToPx from size.height, plus
        // the container's top and bottom padding, so the layout keeps room for the ad before any
        // view is added.
        container.minimumHeight =
            DisplayUtils.dpToPx(activity, size.height) + container.paddingTop + container.paddingBottom
        // This unit is never put into bannerAds, so onHasBanner and onShowBanner cannot return it;
        // it lives only through the callbacks wired below and the renderCallback calls.
        val bannerUnit = BannerUnit(bannerView, adOptions, adParameter, baseAdvertHandlerListener)
        // Marking it expired from the start keeps any expiry check from treating this directly
        // rendered unit as a cached, reusable ad.
        bannerUnit.forceExpired = true
        // Only events with non-negative micros are reported. responseInfo is read from the view
        // when the event fires, so it reflects the adapter that served this impression.
        bannerView.setOnPaidEventListener { adValue ->
            if (adValue.valueMicros >= 0) {
                val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, bannerView.responseInfo, adValue)
                bannerUnit.notifyRevenue(adRevenue)
            }
        }
        bannerView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onBannerAdLoaded", null, "加载成功:${adParameter.type}:${adParameter.code}")
                // Unlike the revenue record, which falls back to "UNKNOWN", the unit's network
                // name falls back to "UN_STRING" when no adapter info is attached.
                val key = bannerView.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = bannerView.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                bannerUnit.adNetwork = key
                bannerUnit.loadLatencyMillis = time
                // The block that swaps the banner into the container is handed to renderCallback
                // instead of being run here; renderCallback also receives the unit, so the caller
                // can see its network and latency first.
                adOptions.renderCallback.invoke(bannerUnit) {
                    container.removeAllViews()
                    container.addView(bannerView)
                }
                // Success is reported after the render block has been handed over, so listeners
                // see the unit already offered for rendering.
                bannerUnit.notifyLoadSuccess()
            }

            // On failure the network and latency come from the error's own responseInfo, with the
            // same fallbacks as on success, and the SDK message goes to notifyLoadFailed.
            override fun onAdFailedToLoad(error: LoadAdError) {
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onAdFailedToLoad", null, "加载失败:${adParameter.type}:${error.message}")
                bannerUnit.adNetwork = error.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                bannerUnit.loadLatencyMillis = error.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                bannerUnit.notifyLoadFailed(error.message)
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                adxLog.e("\$$mTag[${bannerUnit.optionsKey}]", "onAdOpened", null, "广告打开:${adParameter.type}:${adParameter.code}")
                // An overlay opened by the ad ends this unit through markDestroyed; a click,
                // below, goes through notifyDestroyed instead.
                bannerUnit.markDestroyed()
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                adxLog.e("\$$mTag[${bannerUnit.optionsKey}]", "onAdClicked", null, "广告点击:${adParameter.type}:${adParameter.code}")
                bannerUnit.notifyDestroyed()
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                adxLog.e("\$$mTag[${bannerUnit.optionsKey}]", "onAdClosed", null, "广告关闭:${adParameter.type}:${adParameter.code}")
                adxLog.d(" ================ Admob 横幅广告关闭成功 ================ ")
                // The user returning from the ad overlay is reported to listeners as a dismissal.
                bannerUnit.notifyDismissed()
            }

            override fun onAdImpression() {
                adxLog.e("\$$mTag[${bannerUnit.optionsKey}]", "onAdImpression", null, "广告展示:${adParameter.type}:${adParameter.code}")
                // Shows are counted from the SDK impression event, not from the view being added
                // to the container.
                bannerUnit.notifyShown()
            }
        }
        // The caller gets the unit at once with an empty render block; the block that adds the
        // view is only passed from onAdLoaded.
        adOptions.renderCallback.invoke(bannerUnit) {}
        // Returns true regardless of what the SDK later reports; the real outcome reaches
        // listeners through the unit's notify calls.
        return true
    }

    /**
     * 展示 Banner 广告 View
     * @param activity        Activity
     * @param adOptions       AdOptions 广告策略配置
     * @param adParameter     AdParameter 广告位信息
     * @param container       父容器
     * @return true show -  false hide
     */
    override fun onShowBanner(activity: Activity, adOptions: AdOptions, adParameter: AdParameter, container: ViewGroup): Boolean {
        // Shows a banner previously cached by onLoadBanner. It reports false when the activity is
        // going away or nothing is cached for the code.
        val placement = adOptions.placement
        adxLog.e("\$$mTag[$placement]", "${config.getPlatformName()}:onShowAdView", null, "${adParameter.type} request showing")
        // The activity check runs before the cache is touched, so a cached banner survives a call
        // made while the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) {
            adxLog.e("\$$mTag[$placement]", "${config.getPlatformName()}:onShowBanner", null, "${adParameter.type} Activity 已销毁")
            return false
        }
        // remove makes the cached banner single use. Marking it expired means that if it is later
        // checked through any path, it is treated as spent; a missing entry ends the call with
        // false.
        val bannerUnit = bannerAds.remove(adParameter.code)?.also { it.forceExpired = true } ?: return false
        // The unit was created with the options and listener of its load call; rebinding routes
        // its remaining events to whoever is showing it now.
        bannerUnit.rebind(adOptions, baseAdvertHandlerListener)
        // The render block empties the container and adds the unit's userData only if it is a
        // View; otherwise the container is just left empty.
        adOptions.renderCallback.invoke(bannerUnit) {
            container.removeAllViews()
            (bannerUnit.userData as? View)?.let { container.addView(it) }
        }
        return true
    }

    override fun onLoadBanner(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // Loads a banner without any container: the view is kept in the unit and only rendered
        // later by onShowBanner.
        val bannerView = AdView(activity.applicationContext)
        bannerView.adUnitId = adParameter.code
        bannerView.adSize = AdSize.BANNER
        val bannerUnit = BannerUnit(bannerView, adOptions, adParameter, baseAdvertHandlerListener)
        // Paid events use the same non-negative filter as onCreateBanner and read the view's
        // current responseInfo.
        bannerView.setOnPaidEventListener { adValue ->
            if (adValue.valueMicros >= 0) {
                val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, bannerView.responseInfo, adValue)
                bannerUnit.notifyRevenue(adRevenue)
            }
        }
        bannerView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onBannerAdLoaded", null, "加载成功:${adParameter.type}:${adParameter.code}")
                val key = bannerView.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = bannerView.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                bannerUnit.adNetwork = key
                bannerUnit.loadLatencyMillis = time
                // Cached, so onHasBanner and onShowBanner find it; replaces an earlier one of the code.
                bannerAds[adParameter.code] = bannerUnit
                // The unit is cached before notifyLoadSuccess, so a listener reacting to success
                // can already find it through onHasBanner.
                bannerUnit.notifyLoadSuccess()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onAdFailedToLoad", null, "加载失败:${adParameter.type}:${error.message}")
                bannerUnit.adNetwork = error.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                bannerUnit.loadLatencyMillis = error.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                bannerUnit.notifyLoadFailed(error.message)
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onAdOpened", null, "广告打开:${adParameter.type}:${adParameter.code}")
                // Once the ad opens an overlay it is dropped from the cache so it cannot be handed
                // out by a later onShowBanner.
                bannerAds.remove(adParameter.code)
                bannerUnit.markDestroyed()
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onAdClicked", null, "广告点击:${adParameter.type}:${adParameter.code}")
                // A click reports through notifyDestroyed but leaves the cache entry in place;
                // only onAdOpened removes it.
                bannerUnit.notifyDestroyed()
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onAdClosed", null, "广告关闭:${adParameter.type}:${adParameter.code}")
                adxLog.d(" ================ Admob 横幅广告关闭成功 ================ ")
                // Return from the overlay is reported as a dismissal, as in onCreateBanner.
                bannerUnit.notifyDismissed()
            }

            override fun onAdImpression() {
                adxLog.e("$mTag[${bannerUnit.optionsKey}]", "onAdImpression", null, "广告展示:${adParameter.type}:${adParameter.code}")
                // Impressions, not onShowBanner calls, drive the shown notification for cached
                // banners.
                bannerUnit.notifyShown()
            }
        }

        /* Create an ad request. */
        val adRequest = AdRequest.Builder().build()
        /* Start loading the ad in the background. */
        bannerView.loadAd(adRequest)
        // true only means the request was started; whether a banner arrives is reported later
        // through notifyLoadSuccess or notifyLoadFailed.
        return true
    }

    /**
     * 展示 Native 广告View
     * @param activity        Activity
     * @param adOptions       AdOptions 广告策略配置
     * @param adParameter     AdParameter 广告位信息
     * @param container       展示容器
     * @return true show -  false hide
     */
    override fun onShowNative(activity: Activity, adOptions: AdOptions, adParameter: AdParameter, container: ViewGroup): Boolean {
        // Picks a loaded native unit for the code, binds it into a view through
        // GoogleNativeAdViewAdapter and hands the render block to renderCallback. It returns false
        // when the activity is ending or no unit is available.
        adxLog.e("$mTag[${adOptions.placement}]", "${config.getPlatformName()}:onShowAdView", null, "${adParameter.type} 请求展示")
        if (activity.isFinishing || activity.isDestroyed) {
            adxLog.e("$mTag[${adOptions.placement}]", "${config.getPlatformName()}:onShowNativeAd", null, "${adParameter.type} Activity 已销毁")
            return false
        } // 广告展示需要Activity是活动的。

        // The reuse path needs both the caller's isReusable option and a positive reuseCount in
        // config; with reuseCount 0 every show takes the one-shot path below.
        val baseUnit = if (adOptions.isReusable && config.nativeCtrl.reuseCount > 0) {
            // The reuse path peeks at the first unit without removing it, so the same native ad
            // can be shown repeatedly. For example, with reuseCount 3, a call that finds showCount
            // at 3 marks the unit expired and drops it from the list, but still shows it this one
            // last time.
            nativeAds[adParameter.code]?.let { adList ->
                adList.firstOrNull()?.also { adUnit ->
                    /* 如果超过了展示次数限制，就将数据删除，且标识失效 */
                    if (adUnit.showCount >= config.nativeCtrl.reuseCount) {
                        adUnit.forceExpired = true
                        nativeAds[adParameter.code]?.remove(adUnit)
                    } else {
                        // Below the limit the unit is explicitly marked valid, so onHasNative
                        // keeps it in the list for the next show.
                        adUnit.forceExpired = false
                    }
                    /* 可复用每次展示都需要刷新最新的Adoptions数据 */
                    if (!adOptions.isFullScreenActivity) {
                        // For a full-screen activity the unit keeps its earlier options and
                        // listener; otherwise its events now go to the current caller.
                        adUnit.rebind(adOptions, baseAdvertHandlerListener)
                    }
                }
            }
        } else {
            // One-shot path: the oldest loaded unit is taken out of the list (loads append, so
            // this is first in, first out) and marked expired because it will not be offered
            // again.
            nativeAds[adParameter.code]?.let { adList ->
                adList.removeFirstOrNull()?.also { adUnit ->
                    if (!adOptions.isFullScreenActivity) {
                        adUnit.rebind(adOptions, baseAdvertHandlerListener)
                    }
                    adUnit.forceExpired = true
                }
            }
        }

        // A missing list and an empty list both end here with false.
        baseUnit ?: return false
        // userData is set to the NativeAd in onLoadNative before the unit is added to nativeAds,
        // so units taken from this map hold one.
        val nativeAdView = GoogleNativeAdViewAdapter(activity, adOptions).bindNativeAd(baseUnit.userData as NativeAd)
        // Read before rendering: a unit that has already been shown may not get another SDK
        // impression event, so notifyShown is called directly for it below; a first display is
        // reported by onAdImpression from onLoadNative's listener.
        val shownBefore = baseUnit.isShown
        adOptions.renderCallback.invoke(baseUnit) {
            container.removeAllViews()
            container.addView(nativeAdView)
        }
        if (shownBefore) {
            baseUnit.notifyShown()
        }
        return true
    }

    /**
     * Same selection, reuse and rendering rules as onShowNative, applied to units cached by
     * onLoadNativeBanner.
     */
    override fun onShowNativeBanner(activity: Activity, adOptions: AdOptions, adParameter: AdParameter, container: ViewGroup): Boolean {
        adxLog.e("$mTag[${adOptions.placement}]", "${config.getPlatformName()}:onShowAdView", null, "${adParameter.type} 请求展示")
        if (activity.isFinishing || activity.isDestroyed) {
            adxLog.e("$mTag[${adOptions.placement}]", "${config.getPlatformName()}:onShowNativeAd", null, "${adParameter.type} Activity 已销毁")
            return false
        } // 广告展示需要Activity是活动的。
        // The reuse limit is the same nativeCtrl.reuseCount used for plain natives.
        val baseUnit = if (adOptions.isReusable && config.nativeCtrl.reuseCount > 0) {
            nativeBannerAds[adParameter.code]?.let { adList ->
                adList.firstOrNull()?.also { adUnit ->
                    /* 如果超过了展示次数限制，就将数据删除，且标识失效 */
                    if (adUnit.showCount >= config.nativeCtrl.reuseCount) {
                        adUnit.forceExpired = true
                        // A unit at or past the limit is dropped from nativeBannerAds but still
                        // displayed this one time.
                        nativeBannerAds[adParameter.code]?.remove(adUnit)
                    } else {
                        adUnit.forceExpired = false
                    }
                    /* 可复用每次展示都需要刷新最新的Adoptions数据 */
                    if (!adOptions.isFullScreenActivity) {
                        adUnit.rebind(adOptions, baseAdvertHandlerListener)
                    }
                }
            }
        } else {
            // Without reuse, the oldest native banner is removed and marked expired before
            // display.
            nativeBannerAds[adParameter.code]?.let { adList ->
                adList.removeFirstOrNull()?.also { adUnit ->
                    if (!adOptions.isFullScreenActivity) {
                        adUnit.rebind(adOptions, baseAdvertHandlerListener)
                    }
                    adUnit.forceExpired = true
                }
            }
        }
        // Nothing cached for the code ends the call with false.
        baseUnit ?: return false
        val nativeAdView = GoogleNativeAdViewAdapter(activity, adOptions).bindNativeAd(baseUnit.userData as NativeAd)

        // Captured before render so a repeated display reports a show even without a fresh
        // impression event.
        val shownBefore = baseUnit.isShown
        adOptions.renderCallback.invoke(baseUnit) {
            container.removeAllViews()
            container.addView(nativeAdView)
        }
        if (shownBefore) {
            baseUnit.notifyShown()
        }
        return true
    }

    /**
     * 以插屏方式展示 Native 广告
     * @param activity        Activity
     * @param adOptions       AdOptions 广告策略配置
     * @param adParameter     AdParameter 广告位信息
     * @return true show -  false hide
     */
    override fun onShowNativeInter(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // Unlike onShowNative, this takes the most recently loaded entry, leaves it in the list
        // and runs no activity or expiry check; it returns false only when there is no entry.
        val baseUnit = nativeAds[adParameter.code]?.lastOrNull() ?: return false
        // Rebound unconditionally, without the full-screen exception used by onShowNative.
        baseUnit.rebind(adOptions, baseAdvertHandlerListener)
        baseUnit.showAsInterstitial(activity)
        return true
    }

    override fun onLoadNative(
        activity: Activity,
        adOptions: AdOptions,
        adParameter: AdParameter
    ): Boolean {
        // Video content in native ads starts muted.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val nativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT) // 广告右上角展示
            .build()

        // The unit is created before the request, so the success and failure callbacks below both
        // fill the same object.
        val baseUnit = NativeUnit(adOptions, adParameter, baseAdvertHandlerListener)
        val adLoader = AdLoader.Builder(activity.applicationContext, adParameter.code)
            .forNativeAd { nativeAd ->
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "forNativeAd", null, "加载成功:$adParameter")
                // Network name and latency fall back to "UN_STRING" and 0 when the response
                // carries no adapter info.
                val key = nativeAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = nativeAd.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.adNetwork = key
                baseUnit.loadLatencyMillis = time
                // Revenue is tracked on the NativeAd itself, reading its responseInfo when each
                // paid event fires.
                nativeAd.setOnPaidEventListener { adValue ->
                    if (adValue.valueMicros >= 0) {
                        val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, nativeAd.responseInfo, adValue)
                        baseUnit.notifyRevenue(adRevenue)
                    }
                }
                // The NativeAd must be stored in userData before the unit is listed, because the
                // show methods cast userData to NativeAd.
                baseUnit.userData = nativeAd
                // getOrPut creates the list on the first load for a code; later loads append, so
                // the list keeps units in the order their loads finished.
                nativeAds.getOrPut(adParameter.code) { mutableListOf() }.add(baseUnit)
                baseUnit.notifyLoadSuccess()
            }
            .withNativeAdOptions(nativeAdOptions)
            .withAdListener(object : AdListener() {
                // Success is handled by forNativeAd above; this listener callback only logs.
                override fun onAdLoaded() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdLoaded", null, "加载成功 backup:$adParameter")
                }

                // Failure is reported on the same unit that a success would have used; nothing is
                // added to nativeAds.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "Native onAdFailedToLoad", null, "加载失败:$adParameter, ${adError.message}")
                    baseUnit.adNetwork = adError.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                    baseUnit.loadLatencyMillis = adError.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                    baseUnit.notifyLoadFailed(adError.message)
                }

                override fun onAdOpened() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdOpened", null, "广告点打开:$adParameter")
                    // An ad that opens an overlay is removed from the list, by identity, so
                    // neither show method can pick it again.
                    nativeAds[adParameter.code]?.remove(baseUnit)
                    baseUnit.markDestroyed()
                }

                override fun onAdClicked() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClicked", null, "广告点击:$adParameter")
                    // A click reports through notifyDestroyed but leaves the unit listed; only
                    // onAdOpened removes it.
                    baseUnit.notifyDestroyed()
                }

                override fun onAdClosed() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClosed", null, "广告关闭:$adParameter")
                    baseUnit.notifyDismissed()
                }

                override fun onAdImpression() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdImpression", null, "广告展示:$adParameter")
                    // Impressions from the SDK drive the first shown notification; repeat displays
                    // are reported by the show methods themselves.
                    baseUnit.notifyShown()
                }
            })
            .build()

        // Starts one native request; true means only that it was started.
        adLoader.loadAd(AdRequest.Builder().build())
        return true
    }

    /**
     * Same request setup and callbacks as onLoadNative, but successful units go into
     * nativeBannerAds, which only onShowNativeBanner and onHasNativeBanner read.
     */
    override fun onLoadNativeBanner(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val nativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT) // 广告右上角展示
            .build()

        val baseUnit = NativeUnit(adOptions, adParameter, baseAdvertHandlerListener)
        val adLoader = AdLoader.Builder(activity.applicationContext, adParameter.code)
            .forNativeAd { nativeAd ->
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "forNativeAd", null, "加载成功:$adParameter")
                val key = nativeAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = nativeAd.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.adNetwork = key
                baseUnit.loadLatencyMillis = time
                // Paid events are turned into revenue records only for non-negative micros.
                nativeAd.setOnPaidEventListener { adValue ->
                    if (adValue.valueMicros >= 0) {
                        val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, nativeAd.responseInfo, adValue)
                        baseUnit.notifyRevenue(adRevenue)
                    }
                }
                // Set before listing so the cast in onShowNativeBanner holds.
                baseUnit.userData = nativeAd
                // Appended in completion order under the ad unit code.
                nativeBannerAds.getOrPut(adParameter.code) { mutableListOf() }.add(baseUnit)
                baseUnit.notifyLoadSuccess()
            }
            .withNativeAdOptions(nativeAdOptions)
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdLoaded", null, "加载成功 backup:$adParameter")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "Native onAdFailedToLoad", null, "加载失败:$adParameter, ${adError.message}")
                    baseUnit.adNetwork = adError.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                    baseUnit.loadLatencyMillis = adError.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                    baseUnit.notifyLoadFailed(adError.message)
                }

                override fun onAdOpened() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdOpened", null, "广告点打开:$adParameter")
                    // Opening removes this unit from the native banner list so it is not shown
                    // again.
                    nativeBannerAds[adParameter.code]?.remove(baseUnit)
                    baseUnit.markDestroyed()
                }

                override fun onAdClicked() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClicked", null, "广告点击:$adParameter")
                    baseUnit.notifyDestroyed()
                }

                override fun onAdClosed() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClosed", null, "广告关闭:$adParameter")
                    baseUnit.notifyDismissed()
                }

                override fun onAdImpression() {
                    adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdImpression", null, "广告展示:$adParameter")
                    baseUnit.notifyShown()
                }
            })
            .build()

        // Starts the request; the outcome arrives through the unit's notify calls.
        adLoader.loadAd(AdRequest.Builder().build())
        return true
    }

    /**
     * Walks the list from the front, destroying and removing expired units until a valid one is
     * found. For example, [expired A, expired B, valid C, expired D] destroys and removes A and B
     * and returns true, leaving D untouched. A list with no valid unit is emptied and false is
     * returned.
     */
    override fun onHasNative(adParameter: AdParameter): Boolean {
        val adList = nativeAds[adParameter.code]
        if (adList != null && adList.isNotEmpty()) {
            val iterator = adList.iterator()
            while (iterator.hasNext()) {
                val adUnit = iterator.next()
                if (!adUnit.isExpired) {
                    return true
                }
                // Destroyed before removal so the dropped unit releases its resources rather than
                // just leaving the list.
                adUnit.forceDestroy()
                // Removing through the iterator is what allows the list to be changed while
                // walking it.
                iterator.remove()
            }
        }
        return false
    }

    /**
     * Same front-to-back cleanup as onHasNative, on the native banner lists.
     */
    override fun onHasNativeBanner(adParameter: AdParameter): Boolean {
        val adList = nativeBannerAds[adParameter.code]
        if (adList != null && adList.isNotEmpty()) {
            val iterator = adList.iterator()
            while (iterator.hasNext()) {
                val adUnit = iterator.next()
                if (!adUnit.isExpired) {
                    return true
                }
                // Expired native banners are destroyed, then removed through the iterator.
                adUnit.forceDestroy()
                iterator.remove()
            }
        }
        return false
    }

    /**
     * 判断 Banner 广告是否可以展示
     * @param adParameter     AdParameter 广告位信息
     * @return true show -  false hide
     */
    override fun onHasBanner(adParameter: AdParameter): Boolean {
        // An expired banner is only removed from the map, without the forceDestroy that the native
        // checks call; a missing entry yields false.
        return bannerAds[adParameter.code]?.let { adUnit ->
            if (adUnit.isExpired) {
                bannerAds.remove(adParameter.code)
                return@let false
            } else {
                return@let true
            }
        } ?: false
    }

    override fun onLoadInterstitial(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // One unit per request; it reaches interstitialAds only if the load succeeds.
        val baseUnit = InterstitialUnit(adOptions, adParameter, baseAdvertHandlerListener)
        InterstitialAd.load(activity.applicationContext, adParameter.code, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdLoaded", null, "加载成功 :$adParameter")
                // Network name and latency are recorded from the loaded ad's response before the
                // unit is cached.
                val key = interstitialAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = interstitialAd.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.adNetwork = key
                baseUnit.loadLatencyMillis = time
                // Paid events with non-negative micros become revenue records, read from the ad's
                // responseInfo at event time.
                interstitialAd.setOnPaidEventListener { adValue ->
                    if (adValue.valueMicros >= 0) {
                        val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, interstitialAd.responseInfo, adValue)
                        baseUnit.notifyRevenue(adRevenue)
                    }
                }
                baseUnit.userData = interstitialAd
                // A later successful load for the same code replaces the earlier unit in the map;
                // the replaced unit is simply no longer reachable from here.
                interstitialAds[adParameter.code] = baseUnit
                baseUnit.notifyLoadSuccess()
            }

            // Failures record the error's adapter info, with the same fallbacks, and do not touch
            // the cache.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToLoad", null, "加载失败:${adParameter.type}:${adError.message}")
                baseUnit.adNetwork = adError.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                baseUnit.loadLatencyMillis = adError.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.notifyLoadFailed(adError.message)
            }
        })
        // true means the request was started, not that an ad loaded.
        return true
    }

    /**
     * 判断 Interstitial 广告是否可以展示
     * @param adParameter     AdParameter 广告位信息
     * @return true - 有，false - 没有
     */
    override fun onHasInterstitial(adParameter: AdParameter): Boolean {
        // Reports whether a cached interstitial exists and is not expired; an expired one is
        // evicted so the next load can take its place.
        return interstitialAds[adParameter.code]?.let { adUnit ->
            if (adUnit.isExpired) {
                interstitialAds.remove(adParameter.code)
                return@let false
            } else {
                return@let true
            }
        } ?: false
    }

    override fun onShowInterstitial(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // The unit is taken out before showing, so each loaded interstitial can be shown at most
        // once; a missing entry returns false.
        val baseUnit = interstitialAds.remove(adParameter.code) ?: return false
        // After rebinding, show events go to the current caller's options and listener instead of
        // those from the load call.
        baseUnit.rebind(adOptions, baseAdvertHandlerListener)
        val interstitialAd = (baseUnit.userData as InterstitialAd?) ?: return true
        // The callback is attached before show so no full-screen event is missed.
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClicked", null, "广告点击:${adParameter.type}:${adParameter.code}")
                // A click is reported through notifyDestroyed; dismissal is reported separately
                // below.
                baseUnit.notifyDestroyed()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdDismissedFullScreenContent", null, "广告关闭:${adParameter.type}:${adParameter.code}")
                baseUnit.notifyDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToShowFullScreenContent", null, "广告展示失败:${adParameter.type}:${adParameter.code} --> ${adError.message}")
                // A failure to show is reported through notifyLoadFailure, a different method from
                // the notifyLoadFailed used when loading fails.
                baseUnit.notifyLoadFailure(adError.message)
            }

            // Impressions are only logged here; the shown notification comes from
            // onAdShowedFullScreenContent.
            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdImpression", null, "广告展示2 onAdImpression:${adParameter.type}:${adParameter.code}")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdShowedFullScreenContent", null, "广告展示:${adParameter.type}:${adParameter.code}")
                // This is the only place an interstitial reports being shown.
                baseUnit.notifyShown()
            }
        }
        interstitialAd.show(activity)
        return true
    }

    override fun onLoadRewardInterstitial(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // Follows the same load-and-cache flow as onLoadInterstitial, for rewarded interstitials.
        val baseUnit = RewardInterstitialUnit(adOptions, adParameter, baseAdvertHandlerListener)
        RewardedInterstitialAd.load(activity.applicationContext, adParameter.code, AdRequest.Builder().build(), object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdLoaded", null, "加载成功:${adParameter.type}:${adParameter.code}")
                val key = rewardedInterstitialAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = rewardedInterstitialAd.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.adNetwork = key
                baseUnit.loadLatencyMillis = time
                // Revenue comes from paid events with non-negative micros.
                rewardedInterstitialAd.setOnPaidEventListener { adValue ->
                    if (adValue.valueMicros >= 0) {
                        val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, rewardedInterstitialAd.responseInfo, adValue)
                        baseUnit.notifyRevenue(adRevenue)
                    }
                }
                baseUnit.userData = rewardedInterstitialAd
                // Replaces any earlier cached unit for the same code.
                rewardInterstitialAds[adParameter.code] = baseUnit
                baseUnit.notifyLoadSuccess()
            }

            // Failure leaves the cache unchanged and reports the SDK message.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToLoad", null, "加载失败:${adParameter.type}:${adError.message}")
                baseUnit.adNetwork = adError.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                baseUnit.loadLatencyMillis = adError.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.notifyLoadFailed(adError.message)
            }
        })
        return true
    }

    /**
     * 判断 RewardInterstitial 激励插屏广告是否可以展示
     * @param adParameter     AdParameter 广告位信息
     * @return true - 有，false - 没有
     */
    override fun onHasRewardInterstitial(adParameter: AdParameter): Boolean {
        // Expired rewarded interstitials are evicted from the map rather than reported as
        // available.
        return rewardInterstitialAds[adParameter.code]?.let { adUnit ->
            if (adUnit.isExpired) {
                rewardInterstitialAds.remove(adParameter.code)
                return@let false
            } else {
                return@let true
            }
        } ?: false
    }

    override fun onShowRewardInterstitial(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // Single use: the unit leaves the map before being shown, and a missing entry returns
        // false.
        val baseUnit = rewardInterstitialAds.remove(adParameter.code) ?: return false
        baseUnit.rebind(adOptions, baseAdvertHandlerListener)
        val rewardedInterstitialAd = (baseUnit.userData as RewardedInterstitialAd?) ?: return true
        rewardedInterstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClicked", null, "广告点击:$adParameter")
                baseUnit.notifyDestroyed()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdDismissedFullScreenContent", null, "广告关闭:$adParameter")
                baseUnit.notifyDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToShowFullScreenContent", null, "广告展示失败:$adParameter --> ${adError.message}")
                // Show failures go through notifyLoadFailure, as for interstitials.
                baseUnit.notifyLoadFailure(adError.message)
            }

            // Only logged; the shown notification comes from onAdShowedFullScreenContent.
            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdImpression", null, "广告展示2 onAdImpression:$adParameter")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdShowedFullScreenContent", null, "广告展示:$adParameter")
                baseUnit.notifyShown()
            }
        }
        // The reward callback passed to the SDK is the unit's own rewardListener, so reward
        // handling lives in the unit rather than here.
        rewardedInterstitialAd.show(activity, baseUnit.rewardListener)
        return true
    }

    override fun onLoadRewardVideo(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // Uses the platform-specific GoogleRewardVideoUnit rather than a shared unit type.
        val baseUnit = GoogleRewardVideoUnit(adOptions, adParameter, baseAdvertHandlerListener)
        RewardedAd.load(activity.applicationContext, adParameter.code, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdLoaded", null, "加载成功:${adParameter.type}:${adParameter.code}")
                val key = rewardedAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = rewardedAd.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.adNetwork = key
                baseUnit.loadLatencyMillis = time
                // Paid events with non-negative micros produce revenue records.
                rewardedAd.setOnPaidEventListener { adValue ->
                    if (adValue.valueMicros >= 0) {
                        val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, rewardedAd.responseInfo, adValue)
                        baseUnit.notifyRevenue(adRevenue)
                    }
                }
                baseUnit.userData = rewardedAd
                // A later successful load for the code replaces this entry.
                rewardVideoAds[adParameter.code] = baseUnit
                baseUnit.notifyLoadSuccess()
            }

            // Failure records adapter info from the error and leaves the cache unchanged.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToLoad", null, "加载失败:${adParameter.type}:${adError.message}")
                baseUnit.adNetwork = adError.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                baseUnit.loadLatencyMillis = adError.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.notifyLoadFailed(adError.message)
            }
        })
        return true
    }

    /**
     * 判断 RewardVideo 激励广告是否可以展示
     * @param adParameter     AdParameter 广告位信息
     * @return true - 有，false - 没有
     */
    override fun onHasRewardVideo(adParameter: AdParameter): Boolean {
        // A cached rewarded ad counts only while not expired; an expired one is removed.
        return rewardVideoAds[adParameter.code]?.let { adUnit ->
            if (adUnit.isExpired) {
                rewardVideoAds.remove(adParameter.code)
                return@let false
            } else {
                return@let true
            }
        } ?: false
    }

    override fun onShowRewardVideo(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // Removing first makes each rewarded ad single use; with nothing cached the result is
        // false.
        val baseUnit = rewardVideoAds.remove(adParameter.code) ?: return false
        baseUnit.rebind(adOptions, baseAdvertHandlerListener)
        val rewardedAd = (baseUnit.userData as RewardedAd?) ?: return true
        // 广告展示回调函数
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClicked", null, "广告点击:$adParameter")
                baseUnit.notifyDestroyed()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdDismissedFullScreenContent", null, "广告关闭:$adParameter")
                baseUnit.notifyDismissed()
            }

            // Show failures use notifyLoadFailure, as for the other full-screen formats.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToShowFullScreenContent", null, "广告展示失败:$adParameter --> ${adError.message}")
                baseUnit.notifyLoadFailure(adError.message)
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdImpression", null, "广告展示2 onAdImpression:$adParameter")
            }

            // Shown is reported when the full-screen content appears, not on impression.
            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdShowedFullScreenContent", null, "广告展示:$adParameter")
                baseUnit.notifyShown()
            }
        }
        // Any earned reward is reported as true to userEarnedRewardListener; the amount and type
        // in rewardItem are not passed on.
        rewardedAd.show(activity) { rewardItem ->
            // 处理用户应该通过完成视频来获得的奖励逻辑。
            baseUnit.userEarnedRewardListener.invoke(true)
        }
        return true
    }

    /**
     * App-open ads follow the same load-and-cache flow as the other full-screen formats, using
     * SplashUnit.
     */
    override fun onLoadSplash(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        val baseUnit = SplashUnit(adOptions, adParameter, baseAdvertHandlerListener)
        AppOpenAd.load(activity.applicationContext, adParameter.code, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(appOpenAd: AppOpenAd) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdLoaded", null, "加载成功:${adParameter.type}:${adParameter.code}")
                val key = appOpenAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                val time = appOpenAd.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.adNetwork = key
                baseUnit.loadLatencyMillis = time
                // Paid events with non-negative micros are turned into revenue records.
                appOpenAd.setOnPaidEventListener { adValue ->
                    if (adValue.valueMicros >= 0) {
                        val adRevenue = createAdRevenueValue(adOptions.placement, adParameter, appOpenAd.responseInfo, adValue)
                        baseUnit.notifyRevenue(adRevenue)
                    }
                }
                baseUnit.userData = appOpenAd
                // Cached under the code, replacing any earlier splash unit for it.
                splashAds[adParameter.code] = baseUnit
                baseUnit.notifyLoadSuccess()
            }

            // Failure reports the message and records adapter info from the error.
            override fun onAdFailedToLoad(error: LoadAdError) {
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToLoad", null, "加载失败:${adParameter.type}:${error.message}")
                baseUnit.adNetwork = error.responseInfo?.loadedAdapterResponseInfo?.adSourceName?.let { StringUtils.truncate(it, 48) } ?: "UN_STRING"
                baseUnit.loadLatencyMillis = error.responseInfo?.loadedAdapterResponseInfo?.latencyMillis ?: 0L
                baseUnit.notifyLoadFailed(error.message)
            }
        })
        return true
    }

    /**
     * 判断 Splash 开屏广告是否可以展示
     * @param adParameter     AdParameter 广告位信息
     * @return true - 有，false - 没有
     */
    override fun onHasSplash(adParameter: AdParameter): Boolean {
        // An expired splash unit is evicted and reported as unavailable.
        return splashAds[adParameter.code]?.let { adUnit ->
            if (adUnit.isExpired) {
                splashAds.remove(adParameter.code)
                return@let false
            } else {
                return@let true
            }
        } ?: false
    }

    /**
     * 开屏广告展示
     * @param activity        Activity
     * @param adOptions       AdOptions 广告策略配置
     * @param adParameter     AdParameter 广告位信息
     * @return true - show, false - hide
     */
    override fun onShowSplash(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // Single use: the splash unit leaves the map before showing, and a missing entry returns
        // false.
        val baseUnit = splashAds.remove(adParameter.code) ?: return false
        baseUnit.rebind(adOptions, baseAdvertHandlerListener)
        val splashAd = (baseUnit.userData as AppOpenAd?) ?: return true
        splashAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdClicked", null, "广告点击:$adParameter")
                baseUnit.notifyDestroyed()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdDismissedFullScreenContent", null, "广告关闭:$adParameter")
                baseUnit.notifyDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdFailedToShowFullScreenContent", null, "广告展示失败:$adParameter --> ${adError.message}")
                // A failure to show goes through notifyLoadFailure.
                baseUnit.notifyLoadFailure(adError.message)
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdImpression", null, "广告展示:$adParameter")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                adxLog.e("$mTag[${baseUnit.optionsKey}]", "onAdShowedFullScreenContent", null, "广告展示:$adParameter")
                // The splash reports being shown when its full-screen content appears.
                baseUnit.notifyShown()
            }
        }
        // The callback above is attached before this call so all full-screen events are captured.
        splashAd.show(activity)
        return true
    }

    /**
     * Activity 被切换到前台时
     */
    override fun onRestart(activity: Activity) {
        // Lifecycle hooks here only delegate to the base handler; the SDK needs no per-activity
        // pause or resume calls in this adapter.
        super.onRestart(activity)
    }

    /**
     * Activity 显示到界面上时
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
    }

    /**
     * 初始化目标 Activity
     * @param activity        Activity
     */
    override fun onInitActivity(activity: Activity) {
        // Initialize the Mobile Ads SDK if it has not been already.
        if (isMobileAdsInitializeActivity().getAndSet(true)) {
            // A second flag, separate from the one inside initializeMobileAdsSdk, stops repeated
            // calls from reaching that method at all.
            return
        }
        // The first activity passed here is the one whose context is used for SDK initialization.
        initializeMobileAdsSdk(activity)
    }

    /**
     * 隐藏 Banner 广告 View
     * @param activity        Activity
     * @param parent  ViewGroup 包含了 广告View
     * @return true hide -  false show
     */
    override fun onHideBanner(activity: Activity, parent: ViewGroup): Boolean {
        // Hiding is not done here: the parent is left untouched and false is returned.
        return false
    }

    /**
     * Activity 失去焦点时
     */
    override fun onPause(activity: Activity) {
        super.onPause(activity)
    }

    /**
     * Activity 销毁时
     */
    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)
    }
}
