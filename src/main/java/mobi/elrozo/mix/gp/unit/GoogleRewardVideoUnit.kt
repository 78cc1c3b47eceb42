/*
 * Records whether a reward was earned during a rewarded video and passes that flag to the listener
 * when the ad closes.
 */
package mobi.elrozo.mix.gp.unit

import mobi.elrozo.livemit.libs.AdUnitListener
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit

internal class GoogleRewardVideoUnit(
    adOptions: AdOptions,
    parameter: AdParameter,
    adListener: AdUnitListener
) : AdUnit(adOptions, parameter, adListener) {
    private var rewarded: Boolean = false
    internal val userEarnedRewardListener: (Boolean) -> Unit = { rewarded = it }
    fun isRewarded() = rewarded
    override fun notifyDismissed() {
        // Marks the unit destroyed first; if listenerRef holds no listener, the close is not
        // reported.
        setStatus(AdStatus.DESTROYED)
        (listenerRef.get())?.onAdClosed(options, parameter,isRewarded())
    }
}
