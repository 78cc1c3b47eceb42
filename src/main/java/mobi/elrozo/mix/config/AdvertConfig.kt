/*
 * Holds the process-wide ad configuration: a lazily created singleton collects ad unit parameters
 * from platform configs, orders them, and picks which units to load for each ad type and tier.
 * addPlatformConfig scales unit weights by platform priority and appends them to one shared list.
 * sortAds orders that list by tier and weight, and selectParameters then picks one unit per
 * allowed tier using the rule named in adRules. Seven per-format controllers, fixed at
 * construction, supply load limits, auto-load flags and the local on/off switch. Enable checks
 * combine global flags, consent, country rules, those switches and remote switches; the remote
 * switches are read only when the configs from configsSupplier allow it, so initialize must run
 * before any of these calls.
 */
package mobi.elrozo.mix.config

import android.content.Context
import mobi.elrozo.livemit.libs.AdMobConfig
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.AdRules
import mobi.elrozo.livemit.libs.BannerCtrl
import mobi.elrozo.livemit.libs.BaseParameter
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.libs.MaxConfig
import mobi.elrozo.livemit.libs.InterstitialCtrl
import mobi.elrozo.livemit.libs.IronSourceConfig
import mobi.elrozo.livemit.libs.NativeBannerCtrl
import mobi.elrozo.livemit.libs.NativeCtrl
import mobi.elrozo.livemit.libs.RewardInterstitialCtrl
import mobi.elrozo.livemit.libs.RewardVideoCtrl
import mobi.elrozo.livemit.libs.SplashCtrl
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.ctrl.Ctrl
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.toolkit.config.Configs
import java.util.concurrent.atomic.AtomicInteger

class AdvertConfig {

