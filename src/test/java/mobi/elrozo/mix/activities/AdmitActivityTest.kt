/*
 * Drives a small AdmitActivity subclass through Robolectric to check the interstitial, app-open
 * and in-layout ad behaviour the base class gives its screens. HostActivity records every AdInfo
 * passed to onAdShow and onAdClose, and each test reads those lists after AdmitTestRig.idle or a
 * main-looper idle has let queued loads and shows finish. Each test starts AdmitTestRig before
 * opening the screen. tearDown takes the opened controller through pause, stop and destroy, then
 * idles the rig again, so work queued by one test does not run inside the next.
 */
package mobi.elrozo.mix.activities

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import java.time.Duration
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.mix.AdmitTestRig
import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.widgets.AdmitAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A screen built on AdmitActivity with a native ad view and a banner view, as the app's screens have. */
class HostActivity : AdmitActivity() {
    /**
     * Every ad the base class reports as shown, in order; fullScreen filters this list and the
     * tests compare it by type and placement.
     */
    val shown = mutableListOf<AdInfo>()
    val closed = mutableListOf<AdInfo>()
    lateinit var nativeView: AdmitAdView
    lateinit var bannerView: AdmitAdView

    /**
     * Both AdmitAdViews take their settings from an attribute set, as if inflated from layout XML:
     * the native view gets admitTemplateType 201 and the banner gets admitAdType banner.
     */
    override fun onInitView() {
        nativeView = AdmitAdView(this, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.admitTemplateType, "201").build())
        bannerView = AdmitAdView(this, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.admitAdType, "banner").build())
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nativeView)
            addView(bannerView)
        })
    }

    /** The full-screen ads shown, leaving out the screen's own native ad and banner. */
    fun fullScreen() = shown.filter { it.getAdType() == "INTERSTITIAL" || it.getAdType() == "APP_OPEN_AD" }

    /**
     * The base class reaches the screen's two ad slots through this override and the next one.
     */
    override fun getPrimaryAdView() = nativeView

    override fun getSecondaryAdView() = bannerView

    override fun onAdShow(adInfo: AdInfo) {
        shown += adInfo
    }

    override fun onAdClose(adInfo: AdInfo, isReward: Boolean) {
        closed += adInfo
    }
}

@RunWith(AppTestRunner::class)
class AdmitActivityTest {
    /**
     * Kept so tearDown can end whichever activity the test opened; it stays null if a test opens
     * none.
     */
    private var controller: ActivityController<HostActivity>? = null

    private fun open(): HostActivity =
        Robolectric.buildActivity(HostActivity::class.java).also { controller = it }.setup().get()

