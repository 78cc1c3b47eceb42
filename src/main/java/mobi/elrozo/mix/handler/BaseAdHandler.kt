/*
 * Base for per-platform ad handlers, keyed by the group names "adMob", "ironSource" and
 * "appLovin". Companion state is shared by every handler: the configured handler class is loaded
 * by reflection, its static init is invoked, and per-group flags track creation and SDK
 * initialization. Init results arrive through onInitListener, which fires and removes the group's
 * registered success listener, then forwards the result to the app-wide AdInitListener. Instance
 * methods route an AdParameter by its type string to the matching adapter interface method.
 */
package mobi.elrozo.mix.handler

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.ViewGroup
import androidx.annotation.Keep
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.livemit.libs.AdInitListener
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.AdUnitListener
import mobi.elrozo.mix.handler.adapter.IInterstitialAdapter
import mobi.elrozo.mix.handler.adapter.INativeAdapter
import mobi.elrozo.mix.handler.adapter.INativeBannerAdapter
import mobi.elrozo.mix.handler.adapter.IRewardInterstitialAdapter
import mobi.elrozo.mix.handler.adapter.IRewardVideoAdapter
import mobi.elrozo.mix.handler.adapter.ISplashAdapter
import mobi.elrozo.livemit.libs.InitSuccessNotifier
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.mix.handler.adapter.IBannerAdapter

/**
 * Implements every adapter interface so one handler can serve any ad type; subclasses supply
 * config, whose group selects the keys used for all shared companion state.
 */
