/*
 * Rewarded interstitial that records the earned-reward callback in a flag and reports it on close.
 * notifyDismissed marks the unit destroyed and passes rewarded to the listener when listenerRef
 * still holds one. If the ad closes before any reward, rewarded stays false.
 */
package mobi.elrozo.livemit.libs

import com.google.android.gms.ads.OnUserEarnedRewardListener
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit

/** An AdMob rewarded interstitial; its close reports whether the reward was earned. */
class RewardInterstitialUnit(adOptions: AdOptions, parameter: AdParameter, listener: AdUnitListener) :
    AdUnit(adOptions, parameter, listener) {
    private var rewarded = false

    /** Given to the ad's show: the reward comes before the dismissal. */
    val rewardListener = OnUserEarnedRewardListener { rewarded = true }

    override fun notifyDismissed() {
        status = AdStatus.DESTROYED
        listenerRef.get()?.onAdClosed(options, parameter, rewarded)
    }
}
