/*
 * Wraps either network's banner view in a managed unit and exposes the view as userData for
 * whoever places it.
 */
package mobi.elrozo.livemit.libs

import android.view.View
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.ManagedAdUnit

/**
 * A banner of either network: its view (an AdMob AdView or a MAX MaxAdView) is the ad and the
 * unit's userData. A banner made for a container loads when its request calls performLoad.
 */
class BannerUnit(val ad: View, adOptions: AdOptions, parameter: AdParameter, listener: AdUnitListener) :
    ManagedAdUnit(adOptions, parameter, listener) {

    init {
        // Set at construction, so userData holds the view from the start.
        userData = ad
    }

    /**
     * Builds a fresh AdMob request on each load; a view of any other type loads nothing.
     */
    override fun performLoad() {
        when (ad) {
            is AdView -> ad.loadAd(AdRequest.Builder().build())
            is MaxAdView -> ad.loadAd()
        }
    }
}
