/*
 * Checks how per-type Ctrl values parsed from online JSON feed the getters of AdvertConfig and of
 * a platform config, and how the APP_OPEN_AD load count ends the splash switch. Each test starts
 * from AdTestEnv's cleared config, so only the values set here apply.
 */
package mobi.elrozo.mix.config.info.ctrl

import com.google.gson.Gson
import mobi.elrozo.livemit.libs.MaxConfig
import mobi.elrozo.livemit.libs.NativeCtrl
import mobi.elrozo.livemit.libs.SplashCtrl
import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdEvent.EventType
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.event.AdEventManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner

@RunWith(AppTestRunner::class)
class CtrlTest {
    private val config get() = AdvertConfig.instance

    @Before
    fun setUp() {
        AdTestEnv.start()
    }

    @Test
    fun onlineCtrlSetsCapsCooldownsAndSwitch() {
        val online = Gson().fromJson(
            """{"isSwitch":true,"autoLoad":true,"autoLoad4Close":true,"maxFill":2,"maxLoadCounter":10,
               "maxClickCounter":3,"reloadCoolSeconds":30,"reshowCoolSeconds":60,"reuseCount":4}""",
            NativeCtrl::class.java
        )
        config.nativeCtrl.update(online)
        assertEquals(4, config.nativeCtrl.reuseCount)
        assertEquals(listOf(2, 10, 60), listOf(config.getMaxFill("NATIVE"), config.getMaxLoadCounter("NATIVE"), config.getReshowCoolSeconds("NATIVE")))
        // autoLoad4Show, absent from the JSON, stays false.
        assertTrue(config.isAutoLoad("NATIVE") && config.isAutoLoad4Close("NATIVE") && !config.isAutoLoad4Show("NATIVE"))
        assertTrue(config.isAdTypeEnabled("NATIVE"))
        // A type with no Ctrl reports -1.
        assertEquals(-1, config.getMaxFill("UNKNOWN"))

        // A platform keeps its own Ctrls: the reload cooldown and click cap are read from
        // MaxConfig, and setEnabled(false) turns its switch off over the Ctrl's value.
        val platform = MaxConfig()
        platform.nativeCtrl.update(online)
        assertEquals(listOf(30, 3, 2), listOf(platform.getReloadCoolSeconds("NATIVE"), platform.getMaxClickCounter("NATIVE"), platform.getMaxFill("NATIVE")))
        assertTrue(platform.isSwitchOn("NATIVE"))
        platform.setEnabled(false)
        assertFalse(platform.isSwitchOn("NATIVE"))

        // Switched off, the type is disabled and its auto-loads stop.
        online.setSwitch(false)
        config.nativeCtrl.update(online)
        assertFalse(config.isAdTypeEnabled("NATIVE"))
        assertFalse(config.isAutoLoad("NATIVE"))
    }

    @Test
    fun appOpenLoadCapEndsTheSplashSwitch() {
        // The cap is set relative to the loads already counted, so the test holds however many
        // loads earlier tests logged: two more loads reach it.
        val cap = AdEventManager.getLoadCount(type = "APP_OPEN_AD") + 2
        config.splashCtrl.update(Gson().fromJson("""{"isSwitch":true,"maxLoadCounter":$cap}""", SplashCtrl::class.java))
        config.remoteSwitches["switch.to.splash.home"] = "ON"
        val load = { AdEventManager.addEvent(EventType.E_AD_LOAD, AdParameter("open", "APP_OPEN_AD", ""), AdOptions("Test", "APP_OPEN_AD")) }

        // Trace: with no new loads the splash is allowed; after one load it is still one short of
        // the cap; after two the count equals the cap and the splash is refused.
        assertTrue(config.shouldShowSplash("home", false))
        load()
        // Counting runs on a coroutine, so each load is awaited before the next check.
        AdTestEnv.awaitEvents()
        assertTrue(config.shouldShowSplash("home", false))
        load()
        AdTestEnv.awaitEvents()
        assertFalse(config.shouldShowSplash("home", true))
    }
}
