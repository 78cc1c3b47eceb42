/*
 * Contract for one screen's ad session: readiness checks, shows that return whether an ad went
 * ahead, and loads. The interstitial and splash checks and showSplash default from to null; the
 * native checks and the other shows take it explicitly.
 */
package mobi.elrozo.mix.core

import android.view.ViewGroup
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.mix.config.info.AdOptions

/**
 * What one screen's ad session offers: readiness checks, shows and loads. A null `from` is the
 * screen's default placement.
 */
interface IAdmitAD {
    fun hasInterstitial(from: String? = null): Boolean
    fun hasSplash(from: String? = null): Boolean
    fun hasNative(from: String?): Boolean
    fun hasNativeBanner(from: String?): Boolean

    fun showInterstitial(from: String?, onClose: (adInfo: AdInfo) -> Unit): Boolean
    fun showNativeInter(from: String?, onClose: (adInfo: AdInfo) -> Unit): Boolean
    fun showSplash(from: String? = null, onFinish: (Boolean) -> Unit): Boolean
    fun showNative(adOptions: AdOptions, parent: ViewGroup): Boolean
    fun showNativeBanner(adOptions: AdOptions, parent: ViewGroup): Boolean
    fun createBanner(adOptions: AdOptions, parent: ViewGroup): Boolean

    fun loadAds(vararg adTypes: String)
    fun preloadAds()
}