    companion object {

        private val logger = AdLogger.of(101)
        /**
         * Built on first access of instance; Kotlin's default lazy is synchronized, so concurrent
         * first calls share one object.
         */
        private val instanceHolder = lazy { AdvertConfig() }

        /**
         * Must be set through initialize before isEcpmMode, selectParameters, getAllowedTiers, the
         * switch checks or isAdTypeEnabled run, or Kotlin throws
         * UninitializedPropertyAccessException; each call fetches Configs again through the
         * supplier.
         */
        lateinit var configsSupplier: () -> Configs

        /**
         * Global flag read by isAllowed; false makes isAdTypeEnabled, and through it every
         * placement and splash check, return false.
         */
        var enabled = true
        /**
         * When true, isAdTypeEnabled skips the offCountry check on the launch country.
         */
        var debugMode = false

        var tag = ""
        var requestCode = 10101
        var adDays = 365

        /** App versions below this get no ads; 0 turns the check off. */
        var minVersion = 0

        var adsEnabled = true
        var switchEnabled = true

        /** Whether ad events are reported to Analytics; the online config's isAnalytics sets it. */
        private var eventReportEnabled = true

        fun isEventReportEnabled(): Boolean = eventReportEnabled

        fun setEventReportEnabled(enabled: Boolean) {
            eventReportEnabled = enabled
        }

        val instance: AdvertConfig
            get() = instanceHolder.value

        fun initialize(context: Context) {
            // Captures the context in the closure, so Configs is resolved through
            // Configs.getOrCreate only when a check needs it.
            configsSupplier = { Configs.getOrCreate(context) }
        }

        fun isAllowed(): Boolean {
            // A missing CmpManager instance counts as consent, so only the enabled flag or an
            // explicit refusal blocks ads here.
            return enabled && (CmpManager.getInstance()?.hasConsent() ?: true)
        }

        /**
         * Returns true if any callback returned true; an empty list returns false.
         */
        fun anyMatch(parameters: List<BaseParameter>, callback: (BaseParameter) -> Boolean): Boolean {
            // 每个参数都会执行回调，不提前结束
            var eval = false
            parameters.forEach { parameter ->
                if (callback(parameter) || eval) {
                    eval = true
                }
            }
            return eval
        }

        /**
         * Tries parameters in list order and stops at the first callback that returns true,
         * logging each result; an empty list is logged as a warning and returns false, as does a
         * list where every callback fails.
         */
        fun assignParameter(parameters: List<AdParameter>, callback: (AdParameter) -> Boolean): Boolean {
            val tag = "assignParameter"
            if (parameters.isEmpty()) {
                logger.warn("AdvertConfig", tag, null, "fail - no parameters")
                return false
            }
            parameters.forEach { parameter ->
                val result = callback(parameter)
                logger.d("AdvertConfig", tag, null, "${parameter.code} : $result")
                if (result) return true
            }
            return false
        }

        /**
         * Empty input throws NullPointerException, and a single item is returned without reading
         * its weight. Example with weights [1, 3]: total 4, so random is 0..3; walking from the
         * end, count is 3 after the last item, so random 0, 1 or 2 picks it, and 3 falls through
         * to the first item, whose running count reaches 4.
         */
        fun <T : BaseParameter> pickWeighted(parameters: List<T>): T {
            if (parameters.isEmpty()) {
                throw NullPointerException()
            }
            if (parameters.size == 1) {
                return parameters.first()
            }

            // 总权重只统计 weight>0 的项，从列表末尾开始累加挑选
            val candidates = parameters.toMutableList()
            val totalWeight = candidates.sumOf { if (it.getWeight() > 0) it.getWeight() else 0 }
            // Math.random is in [0, 1), so random lies in 0 until totalWeight, and a total of 0
            // gives 0.
            var random = (totalWeight * Math.random()).toInt()
            var count = 0
            var i = candidates.size
            // Walks from the last item, returning the first one whose running weight sum exceeds
            // random, so each item is picked in proportion to its weight.
            while (i > 0) {
                val param = candidates[i - 1]
                count += param.getWeight()
                if (random < count) {
                    return param
                }
                i--
            }
            // Reached when no running sum ever exceeds random, for example when every weight is 0.
            throw NullPointerException()
        }

        fun createAdmobConfig(): AdMobConfig = AdMobConfig()

        fun createIronSourceConfig(ironsourceKey: String): IronSourceConfig = IronSourceConfig(ironsourceKey)

        fun createMaxConfig(): MaxConfig = MaxConfig()

        /** AdMob's offline config (AdMit's offline mode): one local unit per ad format. */
        val admobOfflineConfig: PlatformConfig by lazy {
            // Each unit id is the prefix followed by the format's index in offlineTypes, so the
            // BANNER unit ends in 0 and the REWARDED unit in 6.
            offlineConfig(createAdmobConfig(), "ca-app-pub-0000000000000000/100000000", offlineTypes)
        }

        /** AppLovin MAX's offline config, made the same way (MAX has no rewarded interstitial). */
        val appLovinConfig: PlatformConfig by lazy {
            // Removing one format shifts the later indices, so REWARDED gets index 5 here.
            offlineConfig(createMaxConfig(), "00000000000000", offlineTypes - "REWARDED_INTERSTITIAL")
        }

        /**
         * Declared after the lazy configs above, but their bodies run only on first access, after
         * the companion has set this list.
         */
        private val offlineTypes =
            listOf("BANNER", "INTERSTITIAL", "APP_OPEN_AD", "NATIVE", "NATIVE_BANNER", "REWARDED_INTERSTITIAL", "REWARDED")

        /**
         * Turns on every controller of the given config, including formats not in types, then adds
         * one unit per listed type and returns whatever the config's own sortAds returns.
         */
        private fun offlineConfig(config: PlatformConfig, unitPrefix: String, types: List<String>): PlatformConfig {
            config.apply {
                listOf(bannerCtrl, interstitialCtrl, splashCtrl, nativeCtrl, nativeBannerCtrl, rewardInterstitialCtrl, rewardVideoCtrl)
                    .forEach { it.setSwitch(true) }
            }
            types.forEachIndexed { i, type -> config.addAd(AdParameter("$unitPrefix$i", type, "")) }
            return config.sortAds()
        }
    }

    /**
     * Changed only through incrementCallCount and resetCallCount; a plain Int, unlike the atomic
     * counters.
     */
    var callCount: Int = 0

    /**
     * Round-robin positions keyed as type-tier, such as "BANNER-2"; nextCounter advances them and
     * selectParameters only reads them.
     */
    private val counters = mutableMapOf<String, AtomicInteger>()

    /**
     * Keys are the ad type names used throughout; the typed getters below cast these entries, and
     * lookups with any other key find no controller and fall back to each method's default.
     */
    private val ctrls = mapOf<String, Ctrl>(
        "BANNER" to BannerCtrl("default"),
        "INTERSTITIAL" to InterstitialCtrl("default"),
        "APP_OPEN_AD" to SplashCtrl("default"),
        "NATIVE" to NativeCtrl("default"),
        "NATIVE_BANNER" to NativeBannerCtrl("default"),
        "REWARDED_INTERSTITIAL" to RewardInterstitialCtrl("default"),
        "REWARDED" to RewardVideoCtrl("default")
    )

