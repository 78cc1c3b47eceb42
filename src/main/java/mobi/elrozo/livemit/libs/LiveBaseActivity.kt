/*
 * Base for the app's screens: it sets the subclass's view binding as content right after
 * AdmitActivity applies the theme. It also gives screens short calls to reload ads, run an action
 * after an interstitial and load a placement's interstitial ahead of time. myBinding is read
 * inside initTheme, so it must be usable that early.
 */
package mobi.elrozo.livemit.libs

import android.os.Bundle
import androidx.viewbinding.ViewBinding
import mobi.elrozo.mix.activities.AdmitActivity
import mobi.elrozo.mix.config.info.AdOptions

/**
 * The app's base screen: AdmitActivity's ad session, with the screen's view binding as its content.
 */
abstract class LiveBaseActivity : AdmitActivity() {
    abstract val myBinding: ViewBinding

    override fun initTheme(savedInstanceState: Bundle?) {
        super.initTheme(savedInstanceState)
        // The theme is set by now; the layout goes in before the onInit* hooks use its views.
        setContentView(myBinding.root)
    }

    /** Loads the screen's ads again. */
    open fun refreshAds() {
        adMit.loadAds()
    }

    /** Shows an interstitial and runs [block] once it closes, or at once when none is shown. */
    fun showAdThen(block: () -> Unit) {
        // When showInterstitial returns false, nothing was shown, so block runs here instead of
        // from onClose.
        if (!showInterstitial(onClose = { block() })) {
            block()
        }
    }

    /** Loads the interstitial that [reshowInterDot] shows for [placement] (its ".DOT" copy). */
    fun loadAd(placement: String) {
        adMit.showAdOptions(AdOptions.getFactory().createInterstitialOptions(this, "$placement.DOT"))
    }
}
