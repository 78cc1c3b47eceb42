/*
 * Mutable target for the remote ad config: global switches and limits, a default ctrl per ad type,
 * and a list of networks that each carry their own per-type ctrls and units. Every field has a
 * default, so even an empty JSON object yields a complete config.
 */
package mobi.elrozo.mix.config.info.ol

import mobi.elrozo.livemit.libs.AdRules
import mobi.elrozo.livemit.libs.BannerCtrl
import mobi.elrozo.livemit.libs.InterstitialCtrl
import mobi.elrozo.livemit.libs.NativeBannerCtrl
import mobi.elrozo.livemit.libs.NativeCtrl
import mobi.elrozo.livemit.libs.RewardInterstitialCtrl
import mobi.elrozo.livemit.libs.RewardVideoCtrl
import mobi.elrozo.livemit.libs.SplashCtrl

/**
 * The online ad config (remote config key "admit_config"), parsed by Gson: the JSON keys are the
 * field names below, and a missing key keeps its default. The ctrl objects take Ctrl's fields
 * (isSwitch, autoLoad, maxFill, maxLoadCounter, ...), native and banner ctrls also reuseCount;
 * commonCtrl takes AdRules' fields.
 */
class OLConfigInfo {
    var minVersion = 0
    var isAnalytics = true
    var adDays = 0
    var isSwitch = true
    var parameters: Map<String, String> = emptyMap()
    var upgradeVersion = 0
    var referrersSwitch = true
    /**
     * These default referrer keys apply only when the JSON leaves out referrerKeys.
     */
    var referrerKeys: Set<String> = setOf("fb4a", "admit")
    var connectCtrlRate: IntArray = intArrayOf(30, 90, 100, 100, 100, 90)
    var themeMode = "dark"
    var themeColor = "green"
    var backCtrl: IntArray = intArrayOf()
    var commonCtrl = AdRules()
    /**
     * The top-level ctrls hold one per ad type; each AdPlatform repeats the same set for its own
     * network.
     */
    var bannerCtrl = BannerCtrl()
    var nativeCtrl = NativeCtrl()
    var nativeBannerCtrl = NativeBannerCtrl()
    var interstitialCtrl = InterstitialCtrl()
    var splashCtrl = SplashCtrl()
    var rewardInterstitialCtrl = RewardInterstitialCtrl()
    var rewardVideoCtrl = RewardVideoCtrl()
    /**
     * Defaults to an empty list, so a config without ads names no network.
     */
    var ads: MutableList<AdPlatform> = mutableListOf()

    /** One ad network ("adMob", "appLovin", ...); weight orders the networks and scales their units. */
    class AdPlatform {
        var group = ""
        // Both network and unit weight default to 1 when the JSON omits them.
        var weight = 1
        var appKey = ""
        var isSwitch = true
        var bannerCtrl = BannerCtrl()
        var nativeCtrl = NativeCtrl()
        var nativeBannerCtrl = NativeBannerCtrl()
        var interstitialCtrl = InterstitialCtrl()
        var splashCtrl = SplashCtrl()
        var rewardInterstitialCtrl = RewardInterstitialCtrl()
        var rewardVideoCtrl = RewardVideoCtrl()
        var units: MutableList<Placement> = mutableListOf()
    }

    /** One ad unit of a network; maxLoadCounter caps its loads per day (0: no cap). */
    class Placement {
        var code = ""
        /**
         * type and tags are plain strings, unchecked here, and empty when omitted.
         */
        var type = ""
        var tags = ""
        var weight = 1
        var tier = 2
        var maxLoadCounter = 0
        /**
         * Per-unit extra settings as string pairs; empty when omitted.
         */
        var parameter: Map<String, String> = emptyMap()
    }
}
