/*
 * Brings the ad stack to a known, empty state for each test. It repeats the app's setup on
 * Robolectric's application, then clears every parameter, platform, remote switch, rule and
 * per-type Ctrl from the AdvertConfig singleton. The returned Configs is put in refer mode with
 * the installer referrer either allowed or not, which the config tests flip to check behaviour
 * that depends on the referrer. awaitEvents lets tests read counts that AdEventManager updates on
 * coroutines.
 */
package mobi.elrozo.mix.config

import android.os.Looper
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import mobi.elrozo.livemit.libs.AdRules
import mobi.elrozo.livemit.libs.AppScope
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.mix.config.info.ctrl.Ctrl
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.usecase.ISetupInitializer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the ad model as the app does, on a clean AdvertConfig. */
object AdTestEnv {
    fun start(referAllowed: Boolean = true): Configs {
        val app = RuntimeEnvironment.getApplication()
        // The app's start ends first: its ad config (the remote-config defaults) comes on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Configs asks for the app's install source, which Robolectric knows only when told.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        ISetupInitializer().initDependencies(app)
        // No consent layer: an earlier test's consent manager would gate every ad.
        CmpManager.init(app) { null }
        AdvertConfig.initialize(app)
        AdEventManager.initialize(app)
        val config = AdvertConfig.instance
        // Clearing comes after initialize, which must have created the singleton first.
        config.clearParameters()
        config.platformConfigs.clear()
        config.remoteSwitches.clear()
        config.adRules.updateCommon(AdRules())
        listOf(config.bannerCtrl, config.interstitialCtrl, config.nativeCtrl, config.nativeBannerCtrl,
            config.splashCtrl, config.rewardInterstitialCtrl, config.rewardVideoCtrl).forEach { it.update(Ctrl()) }
        return Configs.getOrCreate(app).also { setReferAllowed(it, referAllowed) }
    }

    fun setReferAllowed(configs: Configs, allowed: Boolean) {
        configs.isReferMode = true
        // Allowing means putting the installer's own referrer in referBox; an empty set leaves no
        // referrer allowed.
        configs.referBox = if (allowed) setOf(configs.installerRefer) else emptySet()
    }

    /** Waits for the counting coroutines that AdEventManager.addEvent started. */
    fun awaitEvents() = runBlocking { AppScope.coroutineContext[Job]!!.children.toList().joinAll() }
}
