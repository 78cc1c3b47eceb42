/*
 * Places a loaded banner into the container when called with true; a false result leaves the
 * container unchanged.
 */
package mobi.elrozo.mix.gp

import android.view.ViewGroup

import com.google.android.gms.ads.AdView

import mobi.elrozo.livemit.libs.BannerUnit
import mobi.elrozo.livemit.libs.visible

internal class BannerAdLoadedCallback(
    private val adUnit: BannerUnit,
    private val container: ViewGroup,
    private val handler: GoogleHandler
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        // The banner is first removed from any previous parent, because a view that still has a
        // parent cannot be added to another one.
        if (value) {
            (adUnit.ad as AdView?)?.parent?.let { it as? ViewGroup }
                ?.also { it.removeAllViews() }
            container.removeAllViews()
            container.addView(adUnit.ad, handler.getBannerViewParameter())
            container.visible()
        }
    }
}
