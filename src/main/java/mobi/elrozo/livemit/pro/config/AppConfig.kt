/*
 * Application entry point. It loads `AppUtil` state, configures AdMit, and then takes one of three
 * paths to initialise Analytics and AdMit, depending on offline mode and whether ads are enabled.
 * Both online paths use the same remote-config loader and differ only in how Analytics is set up.
 * `SplashActivity` is passed both to AdMit and to the foreground callbacks registered last. The
 * host interface also maps the ad group names `adMob` and `appLovin` to platform configs.
 */
package mobi.elrozo.livemit.pro.config

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import mobi.elrozo.livemit.libs.AdGroups
import mobi.elrozo.livemit.libs.AdvertHost
import mobi.elrozo.livemit.libs.Analytics
import mobi.elrozo.livemit.libs.ConsentHelper
import mobi.elrozo.livemit.libs.EventReporter
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.pro.SplashActivity
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.mix.AdMit
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.ol.OLConfigInfo
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.ForegroundCallbacks
import mobi.elrozo.toolkit.usecase.gp.GoogleRemoteConfig

class AppConfig : Application(), AdvertHost {

    override fun getMode(): Int = 0

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installed here rather than in `onCreate` so the secondary dex files are loadable before
        // any app code runs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs first so `AppUtil.configs` and the server data exist before AdMit or Analytics
        // start.
        AppUtil.setupContext(this)
        AdMit.apply {
            setChannel("Sampleco")
            // Test mode is switched on exactly when the `isInstallGoogle` flag in `Configs` is
            // true.
            setTestMode(Configs.getOrCreate(this@AppConfig).isInstallGoogle)
            setAdDays(365)
            addEnabledGroups(*AdGroups.activeGroups)
            initCmp(applicationContext) { ConsentHelper(it) }
        }
        // Offline mode starts AdMit without a config loader. Otherwise the config comes from
        // GoogleRemoteConfig, whether ads are enabled or not.
        if (AdMit.isOfflineMode()) {
            // Here the second argument is true only when ads are disabled.
            Analytics.init(this, !AdMit.isAdsEnabled)
            AdMit.initialize(this, this, SplashActivity::class.java)
        } else {
            if (AdMit.isAdsEnabled) {
                // Inside this branch ads are enabled, so the second argument is always false.
                Analytics.init(applicationContext, !AdMit.isAdsEnabled)
                AdMit.initialize(this, this, SplashActivity::class.java) { onOLConfigLoaded ->
                    GoogleRemoteConfig(applicationContext, R.xml.remote_config_release).also {
                        // The loader can be called twice: first with the current values, then with
                        // fresh ones. Neither comes from AdMit's cache, so both pass false.
                        it.fetch({ _ ->
                            onOLConfigLoaded(it.getValue("admit_config", OLConfigInfo::class.java) as OLConfigInfo, false)
                        }, { success, activated ->
                            // Report again only once fresh values have been fetched and activated
                            if (success && activated) {
                                onOLConfigLoaded(it.getValue("admit_config", OLConfigInfo::class.java) as OLConfigInfo, false)
                            }
                        })
                    }
                }
            } else {
                Analytics.apply {
                    // Without ads enabled, the Analytics flag comes from `!isDebug` instead, and
                    // an `EventReporter` is passed. The user property records GOOGLE or UNGOOGLE
                    // from the same install flag used for test mode.
                    init(this@AppConfig, !Configs.getOrCreate(this@AppConfig).isDebug, EventReporter())
                    setUserProperty(
                        "Sampleco_Google",
                        if (Configs.getOrCreate(this@AppConfig).isInstallGoogle) "GOOGLE" else "UNGOOGLE"
                    )
                }
                // Same loader as in the ads-enabled branch: the current `admit_config` value
                // first, then again after a successful fetch and activation.
                AdMit.initialize(this, this, SplashActivity::class.java) { onOLConfigLoaded ->
                    GoogleRemoteConfig(applicationContext, R.xml.remote_config_release).also {
                        it.fetch({ _ ->
                            onOLConfigLoaded(it.getValue("admit_config", OLConfigInfo::class.java) as OLConfigInfo, false)
                        }, { success, activated ->
                            // Report again only once fresh values have been fetched and activated
                            if (success && activated) {
                                onOLConfigLoaded(it.getValue("admit_config", OLConfigInfo::class.java) as OLConfigInfo, false)
                            }
                        })
                    }
                }
            }
        }
        // Registered after every branch above has called `AdMit.initialize`.
        ForegroundCallbacks.instance.register(this, SplashActivity::class.java)
    }

    override fun getPlatformConfig(group: String): PlatformConfig? {
        // Any other group name returns null.
        return when (group) {
            "adMob" -> AdvertConfig.admobOfflineConfig
            "appLovin" -> AdvertConfig.appLovinConfig
            else -> null
        }
    }

    override fun onReady() {}
}
