/*
 * Lets an ad session drive a screen without knowing its class. The session takes the activity,
 * placement and ad views from the host, checks isDestroy and getForeground before acting, and
 * reports load, show, close and click through callbacks that do nothing by default.
 */
package mobi.elrozo.livemit.libs

import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.mix.widgets.AdmitAdView

/**
 * A screen that hosts an ad session (mix.activities.AdmitActivity): it hands out its activity, its
 * placement and its ad views, and hears the session's ad events.
 */
interface AdActivityHost {
    fun getActivity(): AppCompatActivity

    /** The placement the screen's ads use when a call names none. */
    fun defaultPlacement(): String

    /** Whether the screen is finishing or gone, after which its ads stop. */
    fun isDestroy(): Boolean

    /** The ad views the session starts once the SDK is ready. */
    fun getPrimaryAdView(): AdmitAdView? = null

    /**
     * Null by default, like the primary view, so a screen without a second slot overrides nothing.
     */
    fun getSecondaryAdView(): AdmitAdView? = null

    fun syncAds()

    fun flushAds()

    fun getForeground(): Boolean

    fun onAdInit() {}

    fun onAdLoad(adInfo: AdInfo, isSuccess: Boolean) {}

    fun onAdShow(adInfo: AdInfo) {}

    fun onAdClose(adInfo: AdInfo, isReward: Boolean) {}

    fun onAdClick(adInfo: AdInfo) {}
}
