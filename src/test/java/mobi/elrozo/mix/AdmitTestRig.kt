/*
 * Recreates, inside one Robolectric process, the start-up AdMit would get in a fresh app process.
 * start first resets: it reattaches the process lifecycle to the current application and drains
 * the main looper. It then drops the cached Configs, marks the install as ad-referred, and empties
 * the flags, sets and maps the ad library keeps in static fields. Only then does it apply
 * AppConfig's settings and initialize AdMit with the given host and registrar. TestHost counts
 * onReady calls and serves local platform configs; config builds the online JSON handed to the
 * loader.
 */
package mobi.elrozo.mix

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.livemit.libs.AdShowingState
import mobi.elrozo.livemit.libs.AdvertHost
import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.ol.OLConfigInfo
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.mix.gp.GoogleHandler
import mobi.elrozo.mix.handler.impl.AdvertHandler
import mobi.elrozo.mix.manager.AdvertManager
import mobi.elrozo.mix.max.AppLovinHandler
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.ForegroundCallbacks
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app side of the ad library in tests: local platform configs and a level. */
class TestHost : AdvertHost {
    /**
     * Keyed by group name; a group with no entry gives null.
     */
    val platforms = mutableMapOf<String, PlatformConfig>()
    /**
     * Incremented on every onReady, so tests can check how many loads reached the host.
     */
    var readyCalls = 0
    /**
     * Returned as the mode; tests set it directly.
     */
    var level = 0
    override fun getPlatformConfig(group: String): PlatformConfig? = platforms[group]
    override fun onReady() {
        readyCalls++
    }
    override fun getMode(): Int = level
}

/** Starts AdMit as AppConfig does, on state cleared from earlier tests of the same process. */
object AdmitTestRig {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** An online config of both platforms: AdMob in tier 1, AppLovin MAX in tier 2. */
    fun config(extra: String = "", cooldownSeconds: Int = 0): OLConfigInfo = Gson().fromJson(
        """
        {$extra
         "commonCtrl": {"tierReferOn": [1, 2], "tierReferOff": [1, 2], "reshowDotAble": true},
         "interstitialCtrl": {"isSwitch": true, "maxFill": 3, "reshowCoolSeconds": $cooldownSeconds},
         "splashCtrl": {"isSwitch": true}, "nativeCtrl": {"isSwitch": true, "autoLoad": true},
         "bannerCtrl": {"isSwitch": true},
         "ads": [{"group": "adMob", "weight": 2,
                  "interstitialCtrl": {"isSwitch": true, "maxFill": 3}, "splashCtrl": {"isSwitch": true},
                  "nativeCtrl": {"isSwitch": true}, "bannerCtrl": {"isSwitch": true},
                  "units": [{"code": "gp-inter", "type": "INTERSTITIAL", "tier": 1},
                            {"code": "gp-open", "type": "APP_OPEN_AD", "tier": 1},
                            {"code": "gp-native", "type": "NATIVE", "tier": 1},
                            {"code": "gp-banner", "type": "BANNER", "tier": 1}]},
                 {"group": "appLovin", "weight": 1, "interstitialCtrl": {"isSwitch": true},
                  "units": [{"code": "max-inter", "type": "INTERSTITIAL", "tier": 2}]}]}
        """.trimIndent(), OLConfigInfo::class.java
    )

    /** AdMit's settings and initialize as AppConfig calls them; the loader is handed to [registrar]. */
    fun start(
        host: AdvertHost = TestHost(),
        registrar: ((OLConfigInfo, Boolean) -> Unit) -> Unit = { it(config(), false) },
    ): AdvertHost {
        // The reset comes first, so the settings below apply to cleared state.
        reset()
        AdMit.apply {
            setChannel("Sampleco")
            setTestMode(false)
            setAdDays(365)
            addEnabledGroups("adMob", "appLovin")
        }
        // The default registrar calls the loader at once with config() and false; a test that
        // passes its own registrar can keep the loader for later.
        AdMit.initialize(app, host, SplashStub::class.java, registrar)
        ForegroundCallbacks.instance.register(app, SplashStub::class.java)
        return host
    }

