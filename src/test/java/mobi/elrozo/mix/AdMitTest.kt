/*
 * Tests how AdMit turns configs into its ad setup. Each test begins with AdmitTestRig.start, which
 * clears the library's static state. The online test keeps the loader AdMit hands to the registrar
 * and calls it by hand. The offline test supplies PlatformConfigs through TestHost. The switch
 * test passes JSON with extra keys that turn ads off or leave them on.
 */
package mobi.elrozo.mix

import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.toolkit.config.Configs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AdMitTest {
    /**
     * A getter, so every read returns the instance that exists after the latest reset.
     */
    private val config get() = AdvertConfig.instance

    @Test
    fun onlineConfigBuildsBothPlatformsAndNotifiesOnce() {
        // Holding the loader lets the test decide when config arrives and how many times.
        var loader: ((mobi.elrozo.mix.config.info.ol.OLConfigInfo, Boolean) -> Unit)? = null
        val host = AdmitTestRig.start { loader = it } as TestHost
        // Post-init stays false until the loader first runs.
        assertFalse(AdMit.isPostInitDone())

        loader!!(AdmitTestRig.config(), false)
        assertEquals(setOf("adMob", "appLovin"), config.platformConfigs.keys)
        // Tier first, then weight times the platform's: AdMob's units lead.
        assertEquals(listOf("gp-inter", "gp-open", "gp-native", "gp-banner", "max-inter"), config.parameters.map { it.code })
        // The first unit comes from the AdMob group (weight 2) and the last from AppLovin (weight
        // 1).
        assertEquals(listOf(2, 1), listOf(config.parameters.first().getWeight(), config.parameters.last().getWeight()))
        assertTrue(AdMit.isPostInitDone())
        assertTrue(AdvertConfig.switchEnabled)

        // A second load rebuilds the units without piling them up.
        loader!!(AdmitTestRig.config(), true)
        assertEquals(5, config.parameters.size)
        // Two loads give the host two onReady calls.
        assertEquals(2, host.readyCalls)
    }

    @Test
    fun offlineConfigComesFromTheHost() {
        val host = TestHost()
        host.platforms["adMob"] = AdvertConfig.createAdmobConfig().apply {
            addAd(AdParameter("gp-inter", "INTERSTITIAL", ""))
        }
        // An app without units for a group has no config for it.
        host.platforms["appLovin"] = AdvertConfig.createMaxConfig()
        AdmitTestRig.start(host) {}

        AdMit.initConfig(AdmitTestRig.app)
        assertEquals(setOf("adMob"), config.platformConfigs.keys)
        assertEquals(listOf("gp-inter"), config.parameters.map { it.code })
        assertTrue(AdMit.isPostInitDone())
        assertEquals(1, host.readyCalls)
    }

    @Test
    fun minVersionAndAdDaysSwitchAdsOff() {
        val version = DisplayUtils.versionCode(AdmitTestRig.app)
        // A minVersion one above the installed version code turns ads off; equal to it leaves them
        // on.
        AdmitTestRig.start { it(AdmitTestRig.config("\"minVersion\": ${version + 1},"), false) }
        assertFalse(AdvertConfig.switchEnabled)
        AdmitTestRig.start { it(AdmitTestRig.config("\"minVersion\": $version,"), false) }
        assertTrue(AdvertConfig.switchEnabled)

        AdmitTestRig.start {
            // Installed ten days ago.
            Configs.getOrCreate(AdmitTestRig.app).launchFirstTime = System.currentTimeMillis() - 10 * 86_400_000L
            // Clearing the cached instance makes the next getOrCreate build the store again
            // instead of returning this one.
            Configs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // Ten days since install is past a 7-day limit, so ads switch off; a 30-day limit
            // leaves them on.
            it(AdmitTestRig.config("\"adDays\": 7,"), false)
        }
        assertFalse(AdvertConfig.switchEnabled)
        AdmitTestRig.start { it(AdmitTestRig.config("\"adDays\": 30,"), false) }
        assertTrue(AdvertConfig.switchEnabled)
    }
}