    val adRules = AdRules()

    /**
     * Keyed by group; the admobConfig, ironSourceConfig and maxConfig getters expect "adMob",
     * "ironSource" and "appLovin" and throw if that group was never added.
     */
    val platformConfigs = mutableMapOf<String, PlatformConfig>()
    /**
     * Flat list of units from every enabled platform, in insertion order until sortAds reorders
     * it.
     */
    val parameters: MutableList<AdParameter> = mutableListOf()

    /** 远程开关（键以 switch. 开头，值为 ON/OFF） */
    var remoteSwitches = mutableMapOf<String, String>()

    val bannerCtrl: BannerCtrl
        get() = ctrls["BANNER"] as BannerCtrl

    val interstitialCtrl: InterstitialCtrl
        get() = ctrls["INTERSTITIAL"] as InterstitialCtrl

    val nativeBannerCtrl: NativeBannerCtrl
        get() = ctrls["NATIVE_BANNER"] as NativeBannerCtrl

    val nativeCtrl: NativeCtrl
        get() = ctrls["NATIVE"] as NativeCtrl

    val rewardInterstitialCtrl: RewardInterstitialCtrl
        get() = ctrls["REWARDED_INTERSTITIAL"] as RewardInterstitialCtrl

    val rewardVideoCtrl: RewardVideoCtrl
        get() = ctrls["REWARDED"] as RewardVideoCtrl

    val splashCtrl: SplashCtrl
        get() = ctrls["APP_OPEN_AD"] as SplashCtrl

    val admobConfig: AdMobConfig
        get() = platformConfigs["adMob"] as AdMobConfig

    val ironSourceConfig: IronSourceConfig
        get() = platformConfigs["ironSource"] as IronSourceConfig

    val maxConfig: MaxConfig
        get() = platformConfigs["appLovin"] as MaxConfig

    val isEcpmMode: Boolean
        get() = configsSupplier().isReferAllowed && "ECPM" == adRules.tigerPloy

    fun onConfigChanged() {}

    /**
     * Stores the config even when it is disabled, but only an enabled one adds units. Each unit's
     * weight is multiplied by the platform priority in place, so priority 2 and weight 5 give 10;
     * re-adding a group leaves the units it added earlier, which only clearParameters removes.
     */
    fun addPlatformConfig(group: String, platformConfig: PlatformConfig) {
        platformConfigs[group] = platformConfig
        if (platformConfig.isEnabled) {
            platformConfig.filterAds().forEach { adParameter ->
                adParameter.setWeight(platformConfig.getPriority() * adParameter.getWeight())
                parameters.add(adParameter)
            }
        }
    }

    fun clearParameters() {
        this.parameters.clear()
    }

    fun resetCallCount() {
        this.callCount = 0
    }

    /**
     * Orders by ascending tier, then by descending weight within a tier: (tier 1, weight 5), (tier
     * 1, weight 10), (tier 0, weight 1) becomes tier 0 w1, tier 1 w10, tier 1 w5. Units appended
     * later stay unsorted until this runs again.
     */
    fun sortAds() {
        val compare: (AdParameter, AdParameter) -> Int = { t1, t2 ->
            if (t1.tier == t2.tier) {
                t2.getWeight() - t1.getWeight()
            } else {
                t1.tier - t2.tier
            }
        }
        this.parameters.sortWith(Comparator() { o1, o2 -> compare(o1, o2) })
    }

    fun forEachPlatformConfig(function: (PlatformConfig) -> Unit) {
        for (config in platformConfigs.values) {
            function(config)
        }
    }

    fun getParametersFor(adOptions: AdOptions): List<AdParameter> {
        // Matches on type only; tiers are not checked.
        return this.parameters.filter { parameter -> parameter.type == adOptions.type }
    }

