package mobi.elrozo.mix

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.livemit.libs.AdActivityHost
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.AdvertHost
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.Analytics
import mobi.elrozo.livemit.libs.NetworkUtil
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.ol.OLConfigInfo
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.mix.handler.impl.AdvertHandler
import mobi.elrozo.mix.manager.ConfigManager
import mobi.elrozo.toolkit.config.Configs

/**
 * Main object that centralizes the initialization, global configurations and
 * consent handling of the ad library.
 *
 * ### Configuration Lifecycle
 *
 * 1. **Entry Point ([initialize])**: Runs only once. In offline mode the local
 *    platform configuration is applied through [initConfig]; otherwise a loader
 *    is handed to the caller, which applies the online configuration through
 *    [initWithOLConfig].
 * 2. **Online configuration ([initOLConfig])**: Copies the global values
 *    (minimum version, ad days, switch, controls) and builds one
 *    [PlatformConfig] per enabled ad platform.
 * 3. **Post initialization ([postInit])**: May switch ads off when the app
 *    version is too low or the ad days are exceeded, and notifies the
 *    registered [AdmitInstance]s once.
 *
 * **Usage:**
 * ```kotlin
 * class MyApp : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         AdMit.initialize(this, MyAdxApplication, SplashActivity::class.java)
 *     }
 * }
 * ```
 *
 * @see AdmitInstance
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
object AdMit {

    private val initialized = AtomicBoolean(false)
    /**
     * Set on the first postInit not fed by a cached config. It is never reset, so instances are
     * notified at most once per process.
     */
    private val postInitDone = AtomicBoolean(false)
    private var offlineMode = false
    private val debugLog = AdLogger.of(1)
    private val adLog = AdLogger.of(4)
    private val enabledGroups: MutableSet<String> = mutableSetOf()

    /**
     * Application implementation that supplies the local platform configurations.
     */
    @JvmStatic
    lateinit var mAdxApplication: AdvertHost

    /**
     * AdvertConfig instance
     */
    @JvmStatic
    val adConfig: AdvertConfig by lazy {
        AdvertConfig.instance
    }

    private val configManager: ConfigManager by lazy {
        ConfigManager(AdvertConfig.instance)
    }

    /**
     * Splash activity class.
     */
    @JvmStatic
    lateinit var mSplashClass: Class<*>
        /**
         * Only initialize assigns this.
         */
        private set

    /**
     * Whether [initialize] has been called.
     */
    @JvmStatic
    fun isInitialized(): Boolean = initialized.get()

    /**
     * Whether the registered instances have been notified by [postInit].
     */
    @JvmStatic
    fun isPostInitDone(): Boolean = postInitDone.get()

    /**
     * Whether the SDK uses the local configuration only.
     */
    @JvmStatic
    fun isOfflineMode(): Boolean = offlineMode

    /**
     * Whether Consent Management Platform is ready.
     */
    @JvmStatic
    val isCmpReady: Boolean
        get() = CmpManager.isReady()

    /**
     * Initialize the AdMit SDK with your custom AdMit implementation and splash
     * class.
     *
     * This method should be called in your Application's onCreate method. It uses an
     * atomic flag [initialized] to ensure configurations load only once.
     *
     * @param context Application context
     * @param admitApplication Your application implementation supplying the
     *        platform configurations
     * @param splashClass Your splash activity class
     * @param registerOnOLConfigLoaded Receives the loader that applies an online
     *        configuration. Defaults to an empty closure.
     */
    @JvmStatic
    fun initialize(context: Application,
                   admitApplication: AdvertHost,
                   splashClass: Class<*>,
                   registerOnOLConfigLoaded: ((loader: (OLConfigInfo, Boolean) -> Unit) -> Unit) = {}) {
        // Ensure initialization happens only once
        if (initialized.getAndSet(true)) {
            return
        }

        val applicationContext = context.applicationContext
        AdvertConfig.initialize(applicationContext)

        mSplashClass = splashClass
        mAdxApplication = admitApplication

        CmpManager.getInstance()?.start()

        AdEventManager.initialize(context.applicationContext)

        debugLog.log("Admit", "initialize", null,
            "初始化配置 ,isOfflineMode：${offlineMode}, isNetworkConnected:${NetworkUtil.isConnected(context)}")
        if (offlineMode) {
            initConfig(context)
        } else {
            // The caller may invoke this loader more than once, e.g. first with a cached config
            // and then with a fresh one. Each call rebuilds the platform configs.
            val loaderHandler: (OLConfigInfo, Boolean) -> Unit = { olConfig, isFromCache ->
                initWithOLConfig(context, olConfig, isFromCache)
            }
            registerOnOLConfigLoaded(loaderHandler)
        }
    }

    /**
     * Initialize with online configuration.
     *
     * @param application Application instance
     * @param olConfig Online configuration info
     * @param isFromCache Whether configuration was loaded from local cache
     */
    @JvmStatic
    fun initWithOLConfig(application: Application, olConfig: OLConfigInfo, isFromCache: Boolean) {
        initOLConfig(application, olConfig, isFromCache)
    }

    /**
     * Disable all ads by turning the global ad switch off.
     */
    @JvmStatic
    fun disableAds() {
        AdvertConfig.switchEnabled = false
    }

    /**
     * Creates an [AdmitInstance] for [imp] and registers it under its tag.
     */
    @JvmStatic
    fun createInstance(imp: AdActivityHost): AdmitInstance {
        val instance = AdmitInstance(imp)
        // The registry is keyed by tag, so a second instance with the same tag replaces the first.
        AdmitInstance.instances[instance.tag] = instance
        return instance
    }

    /**
     * Configuration mode of ordinary project
     */
    @JvmStatic
    fun initConfig(application: Application) {
        adLog.log("Admit", "initConfig", null, "初始化配置，本地平台配置AdConfig")

        // Only groups added through addEnabledGroups are looked up. An empty set skips straight to
        // postInit with no platforms.
        if (enabledGroups.isNotEmpty()) {
            for (group in enabledGroups) {
                val platformConfig: PlatformConfig? = mAdxApplication.getPlatformConfig(group)

                // A platform is kept only when its dependency is available and it has at least one
                // ad.
                if (platformConfig != null && DisplayUtils.isAvailable(application, platformConfig.getDependency())
                    && platformConfig.getAdCount() > 0
                ) {
                    adLog.log("Admit", "initConfig", null, "初始化配置，平台[$group]加入")
                    adConfig.addPlatformConfig(group, platformConfig)
                    AdvertHandler.helper.initBaseHandler(application, group)
                }
            }
            // Sorting runs once, after every platform is added.
            adConfig.sortAds()
        } else {
            adLog.warn("Admit", "initConfig", null, "空的AdConfig,请为广告平台配置AdConfig")
        }
        postInit(application, false)
    }

    /**
     * Configuration mode of OLConfig
     */
    @JvmStatic
    fun initOLConfig(application: Application, olConfig: OLConfigInfo, isFromCache: Boolean) {
        adLog.log("Admit", "initOLConfig", null, "初始化配置，在线平台配置AdConfig")

        AdvertConfig.minVersion = olConfig.minVersion
        AdvertConfig.setEventReportEnabled(olConfig.isAnalytics)
        AdvertConfig.adDays = olConfig.adDays
        AdvertConfig.switchEnabled = olConfig.isSwitch

        adConfig.remoteSwitches.putAll(olConfig.parameters)

        val spConfig: Configs = Configs.getOrCreate(application)
        spConfig.upgradeVersion = olConfig.upgradeVersion
        spConfig.isReferMode = olConfig.referrersSwitch
        spConfig.referBox = olConfig.referrerKeys
        spConfig.ratios = olConfig.connectCtrlRate

        // isReferAllowed() is read only after the refer mode and keys above are stored, so theme
        // and back control depend on this config's refer settings.
        if (spConfig.isReferAllowed) {
            spConfig.setTheme(olConfig.themeMode, olConfig.themeColor)
            spConfig.backCtrl = olConfig.backCtrl
        }

        adConfig.adRules.updateCommon(olConfig.commonCtrl)

        adConfig.bannerCtrl.update(olConfig.bannerCtrl)
        adConfig.nativeCtrl.update(olConfig.nativeCtrl)
        adConfig.nativeBannerCtrl.update(olConfig.nativeBannerCtrl)
        adConfig.interstitialCtrl.update(olConfig.interstitialCtrl)
        adConfig.splashCtrl.update(olConfig.splashCtrl)
        adConfig.rewardInterstitialCtrl.update(olConfig.rewardInterstitialCtrl)
        adConfig.rewardVideoCtrl.update(olConfig.rewardVideoCtrl)

        // Runs before any platform is added, so the parameters counted in the log below come only
        // from platforms added by this load.
        adConfig.clearParameters()

        if (olConfig.ads.isNotEmpty()) {
            val adsList = olConfig.ads

            // Sorts the caller's list in place by ascending weight; the stable sort keeps equal
            // weights in their received order. The loop below walks this same sorted list.
            if (adsList.size > 1) {
                adsList.sortWith(compareBy { it.weight })
            }

            for (platform in olConfig.ads) {
                val config: PlatformConfig? = createPlatformConfig(application, platform, isFromCache)

                // config.isEnabled() is false when the platform's switch is off.
                if (config != null && config.isEnabled && DisplayUtils.isAvailable(application, config.getDependency()) && config.getAdCount() > 0) {
                    adConfig.addPlatformConfig(config.group, config)
                    DebugLog.log("远程配置的日志打印${platform.group}, adConfig.parameters:${adConfig.parameters.size} ,createPlatformConfig.parameters:${config.getAdCount()}")
                    AdvertHandler.helper.initBaseHandler(application, config.group)
                }
            }
            adConfig.sortAds()
        } else {
            Analytics.logEvent("admit_no_ad_platform", Bundle())
            adLog.warn("Admit", "initOLConfig", null, "空的AdConfig,请为广告平台配置AdConfig")
        }
        postInit(application, isFromCache)
    }

    @JvmStatic
    fun postInit(application: Application, isFromCache: Boolean = false) {
        adLog.log("Admit", "Admit.postInit", null, "初始化配置，广告SDK初始化中")

        // These callbacks run before the version and day checks, so they see the switch as the
        // online or local config set it, before any disableAds() below.
        AdvertConfig.instance.onConfigChanged()

        mAdxApplication.onReady()

        // A minVersion of 0 turns this check off, and debug mode skips it. Example: minVersion 120
        // and versionCode 110 switch ads off.
        if (AdvertConfig.switchEnabled && !AdvertConfig.debugMode && AdvertConfig.minVersion > 0 &&
            DisplayUtils.versionCode(application) < AdvertConfig.minVersion) {
            adLog.d("\n\n=========== 版本太低 关闭广告 =========== \n\n")
            disableAds()
        }

        // An adDays of 0 means no day limit. Debug mode skips this check too.
        if (AdvertConfig.switchEnabled && AdvertConfig.adDays > 0 && !AdvertConfig.debugMode &&
            !Configs.getOrCreate(application).isInstallDaysBelow(AdvertConfig.adDays)) {
            adLog.d("\n\n=========== 超过广告展示天数设置 关闭广告 =========== \n\n")
            disableAds()
        }

        // Cached loads never touch the flag because of short-circuiting, so a cached load followed
        // by a fresh one still notifies the instances exactly once, on the fresh load. Every load
        // still reapplies the config and the switch checks above.
        if (isFromCache || !postInitDone.compareAndSet(false, true)) {
            adLog.d("=========== 重复初始化，忽略界面通知 ===========")
        } else {
            // Only instances registered before the first notifying postInit get adxOnStart() here.
            // Instances created later are not reached by this loop.
            for (instance in AdmitInstance.instances.values) {
                instance.adxOnStart()
            }
        }
        debugLog.log("Admit", "postInit", null, "初始化配置完成~~[结束]")
    }

    /**
     * Initialize Consent Management Platform.
     *
     * @param context Your Activity Context.
     * @param cmpManagerSupplier Supplies the consent manager.
     */
    @JvmStatic
    fun initCmp(context: Context, cmpManagerSupplier: (Context) -> Any?) {
        CmpManager.init(context, cmpManagerSupplier)
    }

    /**
     * Whether user has given consent.
     */
    @JvmStatic
    val hasCmpConsent: Boolean
        get() = CmpManager.getInstance()?.hasConsent() ?: false

    /**
     * Show consent form.
     *
     * @param activity Your Activity.
     */
    @JvmStatic
    fun showConsentForm(activity: AppCompatActivity) {
        CmpManager.getInstance()?.showConsentForm(activity)
    }

    /**
     * Passes [enabled] to [AdvertConfig.adsEnabled].
     */
    @JvmStatic
    fun setTestMode(enabled: Boolean) {
        AdvertConfig.adsEnabled = enabled
    }

    /**
     * Returns [AdvertConfig.debugMode].
     */
    @JvmStatic
    val isAdsEnabled: Boolean
        get() = AdvertConfig.debugMode

    /**
     * Add platform groups that can be initialized; only supported groups are kept.
     */
    fun addEnabledGroups(vararg groups: String) {
        // Groups missing from AdInfo.supportedGroups() are dropped, and duplicates collapse
        // because the target is a set.
        enabledGroups.addAll(groups.intersect(AdInfo.supportedGroups()))
    }

    /**
     * Set channel name.
     */
    @JvmStatic
    fun setChannel(channel: String) {
        AdvertConfig.tag = channel
    }

    /**
     * Set the number of ad days.
     */
    @JvmStatic
    fun setAdDays(adDays: Int) {
        AdvertConfig.adDays = adDays
    }

    /**
     * Create a platform configuration based on OLConfigInfo.AdPlatform
     *
     * @param application application instance
     * @param platform platform advertising configuration
     * @param isFromCache whether the configuration was loaded from local cache
     * @return PlatformConfig instance, or null when the group is not enabled or unknown
     */
    fun createPlatformConfig(application: Application, platform: OLConfigInfo.AdPlatform, isFromCache: Boolean): PlatformConfig? {
        // With no groups added through addEnabledGroups, every online platform is rejected here,
        // so groups must be added before the loader runs.
        if (enabledGroups.isEmpty() || !enabledGroups.contains(platform.group)) {
            return null
        }

        var platformConfig: PlatformConfig? = null
        when (platform.group) {
            "adMob" -> {
                platformConfig = AdvertConfig.createAdmobConfig()
            }
            "appLovin" -> {
                platformConfig = AdvertConfig.createMaxConfig()
            }
            "ironSource" -> {
                platformConfig = AdvertConfig.createIronSourceConfig(platform.appKey)
            }
        }

        // Groups other than adMob, appLovin and ironSource get no config.
        if (platformConfig == null) {
            return null
        }

        platformConfig.setEnabled(platform.isSwitch)
        platformConfig.bannerCtrl.update(platform.bannerCtrl)
        platformConfig.nativeCtrl.update(platform.nativeCtrl)
        platformConfig.nativeBannerCtrl.update(platform.nativeBannerCtrl)
        platformConfig.interstitialCtrl.update(platform.interstitialCtrl)
        platformConfig.splashCtrl.update(platform.splashCtrl)
        platformConfig.rewardInterstitialCtrl.update(platform.rewardInterstitialCtrl)
        platformConfig.rewardVideoCtrl.update(platform.rewardVideoCtrl)
        // Clears ads only after the controls are copied. When the switch is off no placement is
        // added, so getAdCount() is zero and initOLConfig drops the config.
        platformConfig.clearAds()

        if (platform.isSwitch) {
            val units: MutableList<OLConfigInfo.Placement> = platform.units

            // Keep only the placements whose tier is enabled for the current refer state
            val placements = mutableListOf<OLConfigInfo.Placement>()
            for (i in units.indices) {
                val placement: OLConfigInfo.Placement = units[i]
                // Picks the refer-on or refer-off tier set. A placement whose tier is in neither
                // chosen set is dropped, e.g. tier 3 with refer allowed and getTierReferOn() of
                // {1, 2}.
                if (Configs.getOrCreate(application).isReferAllowed) {
                    if (adConfig.adRules.getTierReferOn().contains(placement.tier)) {
                        placements.add(placement)
                    }
                } else {
                    if (adConfig.adRules.getTierReferOff().contains(placement.tier)) {
                        placements.add(placement)
                    }
                }
            }

            for (j in placements.indices) {
                val placement: OLConfigInfo.Placement = placements[j]
                val iterator: Iterator<Map.Entry<String, String>> = placement.parameter.entries.iterator()
                val pairs: MutableList<Pair<String, String>> = mutableListOf()
                while (iterator.hasNext()) {
                    val entry: Map.Entry<String, String> = iterator.next()
                    pairs.add(Pair(entry.key, entry.value))
                }
                val pairArray: Array<Pair<String, String>> = pairs.toTypedArray()
                val adParameter = AdParameter(placement.code, placement.type, placement.tags)
                adParameter.setWeight(placement.weight)
                adParameter.tier = placement.tier
                adParameter.maxLoadCounter = placement.maxLoadCounter
                adParameter.addParameters(*pairArray)
                platformConfig.addAd(adParameter)
            }
        }
        platformConfig.sortAds()
        // The platform's weight becomes the config's priority. The same weight orders olConfig.ads
        // in initOLConfig.
        platformConfig.withPriority(platform.weight)
        return platformConfig
    }
}
