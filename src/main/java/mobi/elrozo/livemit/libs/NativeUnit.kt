/*
 * Native ad unit, left open so the MAX native unit can extend it. showAsInterstitial passes only
 * the placement, not this unit, so the full-screen activity works from whatever is cached for that
 * placement.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity
import mobi.elrozo.mix.activities.AdmitFullScreenActivity
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdUnit

/** A native ad; userData is the network's native ad. It shows in a container or full screen. */
open class NativeUnit(adOptions: AdOptions, parameter: AdParameter, listener: AdUnitListener) :
    AdUnit(adOptions, parameter, listener) {

    /** Opens the full-screen native screen for this unit's placement, which shows it from the cache. */
    fun showAsInterstitial(activity: Activity) {
        AdmitFullScreenActivity.start(activity, options.placement)
    }
}
