/*
 * An open class rather than an interface: a screen subclasses it with adType fixed at construction
 * and overrides just the events it handles.
 */
package mobi.elrozo.livemit.libs

/**
 * A screen's listener for the events of one ad type. Every callback is a no-op until overridden.
 */
open class AdTypeListener(val adType: String) {
    open fun onAdLoaded(loaded: Boolean, adInfo: AdInfo) {}

    open fun onAdLoadFail(adInfo: AdInfo, errMsg: String?) {}

    open fun onAdShown(adInfo: AdInfo) {}

    open fun onAdClosed(adInfo: AdInfo, isReward: Boolean) {}
}
