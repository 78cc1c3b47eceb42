/*
 * Holds one ad network's settings: an on/off flag, a priority, one controller per ad type and a
 * list of ad units. addAd admits units, sortAds orders them, and the per-type getters route a type
 * string to its controller. Type strings with no controller answer 0 or false instead of failing.
 * Subclasses supply the network's name, its SDK class and its handler class.
 */
package mobi.elrozo.mix.config.platform

import mobi.elrozo.livemit.libs.BannerCtrl
import mobi.elrozo.livemit.libs.BaseParameter
import mobi.elrozo.livemit.libs.InterstitialCtrl
import mobi.elrozo.livemit.libs.NativeBannerCtrl
import mobi.elrozo.livemit.libs.NativeCtrl
import mobi.elrozo.livemit.libs.RewardInterstitialCtrl
import mobi.elrozo.livemit.libs.RewardVideoCtrl
import mobi.elrozo.livemit.libs.SplashCtrl
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdParameter

abstract class PlatformConfig(group: String) : BaseParameter(group) {
    /**
     * 平台
     */
    private var enabled: Boolean = true

    /**
     * 优先级
     */
    private var priority: Int = 1

    /**
     * Keys are the ad-type strings that every per-type lookup below uses, and each controller is
     * built with this platform's group.
     */
    private val ctrlMap = mapOf(
        "BANNER" to BannerCtrl(group),
        "INTERSTITIAL" to InterstitialCtrl(group),
        "APP_OPEN_AD" to SplashCtrl(group),
        "NATIVE" to NativeCtrl(group),
        "NATIVE_BANNER" to NativeBannerCtrl(group),
        "REWARDED_INTERSTITIAL" to RewardInterstitialCtrl(group),
        "REWARDED" to RewardVideoCtrl(group)
    )

    /**
     * 广告位
     */
    private val ads: MutableList<AdParameter> = mutableListOf()

    abstract fun getPlatformName(): String

    /** A class of the network's SDK; the platform is used only when it is present. */
    abstract fun getDependency(): String

    /** The BaseAdHandler subclass that serves this network, created by reflection. */
    abstract val handlerClassName: String

    open fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun sortAds(): PlatformConfig {
        // Tier sorts ascending, and priority sorts descending within a tier. Example: units (tier
        // 1, priority 5), (tier 2, priority 9) and (tier 1, priority 9) end up as tier 1 priority
        // 9, tier 1 priority 5, then tier 2 priority 9.
        ads.sortWith { a, b ->
            when {
                a.tier == b.tier -> b.getPriority() - a.getPriority()
                else -> a.tier - b.tier
            }
        }
        return this
    }

    final override fun getGroupName(): String {
        return group
    }

    override fun getPriority(): Int {
        return priority
    }

    fun addAd(parameter: AdParameter): PlatformConfig {
        // The platform's priority is read at call time. While it is 0 or below, new units are
        // dropped, but units added earlier stay. An admitted unit has its group overwritten with
        // this platform's group.
        if (getPriority() > 0 && parameter.getPriority() > 0) {
            parameter.group = group
            ads.add(parameter)
        }
        return this
    }


    val bannerCtrl: BannerCtrl
        get() = ctrlMap["BANNER"] as BannerCtrl

    val interstitialCtrl: InterstitialCtrl
        get() = ctrlMap["INTERSTITIAL"] as InterstitialCtrl

    fun getMaxClickCounter(type: String): Int {
        return ctrlMap[type]?.getMaxClickCounter() ?: 0
    }

    fun getMaxFill(type: String): Int {
        return ctrlMap[type]?.getMaxFill() ?: 0
    }

    fun getMaxLoadCounter(type: String): Int {
        return ctrlMap[type]?.getMaxLoadCounter() ?: 0
    }

    val nativeBannerCtrl: NativeBannerCtrl
        get() = ctrlMap["NATIVE_BANNER"] as NativeBannerCtrl

    val nativeCtrl: NativeCtrl
        get() = ctrlMap["NATIVE"] as NativeCtrl

    fun getAdCount(): Int = ads.size

    /**
     * Returns the internal list itself, only typed as read-only, so later addAd, sortAds or
     * clearAds calls show through it.
     */
    fun getAds(): List<AdParameter> {
        return ads
    }

    fun getReloadCoolSeconds(type: String): Int {
        return ctrlMap[type]?.getReloadCoolSeconds() ?: 0
    }

    fun getReshowCoolSeconds(type: String): Int {
        return ctrlMap[type]?.getReshowCoolSeconds() ?: 0
    }

    val rewardInterstitialCtrl: RewardInterstitialCtrl
        get() = ctrlMap["REWARDED_INTERSTITIAL"] as RewardInterstitialCtrl

    val rewardVideoCtrl: RewardVideoCtrl
        get() = ctrlMap["REWARDED"] as RewardVideoCtrl

    val splashCtrl: SplashCtrl
        get() = ctrlMap["APP_OPEN_AD"] as SplashCtrl

    fun withPriority(priority: Int): PlatformConfig {
        // Calls the open setPriority, so a subclass override also applies here.
        setPriority(priority)
        return this
    }

    fun isAutoLoad4Close(type: String): Boolean {
        return ctrlMap[type]?.getAutoLoad4Close() ?: false
    }

    fun isAutoLoad4Show(type: String): Boolean {
        return ctrlMap[type]?.getAutoLoad4Show() ?: false
    }

    val isEnabled: Boolean
        get() = enabled

    open fun isSwitchOn(type: String): Boolean {
        // A disabled platform reports every type as off, whatever its controller's switch says. An
        // unknown type is off too.
        return enabled && (ctrlMap[type]?.isSwitch() ?: false)
    }

    fun filterAds(vararg types: String): List<AdParameter> {
        // With no types given, this returns the backing list itself, while a filtered call builds
        // a new list.
        return if (types.isEmpty()) ads else ads.filter { types.contains(it.type) }
    }

    fun clearAds() {
        ads.clear()
    }

    companion object {
        private val advertConfig = AdvertConfig.instance
    }
}
