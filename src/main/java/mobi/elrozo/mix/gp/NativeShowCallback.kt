/*
 * Clears the container, adds the native ad view and makes the container visible on every call,
 * whatever Boolean is passed.
 */
package mobi.elrozo.mix.gp

import android.view.ViewGroup

import com.google.android.gms.ads.nativead.NativeAdView

import mobi.elrozo.livemit.libs.visible

internal class NativeShowCallback(
    private val container: ViewGroup,
    private val nativeAdView: NativeAdView
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        container.removeAllViews()
        container.addView(nativeAdView)
        container.visible()
    }
}
