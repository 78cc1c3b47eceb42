/*
 * Parses one sample online config into OLConfigInfo with Gson and checks every level: the
 * top-level fields, the type Ctrls, the common rules as AdRules reads them, and the ad platforms
 * with their units. Fields the JSON leaves out are checked as well, so the test pins the defaults
 * that stay in place. It needs no Android runtime and runs as a plain JUnit test.
 */
package mobi.elrozo.mix.config.info.ol

import com.google.gson.Gson
import mobi.elrozo.livemit.libs.AdRules
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OLConfigInfoTest {
    /**
     * Left out of the sample: top-level isSwitch, themeColor, bannerCtrl and offset, and every
     * field of the second unit except code and type; the assertions below read their defaults.
     */
    private val json = """
        {"minVersion": 120, "isAnalytics": false, "adDays": 30, "parameters": {"switch.to.splash.home": "ON"},
         "referrerKeys": ["admit"], "connectCtrlRate": [10, 20], "themeMode": "system", "backCtrl": [1],
         "commonCtrl": {"tierReferOn": [1, 2], "tierReferOff": [2], "maxErrorNum": 5, "timeoutBasicSeconds": 2,
                        "offCountry": ["CN"], "tigerRibbon": "WeightRule", "intStep": 2, "intSeconds": 30},
         "interstitialCtrl": {"isSwitch": true, "maxFill": 2, "reshowCoolSeconds": 20},
         "nativeCtrl": {"isSwitch": true, "reuseCount": 3},
         "ads": [{"group": "adMob", "weight": 2, "isSwitch": true,
                  "interstitialCtrl": {"isSwitch": true, "reloadCoolSeconds": 10},
                  "units": [{"code": "ca-app-pub-1/2", "type": "INTERSTITIAL", "tier": 1, "weight": 5,
                             "maxLoadCounter": 8, "parameter": {"k": "v"}},
                            {"code": "ca-app-pub-1/3", "type": "NATIVE"}]}]}
    """

    @Test
    fun parsesTheOnlineConfig() {
        val info = Gson().fromJson(json, OLConfigInfo::class.java)

        assertEquals(listOf(120, 30), listOf(info.minVersion, info.adDays))
        assertFalse(info.isAnalytics)
        // isSwitch is absent from the JSON yet reads true, its default.
        assertTrue(info.isSwitch)
        assertEquals(mapOf("switch.to.splash.home" to "ON"), info.parameters)
        assertEquals(setOf("admit"), info.referrerKeys)
        assertArrayEquals(intArrayOf(10, 20), info.connectCtrlRate)
        // themeColor comes out green although the JSON has no such key.
        assertEquals("system" to "green", info.themeMode to info.themeColor)
        assertEquals(listOf(true, 2, 20), listOf(info.interstitialCtrl.isSwitch, info.interstitialCtrl.maxFill, info.interstitialCtrl.reshowCoolSeconds))
        assertEquals(3, info.nativeCtrl.reuseCount)
        // bannerCtrl is absent and defaults to switched off.
        assertFalse(info.bannerCtrl.isSwitch)

        // Read through updateCommon, so these checks cover the copy into AdRules as well as the
        // parse.
        val rules = AdRules().apply { updateCommon(info.commonCtrl) }
        assertEquals(setOf(1, 2) to setOf(2), rules.getTierReferOn() to rules.getTierReferOff())
        // offset is absent and reads 0.
        assertEquals(listOf(5, 2, 2, 30, 0), listOf(rules.getMaxErrorNum(), rules.getTimeoutBasicSeconds(), rules.getIntStep(), rules.getIntSeconds(), rules.getOffset()))
        assertEquals(setOf("CN") to "WeightRule", rules.offCountry to rules.tigerRibbon)

        val platform = info.ads.single()
        assertEquals(listOf("adMob", 2, true), listOf(platform.group, platform.weight, platform.isSwitch))
        assertEquals(10, platform.interstitialCtrl.reloadCoolSeconds)
        // Destructuring throws unless units has at least two entries.
        val (unit, plain) = platform.units
        assertEquals(listOf("ca-app-pub-1/2", "INTERSTITIAL", 1, 5, 8), listOf(unit.code, unit.type, unit.tier, unit.weight, unit.maxLoadCounter))
        assertEquals(mapOf("k" to "v"), unit.parameter)
        // Keys left out keep their defaults.
        assertEquals(listOf(2, 1, 0), listOf(plain.tier, plain.weight, plain.maxLoadCounter))
    }
}
