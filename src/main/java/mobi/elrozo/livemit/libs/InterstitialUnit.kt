package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit

/** An interstitial of either network; userData is the network's loaded ad. */
class InterstitialUnit(adOptions: AdOptions, parameter: AdParameter, listener: AdUnitListener) :
    AdUnit(adOptions, parameter, listener)