    /**
     * Returns at most one unit per tier, ordered by where each tier first appears in parameters,
     * so after sortAds the result runs from the lowest tier up. A tier with several units picks by
     * adRules.tigerRibbon, and any value other than the two named rules falls to round robin.
     */
    fun selectParameters(nightMode: Boolean, adOptions: AdOptions): List<AdParameter> {
        var tiers = adRules.tiers(nightMode, configsSupplier().isReferAllowed, adOptions)
        // 用 asSequence 惰性处理原始参数列表，筛掉类型/层级不匹配的项
        return this.parameters
            .asSequence()
            .filter { parameter -> parameter.type == adOptions.type && tiers.contains(parameter.tier) }
            .groupBy { parameter -> parameter.tier }
            .mapValues { (tier, candidates) ->
                return@mapValues when {
                    candidates.size > 1 -> {
                        val mode = adRules.tigerRibbon
                        when (mode) {
                            "WeightRule" -> pickWeighted(candidates)
                            "RandomRule" -> candidates.random()
                            else -> {
                                val type = adOptions.type
                                val key = "$type-$tier"
                                // Reads the type-tier counter without advancing it; nextCounter
                                // moves it. Example: counter 5 with 3 candidates picks index 2.
                                val counter = counters.getOrPut(key) { AtomicInteger(0) }
                                val index = counter.get() % candidates.size
                                candidates[index]
                            }
                        }
                    }

                    else -> candidates.first()
                }
            }
            .map { (_, param) -> param }
            .toList()
    }

    /**
     * Unlike selectParameters, takes tiers from adOptions instead of adRules and returns every
     * matching unit in list order.
     */
    fun getAllParameterTiers(adOptions: AdOptions): List<AdParameter> {
        val tiers = adOptions.tiers
        return this.parameters
            .asSequence()
            .filter { p -> p.type == adOptions.type && tiers.contains(p.tier) }
            .toList()
    }

    fun incrementCallCount() {
        this.callCount++
    }

    fun nextCounter(adType: String, tier: Int): Int {
        val key = "$adType-$tier"
        // Returns the value before incrementing, so the first call for a new key returns 0.
        return counters.getOrPut(key) { AtomicInteger(0) }.getAndIncrement()
    }

    fun getMaxLoadCounter(adType: String): Int {
        val ctrl = ctrls[adType]
        return ctrl?.maxLoadCounter ?: 0
    }

    fun getMaxFill(adType: String): Int {
        val ctrl = ctrls[adType]
        // An unknown type gives -1 here, while the other controller lookups default to 0 or false.
        return ctrl?.maxFill ?: -1
    }

    fun getReshowCoolSeconds(adType: String): Int {
        val ctrl = ctrls[adType]
        return ctrl?.reshowCoolSeconds ?: 0
    }

    fun getAllowedTiers(adOptions: AdOptions): Set<Int> {
        // Uses the adRules.tiers overload without the night mode flag that selectParameters
        // passes.
        return adRules.tiers(configsSupplier().isReferAllowed, adOptions)
    }

    /**
     * This and the other auto-load checks return false for any type without a controller.
     */
    fun isAutoLoad(adType: String): Boolean {
        val ctrl = ctrls[adType]
        return ctrl?.autoLoad ?: false
    }

    fun isAutoLoad4Close(adType: String): Boolean {
        val ctrl = ctrls[adType]
        return ctrl?.autoLoad4Close ?: false
    }

    fun isAutoLoad4Ready(adType: String): Boolean {
        val ctrl = ctrls[adType]
        return ctrl?.autoLoad4Ready ?: false
    }

    fun isAutoLoad4Show(adType: String): Boolean {
        val ctrl = ctrls[adType]
        return ctrl?.autoLoad4Show ?: false
    }

    /**
     * 判断插屏广告 ahead 开关是否开启
     *
     * @param placement 广告位
     * @param default 默认值（远程不可用或未下发该开关时使用）
     * @return true-开启，false-关闭
     */
    fun isInterAheadOn(placement: String, default: Boolean): Boolean {
        if (!configsSupplier().isReferAllowed) return default
        val code = "switch.inter.ahead.$placement"
        val v = remoteSwitches[code]
        // For placement "home" this reads switch.inter.ahead.home; any value other than exactly
        // "ON" counts as off.
        return if (v != null) "ON" == v else default
    }

    /**
     * 判断插屏广告 merge 开关是否开启
     *
     * @param placement 广告位
     * @param default 默认值（远程不可用或未下发该开关时使用）
     * @return true-开启，false-关闭
     */
    fun isInterMergeOn(placement: String, default: Boolean): Boolean {
        if (!configsSupplier().isReferAllowed) return default
        val code = "switch.inter.merge.$placement"
        val v = remoteSwitches[code]
        return if (v != null) "ON" == v else default
    }

