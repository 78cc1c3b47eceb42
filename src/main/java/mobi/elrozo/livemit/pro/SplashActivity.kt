/*
 * Shows a splash progress bar while it gets an opening ad, then opens the home screen or, on a
 * return from the background, just finishes. onInitView builds a 4-to-100 progress animator and
 * either sends the user to the policy or consent screen or starts the animator. onAdInit then
 * finds a ready ad or requests one. The first of a delayed post or a matching onAdLoad runs
 * tryNavigateNext, which pauses the progress and shows the ad; onAdClose or the progress's end
 * then calls toHomeActivity. Two atomic flags let the ad attempt and the navigation each pass at
 * most once.
 */
package mobi.elrozo.livemit.pro

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import com.gyf.immersionbar.ImmersionBar
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.livemit.libs.ActivitySplashBinding
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.intentOf
import mobi.elrozo.livemit.pro.app.ui.activity.PolicyActivity
import mobi.elrozo.mix.cmp.ui.CmpRequestActivity
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.ForegroundCallbacks

class SplashActivity : LiveBaseActivity() {
    private val bindingLazy = lazy { ActivitySplashBinding.inflate(layoutInflater) }

    private val fromForegroundLazy = lazy {
        // A launch intent without this extra counts as a cold launch, since the default is false.
        intent.getBooleanExtra(
            ForegroundCallbacks.KEY_FROM_FOREGROUND, false
        )
    }

    private var isFirstLaunch = true

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Cleared by the first toHomeActivity call, so the progress's end and onAdClose can both call
     * it but only one navigates.
     */
    private val homePending = AtomicBoolean(true)

    /**
     * Cleared by the first tryNavigateNext; onAnimationEnd reads it to learn whether an ad attempt
     * was made.
     */
    private val adPending = AtomicBoolean(true)

    // Splash-able means the app-open ad is used instead of an interstitial
    private val splashAbleLazy = lazy {
        // Example: refer allowed, cold launch, isOnLaunchToInterstitial true gives (true) &&
        // (false || false) = false, so an interstitial is used; with that rule false the result is
        // true, so app-open is used. Refer not allowed is always true.
        !Configs.getOrCreate(this).isReferAllowed ||
            (!isFromForeground() || !AdvertConfig.instance.adRules.isOnBecameForegroundToInterstitial) &&
            (isFromForeground() || !AdvertConfig.instance.adRules.isOnLaunchToInterstitial)
    }

    // Launches coming back from the background get their own placement
    private val placementLazy = lazy {
        if (isFromForeground())
            "${this::class.java.simpleName}.F"
        else
            this::class.java.simpleName
    }

    override val myBinding: ActivitySplashBinding by bindingLazy

    /**
     * Gives "SplashActivity" on a cold launch and "SplashActivity.F" after a return from the
     * background.
     */
    override fun defaultPlacement(): String
        { return placementLazy.value }

    private lateinit var progressView: ProgressBar

    private lateinit var animator: ValueAnimator

    private fun isFromForeground(): Boolean {
        return fromForegroundLazy.value
    }

    private fun isSplashAble(): Boolean {
        return splashAbleLazy.value
    }

    override fun onInitToolBar() {
        val immersionBar = ImmersionBar.with(
            this, false
        )
        immersionBar.statusBarDarkFont(!Configs.getOrCreate(this).isDarkMode)
        immersionBar.init()
        registerBackPressed {}
    }

    override fun onInitValue(bundle: Bundle?) {
        super.onInitValue(bundle)
        ployConfig {
            // Auto-show is off, so the splash ad appears only when this class calls its show
            // methods.
            setAutoShowSplashEnabled(false)
        }
    }

    private fun tryNavigateNext() {
        // Only the first call gets past this. The delayed post and onAdLoad can both reach it,
        // but the ad is requested once.
        if (!adPending.getAndSet(false)) {
            return
        }

        if (isDestroy()) {
            return
        }

        // Pausing keeps the progress from reaching its end, which would call toHomeActivity while
        // the ad is on screen.
        animator.pause()

        // Both show calls return whether an ad was actually shown.
        val shown = if (!isSplashAble()) {
            showInterstitial()
        } else {
            showSplashOnce()
        }
        // An ad that can't be shown never closes: the progress goes on to home instead.
        if (!shown) animator.resume()
    }

    /**
     * Synchronized together with the flag, so concurrent calls still pass only once.
     */
    @Synchronized
    private fun toHomeActivity() {
        if (!homePending.getAndSet(false)) {
            return
        }

        // A return from the background starts no new screen; a cold launch finishes only once
        // MainActivity is started.
        if (isFromForeground()) {
            finish()
        } else {
            toActivity(
                intentOf(this, MainActivity::class),
                callback = { finish() })
        }
    }

