/*
 * Binds one lazily created AdMit session to the screen and forwards lifecycle and foreground
 * events to it. The onPause, onResume, onRestart, onDestroy, onForeground and onBackground
 * callbacks go straight to that session. The loading and showing helpers wrap its load, has and
 * show calls under fixed type names. Subclasses tune the session's policy through ployConfig. The
 * reshow-dot checks pair a placement with its ".DOT" copy, so a reshow is offered only when that
 * copy already holds an interstitial.
 */
package mobi.elrozo.mix.activities

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.AdActivityHost
import mobi.elrozo.mix.AdMit
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdPloyConfig
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.BaseActivity

abstract class AdmitActivity : BaseActivity(), AdActivityHost {
    val adMit by lazy {
        AdMit.createInstance(this)
    }

    /**
     * The placement defaults to the concrete subclass's simple name, so each screen gets its own
     * slot unless it overrides defaultPlacement.
     */
    private val simpleName: String = this::class.java.simpleName
    override fun defaultPlacement(): String = simpleName

    override fun isDestroy(): Boolean = isFinishing || isDestroyed

    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun syncAds() {
        adMit.adxOnStart()
    }

    override fun flushAds() {
        adMit.checkAndPlayHangUpState()
    }

    var enabled = true

    /**
     * Foreground reporting reuses isBackCtrl, so its value is fixed at the first read.
     */
    override fun getForeground(): Boolean {
        return isBackCtrl
    }

    override fun onAfterViewInit() {
        adMit.onCreate()
    }

    /**
     * True only when the policy does not allow banners and the backCtrl config is non-empty. Being
     * lazy, it reads mPloyConfig once, so policy changes made after the first read are not seen.
     */
    val isBackCtrl by lazy {
        !adMit.mPloyConfig.isBannerPlayable() && Configs.getOrCreate(this).backCtrl.isNotEmpty()
    }

    /**
     * Every condition must hold. For example, an adMob INTERSTITIAL at "Home" with count 1 passes
     * if referrals and reshowDotAble are on, while the same ad at "Home.DOT" is refused. An
     * APP_OPEN_AD passes only when it is not a cold start.
     */
    inline fun canShowReshowDot(isColdStart: Boolean, adInfo: AdInfo): Boolean {
        return adInfo.getPlatform() == "adMob"
                && Configs.getOrCreate(this).isReferAllowed
                && AdvertConfig.instance.adRules.reshowDotAble
                && (adInfo.getAdType() == "INTERSTITIAL" || (!isColdStart && adInfo.getAdType() == "APP_OPEN_AD"))
                && adInfo.getCount() == 1
                && adInfo.getPlacement().endsWith(".DOT").not() // only an original placement, not a .DOT copy
    }

    /**
     * Also requires that the ".DOT" copy of the placement already has an interstitial, which is
     * the slot reshowInterDot shows from.
     */
    fun canReshowInterDot(isColdStart: Boolean, adInfo: AdInfo): Boolean {
        return canShowReshowDot(isColdStart, adInfo)
                && adMit.hasInterstitial(adInfo.getPlacement() + ".DOT")
    }

    fun isInterstitialReady(slot: String? = null): Boolean {
        return adMit.hasInterstitial(slot)
    }

    fun isSplashReady(slot: String? = null): Boolean {
        return adMit.hasSplash(slot)
    }

    /**
     * Runs the block with the session's policy as receiver and the isReferAllowed flag as its
     * Boolean argument.
     */
    open fun ployConfig(block: AdPloyConfig.(Boolean) -> Unit) {
        block(adMit.mPloyConfig, Configs.getOrCreate(this).isReferAllowed)
    }

    fun showInterOnce(isAuto: Boolean = false, onClose: ((AdInfo) -> Unit) = {}): Boolean {
        return adMit.showInterstitialOrMerge(isAuto, onClose = onClose)
    }

    // shows the interstitial cached under the placement's .DOT copy
    fun reshowInterDot(placement: String, onClose: ((AdInfo) -> Unit) = {}): Boolean {
        return adMit.showInterstitial("$placement.DOT", onClose)
    }

    fun showInterstitial(slot: String? = null, onClose: ((AdInfo) -> Unit) = {}): Boolean =
        adMit.showInterstitial(slot, onClose)


    /**
     * Only asks the session to preload ads; nothing is shown here.
     */
    fun showSplashAd() {
        adMit.preloadAds()
    }

    fun showSplashOnce(slot: String? = null, onFinish: (Boolean) -> Unit = {}): Boolean {
        return adMit.showSplashIfAllowed(slot, onFinish)
    }

    fun loadInterstitial() {
        adMit.loadAds("INTERSTITIAL")
    }

    /**
     * Looks up the switch "load.<tag>", for example "load.native" for tag "native", with default
     * supplied through the lambda.
     */
    fun isLoading(tag: String, default: Boolean): Boolean =
        AdvertConfig.instance.isSwitchOn("load.$tag") { default }

    fun loadNative() {
        adMit.loadAds("NATIVE")
    }

    fun loadAppOpen() {
        adMit.loadAds("APP_OPEN_AD")
    }

    @Keep
    override fun onPause() {
        super.onPause()
        adMit.onPause()
    }

    @Keep
    override fun onResume() {
        super.onResume()
        adMit.onResume()
    }

    @Keep
    override fun onRestart() {
        super.onRestart()
        adMit.onRestart()
    }

    @Keep
    override fun onStart() {
        super.onStart()
    }

    @Keep
    override fun onStop() {
        super.onStop()
    }

    @Keep
    override fun onDestroy() {
        super.onDestroy()
        // The session hears of destruction only after the activity's own teardown has run.
        adMit.onDestroy()
    }

    // ForegroundCallbacks tells only the last started screen; its ad session acts on it.
    override fun onForeground() {
        adMit.onForeground()
    }

    override fun onBackground() {
        adMit.onBackground()
    }
}
