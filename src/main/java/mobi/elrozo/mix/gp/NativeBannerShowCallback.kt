/*
 * Replaces the container's content with the given native ad view and makes the container visible,
 * ignoring the Boolean it is called with.
 */
package mobi.elrozo.mix.gp

import android.view.ViewGroup

import com.google.android.gms.ads.nativead.NativeAdView

import mobi.elrozo.livemit.libs.visible

internal class NativeBannerShowCallback(
    private val container: ViewGroup,
    private val nativeAdView: NativeAdView
) : (Boolean) -> Unit {

    override operator fun invoke(value: Boolean) {
        container.removeAllViews()
        container.addView(nativeAdView)
        container.visible()
    }
}