    /**
     * Advances the main looper's clock, so delayed tasks such as the request made on layout and
     * the show on return from the background get to run.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After
    fun tearDown() {
        // Ends the opened activity's lifecycle, then drains the rig so work queued during the test
        // finishes before the next test starts.
        controller?.pause()?.stop()?.destroy()
        AdmitTestRig.idle()
    }

    @Test
    fun interstitialLoadsShowsAndOnCloseRuns() {
        AdmitTestRig.start()
        val activity = open()
        // Nothing has been loaded yet, so the home placement must not be ready.
        assertFalse(activity.isInterstitialReady("home"))

        activity.loadInterstitial()
        AdmitTestRig.idle()
        assertTrue(activity.isInterstitialReady("home"))

        var closedBy: AdInfo? = null
        // showInterstitial returns whether it showed; the lambda is a close callback for this one
        // call, checked alongside the activity-wide onAdClose.
        assertTrue(activity.showInterstitial("home") { closedBy = it })
        AdmitTestRig.idle()
        assertEquals(listOf("INTERSTITIAL" to "home"), activity.fullScreen().map { it.getAdType() to it.getPlacement() })
        assertEquals("home", closedBy?.getPlacement())
        assertEquals(1, activity.closed.size)
    }

    @Test
    fun interstitialsKeepTheCooldownBetweenThem() {
        // Configures a 30-second cooldown between interstitial shows.
        AdmitTestRig.start { it(AdmitTestRig.config(cooldownSeconds = 30), false) }
        val activity = open()
        activity.loadInterstitial()
        AdmitTestRig.idle()
        assertTrue(activity.showInterstitial("home"))
        AdmitTestRig.idle()

        activity.loadInterstitial()
        AdmitTestRig.idle()
        // Trace: 10 seconds after the first show, the new ad is loaded and ready, yet the show is
        // refused because 10 < 30; 21 more seconds bring the gap to 31, past the cooldown.
        AdmitTestRig.passTime(10)
        assertTrue(activity.isInterstitialReady("home"))
        assertFalse(activity.showInterstitial("home"))

        AdmitTestRig.passTime(21)
        assertTrue(activity.showInterstitial("home"))
        AdmitTestRig.idle()
        assertEquals(2, activity.fullScreen().size)
    }

    @Test
    fun dotCopyReshowsOnlyAfterAFirstAdMobShow() {
        AdmitTestRig.start()
        val activity = open()
        activity.loadInterstitial()
        AdmitTestRig.idle()
        activity.showInterstitial("home")
        AdmitTestRig.idle()
        // Waits for the event-counting coroutines so the close is recorded before closed is read.
        AdTestEnv.awaitEvents()
        val first = activity.closed.single()
        // Nothing is cached for the .DOT copy yet.
        assertFalse(activity.canReshowInterDot(false, first))

        // Loading again caches an ad, and after that the first close qualifies for a .DOT reshow.
        activity.loadInterstitial()
        AdmitTestRig.idle()
        assertTrue(activity.canReshowInterDot(false, first))
        assertFalse("an app-open ad qualifies only on a warm start", activity.canShowReshowDot(true,
            AdInfo("gp-open", "APP_OPEN_AD", "adMob", 1, "home")))
        // The copy is shown under the original placement with .DOT appended, as the assertion
        // below checks.
        assertTrue(activity.reshowInterDot(first.getPlacement()))
        AdmitTestRig.idle()
        AdTestEnv.awaitEvents()
        val copy = activity.closed.last()
        assertEquals("home.DOT", copy.getPlacement())
        activity.loadInterstitial()
        AdmitTestRig.idle()
        // A .DOT copy never leads to another one.
        assertFalse(activity.canReshowInterDot(false, copy))
    }

    @Test
    fun adViewsShowThePlaceholderThenTheNativeAdAndTheBanner() {
        AdmitTestRig.start()
        // Only create runs here, with no start or resume, so the native view still holds its
        // placeholder before any layout.
        val screen = Robolectric.buildActivity(HostActivity::class.java).also { controller = it }.create()
        val activity = screen.get()
        val placeholder = activity.nativeView.getChildAt(0)
        assertNotNull(placeholder.findViewById<TextView>(R.id.admit_ad_headline))
        assertFalse(placeholder is NativeAdView)
        // The placeholder has the native layout's headline but a disabled call-to-action, and it
        // is not yet a NativeAdView.
        assertFalse(placeholder.findViewById<TextView>(R.id.admit_ad_call_to_action).isEnabled)

        // The request goes out on the first layout.
        screen.start().resume().visible()
        // One second of looper time lets the request queued on layout complete, after which both
        // slots hold real ad views.
        idleFor(1)
        val native = activity.nativeView.getChildAt(0) as NativeAdView
        assertTrue(native.findViewById<TextView>(R.id.admit_ad_headline).text.isNotEmpty())
        assertTrue(activity.bannerView.getChildAt(0) is AdView)

        // destroy removes the ad view's children.
        activity.nativeView.destroy()
        assertEquals(0, activity.nativeView.childCount)
    }

    @Test
    fun returnFromBackgroundShowsTheAppOpenAd() {
        AdmitTestRig.start()
        val activity = open()
        activity.loadAppOpen()
        AdmitTestRig.idle()
        assertTrue(activity.isSplashReady())

        // Going to the background shows nothing; the app-open ad appears only after restart and
        // resume.
        controller!!.pause().stop()
        idleFor(1)
        assertTrue(activity.fullScreen().isEmpty())
        controller!!.restart().resume()
        idleFor(1)
        assertEquals(listOf("APP_OPEN_AD"), activity.fullScreen().map { it.getAdType() })
    }
}
