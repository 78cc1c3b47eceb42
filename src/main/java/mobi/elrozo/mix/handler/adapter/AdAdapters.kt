/*
 * Splits a platform handler's work into one interface per ad format, so a handler implements only
 * the formats its network has. Each format has the same load, has and show shape. Banners add
 * create and hide, native can show into a container or full screen, and rewarded interstitial
 * comes with defaults.
 */
package mobi.elrozo.mix.handler.adapter

import android.app.Activity
import android.view.ViewGroup
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter

// What a platform handler does for each ad type: load into its cache, tell whether a unit is ready,
// and show one. Each returns true when it went ahead.

interface IBannerAdapter {
    fun onCreateBanner(activity: Activity, options: AdOptions, parameter: AdParameter, container: ViewGroup): Boolean
    fun onShowBanner(activity: Activity, options: AdOptions, parameter: AdParameter, container: ViewGroup): Boolean
    fun onLoadBanner(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
    /**
     * Readiness is judged from the parameter alone, with no activity or options.
     */
    fun onHasBanner(parameter: AdParameter): Boolean
    /**
     * Hide takes only the activity and parent, with no options or parameter.
     */
    fun onHideBanner(activity: Activity, parent: ViewGroup): Boolean

    /** How a banner view is laid out in its container: full width, its own height. */
    fun getBannerViewParameter(): ViewGroup.LayoutParams =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

interface INativeAdapter {
    fun onLoadNative(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
    fun onHasNative(parameter: AdParameter): Boolean
    fun onShowNative(activity: Activity, options: AdOptions, parameter: AdParameter, container: ViewGroup): Boolean
    /**
     * Full-screen native takes no container, like the interstitial show.
     */
    fun onShowNativeInter(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
}

interface INativeBannerAdapter {
    /**
     * Native banner mirrors native but has no full-screen show.
     */
    fun onLoadNativeBanner(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
    fun onHasNativeBanner(parameter: AdParameter): Boolean
    fun onShowNativeBanner(activity: Activity, options: AdOptions, parameter: AdParameter, container: ViewGroup): Boolean
}

interface IInterstitialAdapter {
    fun onLoadInterstitial(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
    fun onHasInterstitial(parameter: AdParameter): Boolean
    fun onShowInterstitial(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
}

interface ISplashAdapter {
    fun onLoadSplash(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
    fun onHasSplash(parameter: AdParameter): Boolean
    fun onShowSplash(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
}

interface IRewardVideoAdapter {
    fun onLoadRewardVideo(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
    fun onHasRewardVideo(parameter: AdParameter): Boolean
    fun onShowRewardVideo(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean
}

/** Optional: a network without rewarded interstitials keeps these, which do nothing. */
interface IRewardInterstitialAdapter {
    /**
     * Each default reports false, so a network that keeps them never loads, never has and never
     * shows a rewarded interstitial.
     */
    fun onLoadRewardInterstitial(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean = false
    fun onHasRewardInterstitial(parameter: AdParameter): Boolean = false
    fun onShowRewardInterstitial(activity: Activity, options: AdOptions, parameter: AdParameter): Boolean = false
}