    override fun onInitView() {
        progressView = myBinding.splashProgressbar
        // The progress starts at 4, not 0, so the bar is never empty.
        animator = ValueAnimator.ofInt(4, 100).apply {
            interpolator = DecelerateInterpolator(1.5f)
            // Example: cold launch with refer allowed runs for 10000 ms; a return from the
            // background or refer not allowed runs for 7000 ms.
            duration = if (!isFromForeground() && Configs.getOrCreate(this@SplashActivity).isReferAllowed) 10000L else 7000L
            addUpdateListener { animation ->
                progressView.progress = animation.animatedValue as Int
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // adPending is still true only if no splash ad was shown. In that case the
                    // dot interstitial gets a last chance before home.
                    if (!isFromForeground() && Configs.getOrCreate(this@SplashActivity).isReferAllowed && adPending.get() &&
                        AdvertConfig.instance.adRules.reshowDotAble && isInterstitialReady(
                            "${defaultPlacement()}.DOT"
                        )
                    ) {
                        // When the dot interstitial does start, navigation waits for its
                        // onAdClose.
                        if (!reshowInterDot(defaultPlacement())) {
                            toHomeActivity()
                        }
                    } else {
                        toHomeActivity()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        // The policy and consent screens return to SplashActivity afterwards. This instance ends
        // without starting the progress.
        if (!isFromForeground() && !Configs.getOrCreate(this).isAgreePolicy) {
            toActivity(intentOf(this, PolicyActivity::class)) { finish() }
        } else if (!isFromForeground() &&
            CmpManager.isRequestPending()
        ) {
            // SplashActivity is passed as the screen to come back to after consent.
            CmpRequestActivity.launch(
                this@SplashActivity,
                SplashActivity::class.java
            )
            finish()
        } else {
            // Guards against starting the progress twice on this animator.
            if (!animator.isStarted) {
                animator.start()
            }
        }
    }

    override fun onAdClose(adInfo: AdInfo, isReward: Boolean) {
        // On a cold launch a closed ad may chain a dot interstitial; its close returns here, and
        // if it can't start, home follows at once.
        if (!isFromForeground() && canReshowInterDot(false, adInfo)) {
            if (!reshowInterDot(adInfo.getPlacement()) {}) {
                toHomeActivity()
            }
        } else {
            toHomeActivity()
        }
    }

    override fun onAdInit() {
        super.onAdInit()

        // With refer not allowed no ad is requested and the progress alone leads home.
        if (!Configs.getOrCreate(this).isReferAllowed) {
            return
        }

        // A ready ad is shown 2000 ms later. Otherwise one is loaded, at once after a return from
        // the background or after a delay on a cold launch: 1000 ms for interstitials, 500 ms for
        // app-open. The load then reaches tryNavigateNext through onAdLoad.
        if (!isSplashAble()) {
            if (isInterstitialReady()) {
                handler.postDelayed({ tryNavigateNext() }, 2000)
            } else {
                if (isFromForeground()) {
                    loadInterstitial()
                } else {
                    handler.postDelayed({ loadInterstitial() }, 1000)
                }
            }
        } else {
            if (isSplashReady()) {
                handler.postDelayed({ tryNavigateNext() }, 2000)
            } else {
                if (isFromForeground()) {
                    loadAppOpen()
                } else {
                    handler.postDelayed({ loadAppOpen() }, 500)
                    if (isFirstLaunch && Configs.getOrCreate(this).isReferAllowed &&
                        AdvertConfig.instance.adRules.reshowDotAble
                    ) {
                        // On the first launch with dot reshow enabled, a splash ad is also shown
                        // 1000 ms in.
                        handler.postDelayed({ showSplashAd() }, 1000)
                    }
                }
            }
        }
    }

    override fun onAdShow(adInfo: AdInfo) {
        super.onAdShow(adInfo)
        if (!isFromForeground() && !isFirstLaunch && canShowReshowDot(
                false,
                adInfo
            )
        ) {
            showSplashAd()
        }
    }

    override fun onAdLoad(adInfo: AdInfo, isSuccess: Boolean) {
        super.onAdLoad(adInfo, isSuccess)
        // && binds tighter than ||, so this is (interstitial and not splash-able) or (app-open and
        // splash-able). isSuccess is not checked: after a failed load, tryNavigateNext shows
        // nothing and the progress resumes.
        if (adInfo.getAdType() == "INTERSTITIAL" &&
            !isSplashAble() ||
            adInfo.getAdType() == "APP_OPEN_AD" &&
            isSplashAble()
        ) {
            tryNavigateNext()
        }
    }

    // A destroyed splash neither loads nor shows ads, nor navigates: its posts and the progress's
    // end listener go before the cancel.
    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending post: delayed loads, shows and tryNavigateNext.
        handler.removeCallbacksAndMessages(null)
        animator.removeAllListeners()
        animator.cancel()
    }
}
