package mobi.elrozo.mix.config.info

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.usecase.ISetupInitializer

/**
 * Default masks: adFlags 33 is binary 100001, so bits 0 and 5 are set (ENABLED and SHOW), with
 * load, click and reward off; appOpenFlags 3 sets bits 0 and 1; the other masks set bit 0
 * only.
 */
class AdPloyConfig(val placement: String,private var adFlags: Int = 33, private var appOpenFlags: Int = 3, private var nativeFlags: Int = 1, private var nativeBannerFlags: Int = 1, private var bannerFlags:Int= 1) {

    /**
     * These switches are independent of the flag masks and start on.
     */
    private var sdkSwitch: Boolean = true
    private var loadSwitch: Boolean = true
    private var showSwitch: Boolean = true

    companion object {

        private fun isBitSet(flags: Int, index: Int): Boolean {
            // The index must stay below 31, because bit 31 makes the result negative and this
            // would read false.
            return (flags and (1 shl index)) > 0
        }

        private fun withBit(bit: Boolean, flags: Int, index: Int): Int {
            return if (bit) {
                flags or (1 shl index)
            } else {
                // Only the chosen bit is cleared; clearing bit 5 of 33 leaves 1.
                flags and (1 shl index).inv()
            }
        }

        // Bit positions inside the flag masks
        private val ENABLED_BIT=0
        private val LOAD_BIT=1
        private val CLICK_BIT=4
        private val SHOW_BIT=5
        private val REWARD_BIT=6
    }

    fun setAdEnabled(enabled: Boolean){
        adFlags = withBit(enabled,adFlags, ENABLED_BIT)
    }
    fun setBannerEnabled(enabled: Boolean){
        bannerFlags = withBit(enabled,bannerFlags, ENABLED_BIT)
    }
    fun setNativeEnabled(enabled: Boolean){
        nativeFlags = withBit(enabled,nativeFlags, ENABLED_BIT)
    }
    fun setAutoShowSplashEnabled(enabled: Boolean){
        appOpenFlags = withBit(enabled,appOpenFlags, LOAD_BIT)
    }
    fun setNativeBannerEnabled(enabled: Boolean){
        nativeBannerFlags = withBit(enabled,nativeBannerFlags, ENABLED_BIT)
    }
    fun setClickEnabled(enabled: Boolean){
        adFlags = withBit(enabled,adFlags, CLICK_BIT)
    }
    fun setRewardEnabled(enabled: Boolean){
        adFlags = withBit(enabled,adFlags, REWARD_BIT)
    }
    fun setShowEnabled(enabled: Boolean){
        adFlags = withBit(enabled,adFlags, SHOW_BIT)
    }

    fun isBannerPlayable(): Boolean {
        // The click bit counts only while the referrer is allowed, and the result is false whenever
        // the auto-load bit is set.
        return AdvertConfig.instance.isInterAheadOn(
            placement,
            Configs.getOrCreate(ISetupInitializer.APPLICATION).isReferAllowed && isBitSet(adFlags, CLICK_BIT)
        ) && !isAutoLoadEnabled()
    }
    fun isShowSwitch(): Boolean {
        return showSwitch
    }
    fun setShowSwitch(showSwitch: Boolean) {
        this.showSwitch = showSwitch
    }
    fun isAutoLoadEnabled(): Boolean {
        return isBitSet(adFlags, LOAD_BIT)
    }
    fun isBannerSwitchOn(): Boolean {
        // The callback ignores both arguments and answers from the banner enable bit alone.
        return AdvertConfig.instance.isPlacementEnabled("BANNER",placement) { _, _ ->
            isBitSet(bannerFlags, ENABLED_BIT)
        }
    }

    fun isNativeSwitchOn(): Boolean {
        return AdvertConfig.instance.isPlacementEnabled("NATIVE",placement) { _, _ ->
            isBitSet(nativeFlags, ENABLED_BIT)
        }
    }

    fun isNativeBannerSwitchOn(): Boolean {
        return AdvertConfig.instance.isPlacementEnabled("NATIVE_BANNER",placement) { _, _ ->
            isBitSet(nativeBannerFlags, ENABLED_BIT)
        }
    }

    fun isInterSwitchOn(): Boolean {
        return AdvertConfig.instance.isPlacementEnabled("INTERSTITIAL",placement) { _, _ ->
            isBitSet(adFlags, ENABLED_BIT)
        }
    }

    fun isInterstitialShowable(): Boolean {
        return AdvertConfig.instance.isInterOnceOn(placement,isBitSet(adFlags, SHOW_BIT))
    }

    fun isEnableMergeInter(): Boolean {
        return AdvertConfig.instance.isInterMergeOn(placement,isBitSet(adFlags,REWARD_BIT))
    }

    fun isSdkSwitch(): Boolean {
        return sdkSwitch
    }
    fun setSdkSwitch(sdkSwitch: Boolean) {
        this.sdkSwitch = sdkSwitch
    }

    fun setLoadSwitch(loadSwitch: Boolean) {
        this.loadSwitch = loadSwitch
    }

    fun isLoadSwitch(): Boolean {
        return loadSwitch
    }

    fun isEnableAutoShowSplash(): Boolean {
        return AdvertConfig.instance.shouldShowSplash(placement, isBitSet(appOpenFlags, LOAD_BIT))
    }
    fun isAdPlacementAble(type:String,placement:String): Boolean {
        // The placement parameter shadows the property, and any type not listed answers true, so
        // it never blocks.
        return AdvertConfig.instance.isPlacementEnabled(type,placement) {
                adType, _ ->
            when(adType){
                "BANNER" -> isBitSet(bannerFlags, ENABLED_BIT)
                "NATIVE_BANNER" -> isBitSet(nativeBannerFlags, ENABLED_BIT)
                "NATIVE" -> isBitSet(nativeFlags, ENABLED_BIT)
                "INTERSTITIAL" -> isBitSet(adFlags, ENABLED_BIT)
                "APP_OPEN_AD" -> isBitSet(appOpenFlags, ENABLED_BIT)
                else -> true
            }
        }
    }

    // The screen's ad state, kept while it lives (AdmitInstance reads and sets it).
    private val interOnce = AtomicBoolean(false)
    private val splashOnce = AtomicBoolean(false)
    private var timeToShowIns = false
    private var needToShowInsPostClick = false
    private var needToShowAppOpen = false

    /** True on the first call only: the screen's one-time interstitial may run. */
    fun claimInterOnce(): Boolean = interOnce.compareAndSet(false, true)

    /** True on the first call only: the screen's one-time app-open ad may run. */
    fun claimSplashOnce(): Boolean = splashOnce.compareAndSet(false, true)

    /** Raised when an automatic interstitial was skipped, so the next chance may show one; an ad shown lowers it. */
    fun setIsTimeToShowInsStatus(status: Boolean) {
        timeToShowIns = status
    }

    fun checkAutoShowStatus(): Boolean = timeToShowIns

    fun setIsNeedToShowInsPostClickStatus(status: Boolean) {
        needToShowInsPostClick = status
    }

    fun setIsNeedToShowAppOpenStatus(status: Boolean) {
        needToShowAppOpen = status
    }

    fun isNeedShowAppOpenStatus(): Boolean = needToShowAppOpen

    /** Full-screen ads show only while the app is in the foreground. */
    fun checkForegroundState(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** Whether a missing interstitial of this scene falls back to a native one (remote switch.merge.native.<placement>). */
    fun isEnableMergeInterNative(): Boolean = AdvertConfig.instance.isSwitchOn("merge.native.$placement") { false }
}
