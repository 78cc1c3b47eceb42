/*
 * Tests AdPloyConfig's switches for the home placement against AdvertConfig's type Ctrls and
 * remote switches. setUp turns on the five main ad types so that each switch shows its effect
 * alone. placements reads isAdPlacementAble for each type in a fixed order: banner, native, native
 * banner, interstitial, app open.
 */
package mobi.elrozo.mix.config.info

import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.ctrl.Ctrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner

@RunWith(AppTestRunner::class)
class AdPloyConfigTest {
    private val config get() = AdvertConfig.instance
    private val ploy = AdPloyConfig("home")

    @Before
    fun setUp() {
        AdTestEnv.start()
        val on = Ctrl().apply { setSwitch(true) }
        listOf(config.bannerCtrl, config.interstitialCtrl, config.nativeCtrl, config.nativeBannerCtrl, config.splashCtrl)
            .forEach { it.update(on) }
    }

    private fun placements() = listOf("BANNER", "NATIVE", "NATIVE_BANNER", "INTERSTITIAL", "APP_OPEN_AD")
        .map { ploy.isAdPlacementAble(it, "home") }

    @Test
    fun typeSwitchesTurnOnlyTheirOwnMask() {
        assertEquals(listOf(true, true, true, true, true), placements())
        assertTrue(ploy.isEnableAutoShowSplash())

        // The splash's switch: the app-open mask's second bit, read as the switch.to.splash default.
        ploy.setAutoShowSplashEnabled(false)
        assertEquals(listOf(true, true, true, true, true), placements())
        assertFalse(ploy.isEnableAutoShowSplash())
        // The remote switch.to.splash.home value overrides the local bit.
        config.remoteSwitches["switch.to.splash.home"] = "ON"
        assertTrue(ploy.isEnableAutoShowSplash())

        ploy.setNativeBannerEnabled(false)
        assertEquals(listOf(true, true, false, true, true), placements())
        assertFalse(ploy.isNativeBannerSwitchOn())

        ploy.setBannerEnabled(false)
        ploy.setNativeEnabled(false)
        // setAdEnabled turns off only the interstitial; app open stays placeable after all three
        // calls.
        ploy.setAdEnabled(false)
        assertEquals(listOf(false, false, false, false, true), placements())
    }

    @Test
    fun remoteSwitchesOverrideOnlyWhileTheReferrerIsAllowed() {
        // Keys have the form switch.<name>.<placement>, and while the referrer is allowed the
        // remote values win.
        config.remoteSwitches["switch.NATIVE.home"] = "OFF"
        config.remoteSwitches["switch.inter.once.home"] = "OFF"
        config.remoteSwitches["switch.inter.merge.home"] = "ON"
        assertFalse(ploy.isNativeSwitchOn())
        assertFalse(ploy.isInterstitialShowable())
        assertTrue(ploy.isEnableMergeInter())

        // Restarting clears the switches, so they are set again; with no referrer allowed they are
        // now ignored and the local defaults apply.
        AdTestEnv.start(referAllowed = false)
        config.remoteSwitches["switch.inter.once.home"] = "OFF"
        config.remoteSwitches["switch.inter.merge.home"] = "ON"
        assertTrue(ploy.isInterstitialShowable())
        assertFalse(ploy.isEnableMergeInter())
    }

    @Test
    fun bannerPlaysOnClickBitAndInterAheadSwitch() {
        // Banner play needs the click bit and is vetoed when switch.inter.ahead is OFF.
        assertFalse(ploy.isBannerPlayable())
        ploy.setClickEnabled(true)
        assertTrue(ploy.isBannerPlayable())
        config.remoteSwitches["switch.inter.ahead.home"] = "OFF"
        assertFalse(ploy.isBannerPlayable())
    }
}
