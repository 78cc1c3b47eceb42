package mobi.elrozo.livemit.libs

import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter

/** A MAX native ad: a NativeUnit that keeps the loader, which renders its MaxAd into a view. */
class NativeAdUnit(val adLoader: MaxNativeAdLoader, adOptions: AdOptions, parameter: AdParameter, listener: AdUnitListener) :
    NativeUnit(adOptions, parameter, listener)
