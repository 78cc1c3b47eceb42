/*
 * Runs the app's launch paths end to end through PhoneHost, with each test starting as a fresh
 * install. Most tests go through coldStart, which agrees to the policy and accepts the consent
 * form. The tests then compare app-open show counts, the remote config's effect and Analytics log
 * lines. AdTestEnv.awaitEvents is called before each count is read, so the event coroutines have
 * recorded their shows. close shuts every screen and drops the remote config server property, so
 * the next test reads the defaults.
 */
package mobi.elrozo.livemit.pro

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import java.io.File
import java.time.Duration
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.libs.AdShowingState
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.pro.app.ui.activity.PolicyActivity
import mobi.elrozo.mix.AdMit
import mobi.elrozo.mix.cmp.ui.UmpRequestActivity
import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.toolkit.config.Configs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["mobi.elrozo.livemit.pro"])
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val configs = Configs.getOrCreate(app)
    private val host = PhoneHost(app)

    @Before
    fun freshInstall() {
        // What a new install starts with (AdMit starts the consent manager once per process).
        configs.isAgreePolicy = false
        // An empty backCtrl holds no back press; theFirstBackOnMainIsHeldByTheRemoteBackCtrl sets
        // its own.
        configs.backCtrl = intArrayOf()
        CmpManager.getInstance()!!.start()
    }

    @After
    fun close() {
        host.closeAll()
        System.clearProperty("remoteconfig.server.file")
    }

    /** The user's part of a first launch: agree to the policy, then close the consent form. */
    private fun coldStart(): MainActivity {
        // The first screen is the splash, and the policy screen is then expected on top of it.
        assertTrue(host.launch() is SplashActivity)
        val policy = host.top as PolicyActivity
        policy.myBinding.agreeBtn.performClick()
        assertTrue(configs.isAgreePolicy)
        // runUntil's result is asserted, so a screen or dialog that never comes fails here rather
        // than at a later cast.
        assertTrue(host.runUntil { host.top is UmpRequestActivity && ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.runUntil { host.top is SplashActivity })
        // Two waits: first for the splash to come back after the consent screen, then for it to
        // give way to main.
        assertTrue(host.runUntil { host.top !is SplashActivity })
        return host.top as MainActivity
    }

    @Test
    fun coldStartPassesThePolicyAndConsentGatesAndOpensMain() {
        AdTestEnv.setReferAllowed(configs, false)
        coldStart()
        assertTrue(CmpManager.getInstance()!!.hasConsent())
        assertFalse(CmpManager.isRequestPending())
    }

    @Test
    fun returnFromBackgroundShowsTheForegroundSplashThenTheScreenBelow() {
        AdTestEnv.setReferAllowed(configs, true)
        val main = coldStart()
        host.background()
        AdTestEnv.awaitEvents()
        // Counted after the background step has settled, so only the return's show adds to it.
        val shown = AdEventManager.getShowCount(type = "APP_OPEN_AD")
        host.foreground()
        val splash = host.top as SplashActivity
        assertEquals("SplashActivity.F", splash.adMit.mPloyConfig.placement)
        assertTrue(host.runUntil { host.top !is SplashActivity })
        // The very same instance as before: the return does not recreate main.
        assertSame(main, host.top)
        assertTrue(splash.isDestroyed)
        AdTestEnv.awaitEvents()
        assertEquals(shown + 1, AdEventManager.getShowCount(type = "APP_OPEN_AD"))
    }

    @Test
    fun aSplashAdThatCannotShowStillLeadsToMain() {
        AdTestEnv.setReferAllowed(configs, true)
        // Another full-screen ad is on screen, so the splash's app-open ad is refused once loaded.
        AdShowingState.push("INTERSTITIAL")
        try {
            AdTestEnv.awaitEvents()
            val shown = AdEventManager.getShowCount(type = "APP_OPEN_AD")
            coldStart()
            AdTestEnv.awaitEvents()
            // The count is unchanged, yet coldStart still reached MainActivity.
            assertEquals(shown, AdEventManager.getShowCount(type = "APP_OPEN_AD"))
        } finally {
            // Popped in finally, so the pushed state never outlives this test, even when an
            // assertion fails.
            AdShowingState.pop("INTERSTITIAL")
        }
    }

    @Test
    fun theAdConfigComesFromTheRemoteConfigDefaults() {
        host.launch()
        // The defaults' load notifies the screens (it is not counted as a cached config).
        assertTrue(AdMit.isPostInitDone())
        val platforms = AdvertConfig.instance.platformConfigs
        // Exactly the two groups from the defaults, with one AdMob app-open unit and six AppLovin
        // units.
        assertEquals(setOf("adMob", "appLovin"), platforms.keys)
        assertEquals(
            listOf("ca-app-pub-0000000000000000/2000000002"),
            platforms.getValue("adMob").filterAds("APP_OPEN_AD").map { it.code }
        )
        assertEquals(6, platforms.getValue("appLovin").getAdCount())
    }

    /** The remote config's fetch runs 200 ms later (real time) on its own thread, then reports on the main looper. */
    private fun awaitFetch(done: () -> Boolean) = host.runUntil(limitMs = 5_000, stepMs = 10) {
        // The fetch runs on its own thread in real time, so each miss sleeps 10 ms of wall clock
        // before the next try, for up to 5 s.
        done().also { if (!it) Thread.sleep(10) }
    }

    /**
     * ShadowLog keeps every log line, so the app's Analytics tag serves as its event record.
     */
    private fun analytics() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun aSecondLaunchWithAdsAllowedOpensMainAfterOneAppOpenAd() {
        AdTestEnv.setReferAllowed(configs, true)
        // A back press on main closes it, leaving no screen.
        coldStart().onBackPressedDispatcher.onBackPressed()
        // The process stays, and goes to the background once its last screen is gone.
        assertTrue(host.runUntil { host.top == null })
        // A second of looper time runs what the move to the background has posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AdTestEnv.awaitEvents()
        val shown = AdEventManager.getShowCount(type = "APP_OPEN_AD")

        val splash = host.launch() as SplashActivity
        assertTrue(host.runUntil { host.top is MainActivity })
        assertTrue(splash.isDestroyed)
        AdTestEnv.awaitEvents()
        assertEquals(shown + 1, AdEventManager.getShowCount(type = "APP_OPEN_AD"))
    }

    @Test
    fun aPlayInstallLogsItsEventsFromTheFirstLaunch() {
        // The installer comes from AppTestRunner's installer map.
        assertTrue(configs.isInstallGoogle && configs.isLaunchFirst)
        host.launch()
        assertTrue(awaitFetch { analytics().any { it.startsWith("admit_remote_config_n") } })
        assertTrue(analytics().any { it.startsWith("user_property") && it.contains("GOOGLE") })
    }

    @Test
    fun theFirstBackOnMainIsHeldByTheRemoteBackCtrl() {
        AdTestEnv.setReferAllowed(configs, true)
        val main = coldStart()
        // As AdMit stores the remote backCtrl for a user whose ads are allowed: always hold once.
        configs.backCtrl = intArrayOf(-1)
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        // 600 ms of looper time pass, and the second back press then finishes main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun mainShowsABannerAndANativeAd() {
        AdTestEnv.setReferAllowed(configs, true)
        val main = coldStart()
        val banner = main.myBinding.adBannerView
        val native = main.myBinding.adNativeView
        assertTrue(host.runUntil {
            // Either network's view counts, so the test does not depend on which group answers.
            banner.getChildAt(0).let { it is AdView || it is MaxAdView } && native.getChildAt(0).let { it is NativeAdView || it is MaxNativeAdView }
        })
        assertTrue(native.height > 0)
    }

    @Test
    fun aFetchedAdmitConfigReplacesTheDefaults() {
        // A server whose ad config has AdMob alone.
        val server = File.createTempFile("remote_config", ".xml").apply { deleteOnExit() }
        server.writeText(
            """<defaultsMap><entry><key>admit_config</key><value>{"ads": [{"group": "adMob",
            "units": [{"code": "ca-app-pub-0000000000000000/3000000001", "type": "INTERSTITIAL"}]}]}</value></entry></defaultsMap>"""
        )
        // Points the remote config's fetch at this file.
        System.setProperty("remoteconfig.server.file", server.path)
        host.launch()
        // The second report rebuilds the ad units that the app loads from.
        assertTrue(awaitFetch { AdvertConfig.instance.parameters.map { it.code } == listOf("ca-app-pub-0000000000000000/3000000001") })
    }
}
