/*
 * Adapts one platform's BaseAdHandler to the AdvertHandler base: every ad call passes straight to
 * base, readiness comes from base.onHasAd, and platformConfig exposes base.config. Lifecycle calls
 * run AdvertHandler's step first and base's step after, in the same order for every event
 * including destroy.
 */
package mobi.elrozo.mix.handler.impl

import android.app.Activity
import android.view.ViewGroup
import mobi.elrozo.livemit.libs.AdEventListener
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.mix.handler.BaseAdHandler

/**
 * The AdvertHandler of one group: the checks stay in AdvertHandler, and the work goes to the
 * group's platform handler.
 */
class AdvertHandlerImpl(activity: Activity, private val base: BaseAdHandler) : AdvertHandler(activity) {

    /**
     * One readiness call covers every ad type; base answers from the parameter alone.
     */
    override fun isAdReady(parameter: AdParameter): Boolean = base.onHasAd(parameter)

    /**
     * Container-less shows go through onShowAd; splash has its own override, and native, native
     * banner and banner take the parent view.
     */
    override fun onShowAd(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean =
        base.onShowAd(activity, adOptions, parameter)

    override fun onShowNative(activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup): Boolean =
        base.onShowNative(activity, adOptions, parameter, parent)

    override fun onShowNativeBanner(activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup): Boolean =
        base.onShowNativeBanner(activity, adOptions, parameter, parent)

    override fun onShowSplash(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean =
        base.onShowSplash(activity, adOptions, parameter)

    override fun onCreateBanner(activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup): Boolean =
        base.onCreateBanner(activity, adOptions, parameter, parent)

    /**
     * Loading also has a single entry for all ad types.
     */
    override fun onLoadAd(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean =
        base.onLoadAd(activity, adOptions, parameter)

    override fun platformConfig(): PlatformConfig = base.config

    /**
     * super is not called, so only base handles initialization.
     */
    override fun initialize(activity: Activity) = base.onInitActivity(activity)

    override fun onCreate(activity: Activity, listener: AdEventListener) {
        // The listener stays with AdvertHandler; base receives only the activity.
        super.onCreate(activity, listener)
        base.onCreate(activity)
    }

    override fun onRestart(activity: Activity) {
        super.onRestart(activity)
        base.onRestart(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        base.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        super.onPause(activity)
        base.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        // Base is torn down after the superclass's destroy.
        super.onDestroy(activity)
        base.onDestroy(activity)
    }
}
