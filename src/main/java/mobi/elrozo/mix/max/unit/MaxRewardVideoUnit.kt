/*
 * Rewarded-video unit that keeps the latest reward outcome reported through its listener lambda
 * and passes it to the close callback on dismissal.
 */
package mobi.elrozo.mix.max.unit

import mobi.elrozo.livemit.libs.AdUnitListener
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit

internal class MaxRewardVideoUnit(
    adOptions: AdOptions,
    parameter: AdParameter,
    adListener: AdUnitListener
) : AdUnit(adOptions, parameter, adListener) {

    var rewardEarned: Boolean = false
        private set

    /**
     * Each call overwrites the flag, so a later false report clears an earlier true one.
     */
    val userEarnedRewardListener: (isEarned: Boolean) -> Unit = {
        rewardEarned = it
    }

    override fun notifyDismissed() {
        status = AdStatus.DESTROYED
        listenerRef.get()?.run {
            onAdClosed(options, parameter, rewardEarned)
        }
    }
}
