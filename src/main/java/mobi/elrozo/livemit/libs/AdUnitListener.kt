/*
 * The callbacks an ad unit uses to report its life, from load through show, close, click and paid
 * revenue. Each call carries the unit's options and parameter, so one listener can serve many
 * units.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdRevenueValue

/**
 * What a loaded ad unit reports, under the names AdUnit calls. onAdClick comes through
 * AdUnit.notifyDestroyed, which the handlers call on a click.
 */
interface AdUnitListener {
    fun onAdLoaded(options: AdOptions, parameter: AdParameter)

    fun onAdLoadFailed(options: AdOptions, parameter: AdParameter, error: String?)

    fun onAdShown(options: AdOptions, parameter: AdParameter)

    fun onAdClosed(options: AdOptions, parameter: AdParameter, isReward: Boolean)

    fun onAdClick(options: AdOptions, parameter: AdParameter)

    fun onAdPaid(options: AdOptions, parameter: AdParameter, adRevenueValue: AdRevenueValue)
}
