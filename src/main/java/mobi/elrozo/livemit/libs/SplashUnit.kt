package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit

/** An app-open ad of either network; userData is the network's loaded ad. */
class SplashUnit(adOptions: AdOptions, parameter: AdParameter, listener: AdUnitListener) :
    AdUnit(adOptions, parameter, listener)
