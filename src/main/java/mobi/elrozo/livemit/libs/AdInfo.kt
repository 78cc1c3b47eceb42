/*
 * Holds the details of one ad event as fixed values read through getters. Only getCount is live:
 * it asks AdEventManager for the running show count of this type on every call.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.event.AdEventManager

/**
 * The record of one ad event, as the handlers report it to the screens: which unit (code) of which
 * type and platform group, from which tier, for which placement.
 */
class AdInfo(
    private val code: String,
    private val type: String,
    private val group: String,
    private val tier: Int,
    private val placement: String,
) {
    fun getAdType(): String = type

    fun getPlacement(): String = placement

    /** The platform group, e.g. "adMob". */
    fun getPlatform(): String = group

    /** The unit the event came from. */
    fun getCode(): String = code

    /** The tier of the unit in the waterfall. */
    fun getTier(): Int = tier

    /** How many ads of this type have been shown so far (counted when the show is recorded). */
    fun getCount(): Int = AdEventManager.getShowCount(type = type).toInt()

    /**
     * AdLogger prints this when it interpolates an AdInfo, e.g. AdInfo[adMob/INTERSTITIAL/u1
     * tier:0 placement:home].
     */
    override fun toString(): String = "AdInfo[$group/$type/$code tier:$tier placement:$placement]"

    companion object {
        /**
         * A fresh set is built on each call.
         */
        fun supportedGroups(): Set<String> = setOf("adMob", "appLovin", "ironSource")

        /** Native templates (AdOptions template type) whose layouts carry a media view: the medium ones. */
        val mediaStyles: Set<Int> = setOf(
            200, 201, 202, 203, 210, 211, 212, 213, 214, 215, 217, 220, 221, 223, 230, 231, 241, 243, 245, 247
        )

        /** Native templates laid out in one row (the simple ones); they take the alternate text colours. */
        val altTextStyles: Set<Int> = setOf(100, 101, 110, 111)
    }
}