abstract class BaseAdHandler : IBannerAdapter, INativeAdapter, IInterstitialAdapter, ISplashAdapter, INativeBannerAdapter, IRewardVideoAdapter,IRewardInterstitialAdapter {
    companion object {
        @JvmStatic
        val adConfig: AdvertConfig
            get() = AdvertConfig.instance

        /**
         * Single app-wide receiver of init results; while it is null, results passed to
         * onInitListener reach only the success listeners.
         */
        private var adInitListener: AdInitListener? = null

        @JvmStatic
        val onInitListener: InitListener

        @JvmStatic
        fun setAdInitListener(listener: AdInitListener?) {
            adInitListener = listener
        }

        /**
         * Clears pending success listeners and the init receiver, but leaves the created and
         * initialize flags as they are.
         */
        @JvmStatic
        fun destroy() {
            onInitSuccessListenerMap.clear()
            setAdInitListener(null)
        }

        // Instantiates the platform handler class configured for the given group
        @JvmStatic
        fun createHandler(group: String): BaseAdHandler? {
            // Unknown groups yield null, but a configured class name that cannot be found makes
            // Class.forName throw rather than return null.
            val handlerClass = when (group) {
                "adMob" -> Class.forName(adConfig.admobConfig.handlerClassName)
                "ironSource" -> Class.forName(adConfig.ironSourceConfig.handlerClassName)
                "appLovin" -> Class.forName(adConfig.maxConfig.handlerClassName)
                else -> null
            }
            if (handlerClass != null) {
                // Requires a public no-argument constructor, and the cast throws if the loaded
                // class does not extend BaseAdHandler.
                return handlerClass.getConstructor().newInstance() as BaseAdHandler
            }
            return null
        }

        // Calls the static init(Application) of the platform handler class configured for the group
        @JvmStatic
        fun initialize(group: String, application: Context) {
            when (group) {
                "adMob" -> adConfig.admobConfig.handlerClassName
                "ironSource" -> adConfig.ironSourceConfig.handlerClassName
                "appLovin" -> adConfig.maxConfig.handlerClassName
                else -> null
            }?.let {
                // The target class must declare init taking exactly Application; invoking with a
                // null receiver works only for a static method, and the passed Context must be an
                // Application instance or invoke throws.
                val method = Class.forName(it).getMethod("init", Application::class.java)
                method.invoke(null, application)
            }
        }

        @JvmStatic
        fun isCreated(group: String): AtomicBoolean {
            // Returns the shared flag object, not a snapshot of its value, so callers can test and
            // set it atomically; an unknown group gets a new false flag stored on first call.
            return isCreatedMap.getOrPut(group) { AtomicBoolean(false) }
        }

        // region log
        private val initLock = UUID.randomUUID().toString()
        private val adBaseLog = AdLogger.of(200)
        // endregion

        private val isMobileAdsInitializeActivityMap: MutableMap<String, AtomicBoolean> =
            mutableMapOf(
                "adMob" to AtomicBoolean(false),
                "appLovin" to AtomicBoolean(false),
                "ironSource" to AtomicBoolean(false),
            )

        /**
         * Seeded with the three known groups; any other group is added lazily through getOrPut in
         * the instance accessors.
         */
        private val isMobileAdsInitializeCalledMap: MutableMap<String, AtomicBoolean> =
            mutableMapOf(
                "adMob" to AtomicBoolean(false),
                "appLovin" to AtomicBoolean(false),
                "ironSource" to AtomicBoolean(false)
            )

        private val isCreatedMap: MutableMap<String, AtomicBoolean> =
            mutableMapOf(
                "adMob" to AtomicBoolean(false),
                "appLovin" to AtomicBoolean(false),
                "ironSource" to AtomicBoolean(false)
            )

        /**
         * Holds at most one pending success listener per group; registering again for the same
         * group replaces the earlier one.
         */
        private var onInitSuccessListenerMap: MutableMap<String, InitSuccessListener> =
            mutableMapOf()

        /**
         * Runs once when the companion is initialized; the listener reads onInitSuccessListenerMap
         * at call time, so registrations made later are still seen.
         */
        init {
            onInitListener = object : InitListener {
                override fun onInit(group: String, success: Boolean, msg: String) {
                    if (success) {
                        // remove makes the listener fire only once; on failure it stays
                        // registered, so a later successful init for that group can still reach
                        // it.
                        InitSuccessNotifier.notifyInitSuccess(onInitSuccessListenerMap.remove(group))
                        getAdInitListener()?.onInitComplete(group, true, msg)
                    } else {
                        getAdInitListener()?.onInitComplete(group, false, msg)
                    }
                }
            }
        }

        @JvmStatic
        fun getInitLock(): String {
            return initLock
        }

        @JvmStatic
        fun getAdInitListener(): AdInitListener? {
            return adInitListener
        }
    }

    abstract val config: PlatformConfig

    abstract fun getAdmitVersion(): String

    abstract fun getSdkVersion(): String

    interface InitSuccessListener {
        fun onInitSuccess()
    }


    /**
     * Keyed by config.group, so every handler instance of the same group shares this flag.
     */
    fun isMobileAdsInitializeActivity(): AtomicBoolean {
        return isMobileAdsInitializeActivityMap.getOrPut(config.group) { AtomicBoolean(false) }
    }

    fun isMobileAdsInitializeCalled(): AtomicBoolean {
        return isMobileAdsInitializeCalledMap.getOrPut(config.group) { AtomicBoolean(false) }
    }

    fun registerInitSuccessListener(listener: InitSuccessListener) {
        onInitSuccessListenerMap[config.group] = listener
    }


    /**
     * Removes whichever listener is pending for this group, even one registered by another handler
     * of the same group.
     */
    fun unRegisterInitSuccessListener() {
        onInitSuccessListenerMap.remove(config.group)
    }

    abstract fun onInitActivity(activity: Activity)

    fun onHasAd(parameter: AdParameter): Boolean {
        // Unrecognised type strings report that no ad is available.
        return when (parameter.type) {
            "REWARDED" -> onHasRewardVideo(parameter)
            "REWARDED_INTERSTITIAL" -> onHasRewardInterstitial(parameter)
            "INTERSTITIAL" -> onHasInterstitial(parameter)
            "APP_OPEN_AD" -> onHasSplash(parameter)
            "BANNER" -> onHasBanner(parameter)
            "NATIVE" -> onHasNative(parameter)
            "NATIVE_BANNER" -> onHasNativeBanner(parameter)
            else -> false
        }
    }

