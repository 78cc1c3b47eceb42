/*
 * Carries the shared ad rules twice over: one instance parsed from the online config, and a
 * long-lived copy into which updateCommon copies every field. Getters expose the private fields.
 * The tier sets decide which unit tiers a request may use, chosen by whether the install referrer
 * is allowed. Until the first update the defaults hold: tiers 0 to 3 for everyone, three load
 * errors before a unit stops loading, and every switch off.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.AdOptions

/**
 * The common ad rules: the online config's "commonCtrl" object (parsed by Gson under these field
 * names) and, in AdvertConfig, the live copy that updateCommon fills from it.
 */
class AdRules {
    /** Unit tiers loaded for users whose install referrer is allowed, and for the others. */
    private var tierReferOn: Set<Int> = setOf(0, 1, 2, 3)
    /**
     * Both sets default to tiers 0 through 3, so before an update the referrer makes no
     * difference.
     */
    private var tierReferOff: Set<Int> = setOf(0, 1, 2, 3)

    /** Whether an interstitial may be shown again from its placement's ".DOT" copy. */
    var reshowDotAble = false
    var isStyleInverse = false

    /** Picks the load timeout growth by tier (see AdvertHandler.createAds). */
    private var timeoutBasicSeconds = 0

    /** Consecutive load errors after which a unit is no longer loaded. */
    private var maxErrorNum = 3

    var isOnBecameForegroundToInterstitial = false
    var isOnLaunchToInterstitial = false

    /** First-launch countries where no ad type is enabled. */
    var offCountry: Set<String> = emptySet()

    /** "ECPM", or anything else for the plain mode. */
    var tigerPloy = ""

    /** How one of a tier's units is picked: "WeightRule", "RandomRule", else round robin. */
    var tigerRibbon = ""

    private var isMergeInterNative = false
    private var isOnBecameForegroundToActivity = false
    private var autoShowInterstitial = false

    /**
     * Automatic interstitials: the calls skipped between two shows, the seconds to wait after a
     * close, and the completed level from which they start.
     */
    private var intStep = 0
    private var intSeconds = 0
    private var offset = 0

    fun getTierReferOn(): Set<Int> = tierReferOn

    fun getTierReferOff(): Set<Int> = tierReferOff

    fun getTimeoutBasicSeconds(): Int = timeoutBasicSeconds

    fun getMaxErrorNum(): Int = maxErrorNum

    fun isMergeInterNative(): Boolean = isMergeInterNative

    fun isOnBecameForegroundToActivity(): Boolean = isOnBecameForegroundToActivity

    fun getAutoShowInterstitial(): Boolean = autoShowInterstitial

    fun getIntStep(): Int = intStep

    fun getIntSeconds(): Int = intSeconds

    fun getOffset(): Int = offset

    /** The tiers a request may use: the refer-on set when the referrer is allowed, else refer-off. */
    fun tiers(refer: Boolean, adOptions: AdOptions): Set<Int> = if (refer) tierReferOn else tierReferOff

    /** nightMode is true for AdvertHandler.loadAds' preloads; the tier set does not depend on it. */
    fun tiers(nightMode: Boolean, refer: Boolean, adOptions: AdOptions): Set<Int> = tiers(refer, adOptions)

    /**
     * Copies field by field instead of replacing the object, so code that already holds this
     * instance sees the new values. The sets and strings are shared with common, not copied. Every
     * field must be listed here; a new rule left out would keep its default after an update.
     */
    fun updateCommon(common: AdRules) {
        tierReferOn = common.tierReferOn
        // For example, a common with tierReferOff {0} limits users without an allowed referrer to
        // tier 0 from then on.
        tierReferOff = common.tierReferOff
        reshowDotAble = common.reshowDotAble
        isStyleInverse = common.isStyleInverse
        timeoutBasicSeconds = common.timeoutBasicSeconds
        maxErrorNum = common.maxErrorNum
        isOnBecameForegroundToInterstitial = common.isOnBecameForegroundToInterstitial
        isOnLaunchToInterstitial = common.isOnLaunchToInterstitial
        // An empty set leaves every country enabled.
        offCountry = common.offCountry
        tigerPloy = common.tigerPloy
        tigerRibbon = common.tigerRibbon
        isMergeInterNative = common.isMergeInterNative
        isOnBecameForegroundToActivity = common.isOnBecameForegroundToActivity
        autoShowInterstitial = common.autoShowInterstitial
        intStep = common.intStep
        intSeconds = common.intSeconds
        offset = common.offset
    }
}
