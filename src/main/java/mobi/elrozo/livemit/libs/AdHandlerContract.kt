/*
 * Defines one ad network's handler: a readiness check, one show or load call per ad format, its
 * platform config, SDK start and lifecycle hooks. Every show and load call returns a Boolean to
 * its caller. The lifecycle hooks do nothing by default, so a handler overrides only those it
 * needs.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity
import android.view.ViewGroup
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.platform.PlatformConfig

/** What AdvertManager asks of one network's handler. */
interface AdHandlerContract {
    fun isAdReady(parameter: AdParameter): Boolean

    fun onShowAd(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean

    /**
     * The native and banner forms also take the parent ViewGroup the ad goes into.
     */
    fun onShowNative(activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup): Boolean

    fun onShowNativeBanner(activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup): Boolean

    fun onShowSplash(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean

    fun onCreateBanner(activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup): Boolean

    fun onLoadAd(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean

    /**
     * The config of the network this handler serves.
     */
    fun platformConfig(): PlatformConfig

    /** Starts the network's SDK from the first activity. */
    fun initialize(activity: Activity)

    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}

    fun onDestroy(activity: Activity) {}
}