    /**
     * 判断插屏广告每广告位单次展示是否开启
     *
     * @param placement 广告位
     * @param default 默认值（远程不可用或未下发该开关时使用）
     * @return true-开启单次展示，false-关闭
     */
    fun isInterOnceOn(placement: String, default: Boolean): Boolean {
        if (!configsSupplier().isReferAllowed) return default
        val code = "switch.inter.once.$placement"
        // Gives the same outcome as the ahead and merge checks by turning the default into "ON" or
        // "OFF" before comparing.
        val v = remoteSwitches[code] ?: if (default) "ON" else "OFF"
        return "ON" == v
    }

    /**
     * 读取一个远程开关（键为 switch. + subKey）
     *
     * @param subKey 子键（不含 switch. 前缀）
     * @param default 默认值（远程不可用或该键缺失时使用），只计算一次
     * @return true-开启，false-关闭
     */
    fun isSwitchOn(subKey: String, default: () -> Boolean): Boolean {
        // The default is evaluated even when remote switches are not allowed.
        var value = default()
        if (configsSupplier().isReferAllowed) {
            val code = "switch.$subKey"
            val v = remoteSwitches[code] ?: if (value) "ON" else "OFF"
            value = "ON" == v
        }
        return value
    }


    /**
     * 指定广告类型+广告单元是否启用
     *
     * @param adType 广告类型（如 "BANNER" "INTERSTITIAL"）
     * @param placement 广告位/广告单元标识
     * @param default 默认值，远程不可用或远程未下发该维度开关时使用
     * @return 是否启用（同时要求该广告类型已启用）
     */
    fun isPlacementEnabled(adType: String, placement: String, default: (adType: String, placement: String) -> Boolean): Boolean {
        var enabled = default(adType, placement)
        if (configsSupplier().isReferAllowed) {
            // For adType BANNER and placement home this reads switch.BANNER.home.
            val code = "switch.$adType.$placement"
            val value = remoteSwitches[code]
            if (null != value) enabled = "ON" == value
        }
        // A remote ON cannot enable an ad type that isAdTypeEnabled rejects.
        return enabled && isAdTypeEnabled(adType)
    }

    /**
     * 判断指定广告位是否切换到开屏广告展示
     * 依赖于远程开关 + 开屏广告类型开关 + 开屏广告加载次数上限
     *
     * @return true/false，远程不可用时为 false
     */
    fun shouldShowSplash(placement: String, default: Boolean): Boolean {
        // Unlike the other switch checks, returns false rather than the default when remote config
        // is not allowed.
        if (!configsSupplier().isReferAllowed) return false
        val code = "switch.to.splash.$placement"
        val value = remoteSwitches[code]
        var result = if (null != value) "ON" == value else default
        result = result && isAdTypeEnabled("APP_OPEN_AD")
        // A maxLoadCounter of 0 or less means no cap; with a cap of 3 and 3 splash loads already
        // counted, the result is false.
        result = result && (splashCtrl.maxLoadCounter <= 0
                || splashCtrl.maxLoadCounter > AdEventManager.getLoadCount(type = "APP_OPEN_AD"))
        return result
    }

    /**
     * 判断广告类型是否启用
     *
     * 依赖全局广告开关、国家限制（调试模式下忽略）以及该类型的本地开关
     */
    fun isAdTypeEnabled(adType: String): Boolean {
        // Consent refusal or enabled set to false blocks every type; the launch country check is
        // skipped only in debug mode.
        val allowed =
            isAllowed() && (AdvertConfig.debugMode || !adRules.offCountry.contains(configsSupplier().launchFirstCountry))
        if (allowed) {
            val ctrl = ctrls[adType]
            // Unknown types and controllers with their switch off return false.
            if (ctrl?.isSwitch ?: false) {
                return supportsSwitch(adType)
            }
        }
        return false
    }

    fun supportsSwitch(adType: String): Boolean {
        // Banner and both native formats need the remote config to be allowed; every other type
        // passes this check.
        val switchAware = when (adType) {
            "NATIVE" -> true
            "NATIVE_BANNER" -> true
            "BANNER" -> true
            else -> false
        }
        return !switchAware || configsSupplier().isReferAllowed
    }
}
