/*
 * Drives AdvertHandler for the adMob and appLovin groups on a Robolectric activity. Each ad format
 * must load, report ready, show and send the expected callbacks to a screen listener, and reuse
 * counts, expiry, error caps, timeouts and init listeners must behave. Each test starts both
 * platform configs with every ad type switched on, builds an activity with a FrameLayout as its
 * content, and gets a handler through handler(), which initializes it and binds the recording
 * listener. Work the ad code posts runs only when the main looper is idled, so each load or show
 * is followed by idle() before anything is asserted.
 */
package mobi.elrozo.mix.handler.impl

import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.time.Duration
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.libs.AdEventListener
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.AdInitListener
import mobi.elrozo.livemit.libs.AdRules
import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit
import mobi.elrozo.mix.config.info.ManagedAdUnit
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.mix.handler.BaseAdHandler
import mobi.elrozo.mix.helpers.TaskConsoleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

// Instrumented, so that the ad library's clock (System.currentTimeMillis) follows the looper's.
@Config(instrumentedPackages = ["mobi.elrozo.mix"])
@RunWith(AppTestRunner::class)
class AdvertHandlerTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var container: FrameLayout
    /**
     * Callbacks heard by the screen listener, in order; tests clear the list or compare it as a
     * whole.
     */
    private val events = mutableListOf<String>()
    /**
     * Turns each callback into a short string so a whole sequence can be checked with one
     * assertEquals; a load carries its success, and a close carries whether a reward was given.
     */
    private val screen = object : AdEventListener {
        override fun getActivityName() = "AppCompatActivity"
        override fun onAdLoad(isSuccess: Boolean, adInfo: AdInfo) = record("load:$isSuccess")
        override fun onAdLoadFail(adInfo: AdInfo?, errMsg: String?) = record("fail")
        override fun onAdShow(adInfo: AdInfo) = record("show")
        override fun onAdClose(adInfo: AdInfo, isReward: Boolean) = record("close:$isReward")
        override fun onAdClick(adInfo: AdInfo) = record("click")
    }

    private fun record(event: String) {
        events += event
    }

    @Before
    fun setUp() {
        startPlatforms()
        // setup takes the activity through create, start and resume, so it is in front when ads
        // are shown.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        container = FrameLayout(activity).also { activity.setContentView(it) }
    }

    /**
     * Runs every task queued on the main looper, including those the ad code posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The group's handler as AdvertManager starts it for a screen. */
    private fun handler(group: String) = AdvertHandler.helper.getOrCreateHandler(group, activity)!!.also {
        it.initialize(activity)
        // onCreate hands the recording listener to the handler, so every callback of this handler
        // ends up in events.
        it.onCreate(activity, screen)
    }

    /** A unit of the group's config; codes are new each time, since the ad caches live for the process. */
    private fun unit(group: String, type: String, tier: Int, code: String = "$group-$type-${System.nanoTime()}") =
        AdParameter(code, type, "").also {
            it.tier = tier
            // The tier is set before the unit is added to its group's platform config, so the unit
            // is registered with it.
            AdvertConfig.instance.platformConfigs.getValue(group).addAd(it)
        }

    /**
     * render gets the unit and a show callback; by default it answers show(true) at once.
     */
    private fun options(type: String, render: (AdUnit, (Boolean) -> Unit) -> Unit = { _, show -> show(true) }) =
        AdOptions("AppCompatActivity", type, "home", render)

    @Test
    fun everyFormatLoadsIsReadyShowsAndReachesTheScreen() {
        // The close count is a lasting total shared across tests, so it is read first and only the
        // difference is checked at the end.
        val closes = AdEventManager.getCloseCount("INTERSTITIAL")
        val formats = mapOf(
            "INTERSTITIAL" to listOf("load:true", "show", "close:false"),
            "APP_OPEN_AD" to listOf("load:true", "show", "close:false"),
            "REWARDED" to listOf("load:true", "show", "close:true"),
            "REWARDED_INTERSTITIAL" to listOf("load:true", "show", "close:true"),
            "NATIVE" to listOf("load:true", "show"),
            "NATIVE_BANNER" to listOf("load:true", "show"),
            // The cached banner, then one made for the container, which loads when its request asks.
            "BANNER" to listOf("load:true", "load:true", "show"),
        )
        // The MAX rewarded unit is made once, before the loop, so its code can be searched for in
        // the Analytics log at the end.
        val rewardedMax = unit("appLovin", "REWARDED", 2)
        for ((group, tier) in listOf("adMob" to 1, "appLovin" to 2)) {
            val handler = handler(group)
            for ((type, expected) in formats) {
                // MAX has no rewarded interstitials: the default adapter loads nothing.
                if (group == "appLovin" && type == "REWARDED_INTERSTITIAL") continue
                events.clear()
                val unit = if (group == "appLovin" && type == "REWARDED") rewardedMax else unit(group, type, tier)
                var rendered: AdUnit? = null
                // The render callback keeps the unit it is given; for BANNER that unit is cast to
                // ManagedAdUnit and loaded below.
                val options = options(type) { adUnit, show ->
                    rendered = adUnit
                    show(true)
                }
                // loadParameter returns whether the load was taken on; the load itself completes
                // only when the looper is idled.
                assertTrue(handler.loadParameter(activity, options, unit))
                idle()
                assertTrue("$group $type ready", handler.isAdReady(unit))
                // Each format has its own show call; the other full-screen formats go through
                // showAdParameter.
                val shown = when (type) {
                    "NATIVE" -> handler.showNative(activity, options, unit, container)
                    "NATIVE_BANNER" -> handler.showNativeBanner(activity, options, unit, container)
                    "APP_OPEN_AD" -> handler.showSplash(activity, options, unit)
                    "BANNER" -> handler.createBanner(activity, options, unit, container).also {
                        (rendered as ManagedAdUnit).performLoad()
                    }
                    else -> handler.showAdParameter(activity, options, unit)
                }
                idle()
                assertTrue("$group $type shown", shown)
                // Comparing the whole list also checks that no callback came twice or out of
                // order.
                assertEquals("$group $type", expected, events)
            }
        }
        AdTestEnv.awaitEvents()
        // One interstitial close per group, since adMob and appLovin each show one INTERSTITIAL:
        // the total rises by 2.
        assertEquals(closes + 2, AdEventManager.getCloseCount("INTERSTITIAL"))
        // The rewarded MAX unit must have logged a paid event at INFO under the Analytics tag,
        // starting with admit_ad_paid and holding its code.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any {
            it.type == Log.INFO && it.msg.startsWith("admit_ad_paid") && it.msg.contains(rewardedMax.code)
        })
    }

    @Test
    fun nativeUnitsServeUpToTheirReuseCountAndLoadedUnitsExpire() {
        val handler = handler("adMob")
        // reuseCount is set on the shared adMob native config before the unit is loaded.
        AdvertConfig.instance.admobConfig.nativeCtrl.reuseCount = 2
        val native = unit("adMob", "NATIVE", 1)
        // reusable = true asks for a reusable native, so a shown unit can stay ready for the next
        // show.
        val reusable = AdOptions.getFactory().createNativeOptions(activity, "home", templateType = 111, reusable = true) { _, show ->
            show(true)
        }
        handler.loadParameter(activity, reusable, native)
        idle()
        // With reuseCount 2, the first two shows leave the unit ready; the third still succeeds
        // and then drops it, giving three shows from one load.
        repeat(2) {
            assertTrue(handler.showNative(activity, reusable, native, container))
            idle()
            assertTrue(handler.isAdReady(native))
        }
        // Shown reuseCount times, the unit is served once more and then dropped.
        assertTrue(handler.showNative(activity, reusable, native, container))
        idle()
        assertFalse(handler.isAdReady(native))
        // One load callback and one show callback per successful show.
        assertEquals(listOf("load:true", "show", "show", "show"), events)

        val interstitial = unit("adMob", "INTERSTITIAL", 1)
        handler.loadParameter(activity, options("INTERSTITIAL"), interstitial)
        idle()
        assertTrue(handler.isAdReady(interstitial))
        // 51 minutes pass on the looper clock, which the instrumented ad code also reads; that is
        // enough for the loaded interstitial to expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(51))
        assertFalse(handler.isAdReady(interstitial))
    }

    @Test
    fun aUnitIsNoLongerLoadedOnceItsErrorsReachTheCap() {
        val handler = handler("adMob")
        // The stand-in SDK fails a load of an empty unit id.
        val broken = unit("adMob", "INTERSTITIAL", 1, code = "")
        // Loads once more than the error cap; the fails heard and isAvailableLoadParameter show
        // that the unit stopped being loaded.
        repeat(AdvertConfig.instance.adRules.getMaxErrorNum() + 1) {
            handler.loadParameter(activity, options("INTERSTITIAL"), broken)
            idle()
        }
        assertEquals(listOf("fail", "fail", "fail"), events)
        assertFalse(handler.isAvailableLoadParameter(broken))
    }

    @Test
    fun aLinearTimeoutGivesTierZeroItsBaseSeconds() {
        // updateCommon takes a rules object parsed from JSON that sets only the base seconds.
        AdvertConfig.instance.adRules.updateCommon(Gson().fromJson("""{"timeoutBasicSeconds":3}""", AdRules::class.java))
        val unit = unit("adMob", "INTERSTITIAL", 0)
        assertTrue(handler("adMob").loadParameter(activity, options("INTERSTITIAL"), unit))
        // Tier 0 with a 3 s base gives 3 × 1000 = 3000 ms on the task that the INTERSTITIAL
        // console queued under this unit's code.
        assertEquals(3000L, TaskConsoleManager.getConsole("INTERSTITIAL").findTaskByCode(unit.code)!!.timeout)
    }

    @Test
    fun theInitListenersHearThatAnSdkHasStarted() {
        val heard = mutableListOf<String>()
        // The static listener is told each group's init result; it is registered before the SDK is
        // started.
        BaseAdHandler.setAdInitListener(object : AdInitListener {
            override fun onInitComplete(group: String, success: Boolean, msg: String) {
                heard += "$group:$success"
            }
        })
        val base = BaseAdHandler.createHandler("appLovin")!!
        // The instance listener is expected to be heard after the static one, as the order in
        // heard shows.
        base.registerInitSuccessListener(object : BaseAdHandler.InitSuccessListener {
            override fun onInitSuccess() {
                heard += "success"
            }
        })
        // The SDK starts once per process; this test starts it again.
        base.isMobileAdsInitializeActivity().set(false)
        base.isMobileAdsInitializeCalled().set(false)
        // onInitActivity starts the SDK; neither listener is heard until the looper is idled.
        base.onInitActivity(activity)
        idle()
        BaseAdHandler.destroy()
        assertEquals(listOf("appLovin:true", "success"), heard)
    }

    companion object {
        /** The ad model with both networks, every type switched on. */
        fun startPlatforms() {
            AdTestEnv.start()
            // Every format's controller is switched on before the platform is added to the global
            // config, so any ad type can load in either group; TaskConsoleTest uses the same
            // setup.
            listOf(AdvertConfig.createAdmobConfig(), AdvertConfig.createMaxConfig()).forEach { platform ->
                listOf(platform.bannerCtrl, platform.interstitialCtrl, platform.splashCtrl, platform.nativeCtrl,
                    platform.nativeBannerCtrl, platform.rewardVideoCtrl, platform.rewardInterstitialCtrl).forEach { it.isSwitch = true }
                AdvertConfig.instance.addPlatformConfig(platform.group, platform)
            }
        }
    }
}
