/*
 * Shows the banner in the container whatever value it is called with, and adds it with default
 * layout parameters instead of the handler's.
 */
package mobi.elrozo.mix.gp

import android.view.ViewGroup

import com.google.android.gms.ads.AdView

import mobi.elrozo.livemit.libs.BannerUnit
import mobi.elrozo.livemit.libs.visible

internal class BannerShowCallback(
    private val adUnit: BannerUnit,
    private val container: ViewGroup
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        (adUnit.ad as AdView?)?.also { v -> v.parent?.let { it as? ViewGroup }?.also {
            // The old parent keeps the banner's height as its minimum, so it keeps that size once
            // emptied.
            it.minimumHeight = v.height
            it.removeAllViews()
        }
        }
        container.removeAllViews()
        container.addView(adUnit.ad)
        container.visible()
    }
}
