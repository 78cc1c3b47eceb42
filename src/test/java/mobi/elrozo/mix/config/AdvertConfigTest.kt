/*
 * Checks how AdvertConfig orders, weights and picks ad units. Each test starts from AdTestEnv's
 * empty config, installs rules parsed from JSON and one adMob platform of INTERSTITIAL units, then
 * calls getParametersFor or selectParameters with the same options. The weight rule is checked
 * statistically, the round-robin counter step by step, and pickWeighted's edge cases directly.
 */
package mobi.elrozo.mix.config

import com.google.gson.Gson
import mobi.elrozo.livemit.libs.AdMobConfig
import mobi.elrozo.livemit.libs.AdRules
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner

@RunWith(AppTestRunner::class)
class AdvertConfigTest {
    private val config get() = AdvertConfig.instance
    private val options = AdOptions("Test", "INTERSTITIAL", "home")

    @Before
    fun setUp() {
        AdTestEnv.start()
    }

    private fun rules(json: String) = config.adRules.updateCommon(Gson().fromJson(json, AdRules::class.java))

    /**
     * Builds an INTERSTITIAL unit with the given tier and weight.
     */
    private fun unit(code: String, tier: Int, weight: Int) =
        AdParameter(code, "INTERSTITIAL", "").apply { this.tier = tier; setWeight(weight) }

    private fun addPlatform(vararg units: AdParameter) {
        val platform = AdMobConfig()
        units.forEach { platform.addAd(it) }
        // Priority 2 scales each unit's weight once the platform is added, as asserted below:
        // heavy's 9 becomes 18 and light's 1 becomes 2.
        platform.sortAds().withPriority(2)
        config.addPlatformConfig("adMob", platform)
        config.sortAds()
    }

    @Test
    fun selectsOneUnitPerAllowedTierByWeight() {
        rules("""{"tierReferOn":[1,2],"tierReferOff":[2],"tigerRibbon":"WeightRule"}""")
        addPlatform(unit("light", 1, 1), unit("heavy", 1, 9), unit("second", 2, 5), unit("off", 3, 5),
            AdParameter("native", "NATIVE", "").apply { tier = 1 })

        // Units take the platform's group, and their weights are scaled by its priority.
        val interstitials = config.getParametersFor(options)
        // The order is by tier, then heavier weight first within a tier; the NATIVE unit is left
        // out by its type.
        assertEquals(listOf("heavy", "light", "second", "off"), interstitials.map { it.code })
        assertEquals(listOf(18, 2), interstitials.take(2).map { it.getWeight() })
        assertEquals("adMob", interstitials.first().group)

        // Each pick takes one unit from tier 1 and one from tier 2, the refer-on tiers, and never
        // the tier-3 unit. Heavy's share should be 18 of 20, about 1800 of 2000, and the band
        // 1650..1950 allows for chance.
        val picks = (1..2000).map { config.selectParameters(false, options) }
        assertTrue(picks.all { picked -> picked.map { it.tier } == listOf(1, 2) })
        val heavy = picks.count { it.first().code == "heavy" }
        assertTrue("heavy picked $heavy of 2000", heavy in 1650..1950)

        // Without an allowed referrer only the refer-off tiers are used.
        AdTestEnv.start(referAllowed = false)
        rules("""{"tierReferOn":[1,2],"tierReferOff":[2],"tigerRibbon":"WeightRule"}""")
        addPlatform(unit("light", 1, 1), unit("second", 2, 5))
        assertEquals(listOf("second"), config.selectParameters(false, options).map { it.code })
    }

    @Test
    fun roundRobinAdvancesWithEachLoad() {
        addPlatform(unit("first", 1, 5), unit("next", 1, 1))
        // single asserts that round-robin mode returns exactly one unit.
        val picked = { config.selectParameters(true, options).single().code }

        val current = picked()
        assertEquals(current, picked())
        // Each nextCounter step for INTERSTITIAL tier 1 moves to the next unit; with two units,
        // two steps lead back to the first.
        config.nextCounter("INTERSTITIAL", 1)
        assertNotEquals(current, picked())
        config.nextCounter("INTERSTITIAL", 1)
        assertEquals(current, picked())
    }

    @Test
    fun pickWeightedEdges() {
        val zeroWeight = unit("only", 1, 0)
        assertSame(zeroWeight, AdvertConfig.pickWeighted(listOf(zeroWeight)))
        // Among several, a zero weight is never picked.
        val weighted = unit("weighted", 1, 1)
        assertSame(weighted, AdvertConfig.pickWeighted(listOf(weighted, zeroWeight)))
        // An empty list throws instead of returning a unit.
        assertThrows(NullPointerException::class.java) { AdvertConfig.pickWeighted(emptyList<AdParameter>()) }
    }
}