    /**
     * androidx.startup runs ProcessLifecycleInitializer once per process, so a later test's
     * application is attached to ProcessLifecycleOwner here, with no activity started yet.
     */
    fun attachProcessLifecycle() {
        // The application's private callback list shows whether ProcessLifecycleOwner is already
        // listening to this application.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        val owner = ProcessLifecycleOwner.get()
        // Any callback whose class name starts with ProcessLifecycleOwner's counts as attached, so
        // the init call runs at most once for each application.
        if (callbacks.none { it?.javaClass?.name?.startsWith(ProcessLifecycleOwner::class.java.name) == true }) {
            // The static one-argument method whose name starts with init is found by reflection
            // and called with this application.
            ProcessLifecycleOwner::class.java.declaredMethods
                .first { it.name.startsWith("init") && it.parameterCount == 1 && Modifier.isStatic(it.modifiers) }
                .apply { isAccessible = true }.invoke(null, app)
        }
        // With both counters at 0 and both sent flags true, the owner is as it is before any
        // activity starts, so the next started activity moves it forward again.
        listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The ad library reads the wall clock, which the looper does not move: its recorded event times are moved back instead. */
    fun passTime(seconds: Long) {
        @Suppress("UNCHECKED_CAST")
        val times = AdEventManager::class.java.getDeclaredField("lastTimes").apply { isAccessible = true }
            .get(null) as MutableMap<String, Long>
        times.replaceAll { _, time -> time - seconds * 1000 }
    }

    private fun reset() {
        // The process lifecycle is reattached before anything else, so the looper work and the new
        // store below run against the current application.
        attachProcessLifecycle()
        // The settings store of an earlier test's application would answer otherwise. That app's
        // remote-config report may still wait on the main looper and make its store again: it runs first.
        idle()
        // Clearing the cached instance lets the next access build a store for the current
        // application.
        setStatic(Configs::class.java, "instance", null)
        val configs = AdTestEnv.start()
        // The install came from an ad referrer, so the remote switches apply.
        app.getSharedPreferences("${app.packageName}.vawoo", Context.MODE_PRIVATE).edit()
            .putString("APP_INSTALLER_REFER", "admit").commit()
        configs.referBox = setOf("admit")
        AdvertConfig.apply {
            switchEnabled = true
            enabled = true
            debugMode = false
            minVersion = 0
        }
        // The same AtomicBoolean objects are reset in place to false.
        listOf("initialized", "postInitDone").forEach {
            (staticField(AdMit::class.java, it) as AtomicBoolean).set(false)
        }
        (staticField(AdMit::class.java, "enabledGroups") as MutableSet<*>).clear()
        AdmitInstance.instances.clear()
        // Lets AdvertManager run its initialization again for this test.
        setStatic(AdvertManager::class.java, "initialized", false)
        listOf(AdvertHandler::class.java, GoogleHandler::class.java, AppLovinHandler::class.java, AdEventManager::class.java)
            .forEach(::clearStaticMaps)
        (AdShowingState::class.java.getDeclaredField("stack").apply { isAccessible = true }.get(AdShowingState) as MutableList<*>).clear()
    }

    private fun staticField(cls: Class<*>, name: String): Any? =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun setStatic(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    /** Empties the unit caches and registries the handlers keep for the whole process. */
    private fun clearStaticMaps(cls: Class<*>) {
        // Only static fields whose type is a map are emptied; other static state of these classes
        // is left as it is.
        cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && MutableMap::class.java.isAssignableFrom(it.type) }
            .forEach { (it.apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }
    }
}

/** Stands for the app's splash screen. */
class SplashStub : androidx.appcompat.app.AppCompatActivity()