    /**
     * Override if you want, if not, will use [IRewardInterstitialAdapter.onHasRewardInterstitial]
     */
    override fun onHasRewardInterstitial(parameter: AdParameter): Boolean {
        // The qualified super call runs the default body declared in IRewardInterstitialAdapter.
        return super<IRewardInterstitialAdapter>.onHasRewardInterstitial(parameter)
    }

    /**
     * Same type dispatch as onHasAd; unknown types load nothing and return false.
     */
    fun onLoadAd(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean {
        return when (parameter.type) {
            "REWARDED" -> onLoadRewardVideo(activity, adOptions, parameter)
            "REWARDED_INTERSTITIAL" -> onLoadRewardInterstitial(activity, adOptions, parameter)
            "INTERSTITIAL" -> onLoadInterstitial(activity, adOptions, parameter)
            "APP_OPEN_AD" -> onLoadSplash(activity, adOptions, parameter)
            "BANNER" -> onLoadBanner(activity, adOptions, parameter)
            "NATIVE" -> onLoadNative(activity, adOptions, parameter)
            "NATIVE_BANNER" -> onLoadNativeBanner(activity, adOptions, parameter)
            else -> false
        }
    }

    /**
     * Override if you want, if not, will use [IRewardInterstitialAdapter.onLoadRewardInterstitial]
     */
    override fun onLoadRewardInterstitial(
        activity: Activity,
        options: AdOptions,
        parameter: AdParameter
    ): Boolean {
        return super<IRewardInterstitialAdapter>.onLoadRewardInterstitial(activity, options, parameter)
    }

    /**
     * Only rewarded, rewarded interstitial, interstitial and native types can be shown here;
     * NATIVE goes through onShowNativeInter, while banner, splash and native banner types return
     * false.
     */
    fun onShowAd(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean {
        return when (parameter.type) {
            "REWARDED" -> onShowRewardVideo(activity, adOptions, parameter)
            "REWARDED_INTERSTITIAL" -> onShowRewardInterstitial(activity, adOptions, parameter)
            "INTERSTITIAL" -> onShowInterstitial(activity, adOptions, parameter)
            "NATIVE" -> onShowNativeInter(activity,adOptions, parameter)
            else -> false
        }
    }

    /**
     * Override if you want, if not, will use [IRewardInterstitialAdapter.onShowRewardInterstitial]
     */
    override fun onShowRewardInterstitial(
        activity: Activity,
        options: AdOptions,
        parameter: AdParameter
    ): Boolean {
        return super<IRewardInterstitialAdapter>.onShowRewardInterstitial(activity, options, parameter)
    }

    interface InitListener {
        fun onInit(group: String, success: Boolean, msg: String)
    }

    /**
     * Reading this before registerBaseAdvertHandlerListener is called throws
     * UninitializedPropertyAccessException; the setter is private, so only the open register
     * method assigns it.
     */
    lateinit var baseAdvertHandlerListener: AdUnitListener
        private set

    open fun registerBaseAdvertHandlerListener(listener: AdUnitListener) {
        baseAdvertHandlerListener = listener
    }

    @Keep
    open fun onCreate(activity: Activity) {
    }

    @Keep
    open fun onPause(activity: Activity) {
    }

    @Keep
    open fun onResume(activity: Activity) {
    }

    @Keep
    open fun onRestart(activity: Activity) {
    }

    @Keep
    open fun onDestroy(activity: Activity) {
    }

    @Keep
    override fun getBannerViewParameter(): ViewGroup.LayoutParams {
        // Uses the IBannerAdapter default layout params unless a subclass overrides this.
        return super<IBannerAdapter>.getBannerViewParameter()
    }
}
