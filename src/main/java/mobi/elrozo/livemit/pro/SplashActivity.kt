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
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.IntentUtil
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.SpConfig
import mobi.elrozo.mix.cmp.ui.CmpRequestActivity
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.toolkit.core.ForegroundCallbacks

class SplashActivity : LiveBaseActivity() {
    private val bindingLazy = lazy { ActivitySplashBinding.inflate(layoutInflater) }

    private val fromForegroundLazy = lazy {
        intent.getBooleanExtra(
            ForegroundCallbacks.KEY_FROM_FOREGROUND, false
        )
    }

    private var isFirstLaunch = true

    private val handler = Handler(Looper.getMainLooper())

    /**
     * True means navigation to home is still pending. Only the first caller of getAndSet(false)
     * proceeds, so the animation end and an ad close cannot both open home.
     */
    private val homeNavigated = AtomicBoolean(true)

    private val adNavigated = AtomicBoolean(true)

    // Splash-able means the app-open ad is used instead of an interstitial
    private val splashAbleLazy = lazy {
        // Interstitials disabled always gives app-open. Otherwise the rule for this launch kind
        // decides. For example, a cold launch with isOnLaunchToInterstitial set uses an
        // interstitial.
        !SpConfig.getInstance(this).isInterstitialEnabled() ||
            (!isFromForeground() || !AdvertConfig.getInstance().adRules.isOnBecameForegroundToInterstitial) &&
            (isFromForeground() || !AdvertConfig.getInstance().adRules.isOnLaunchToInterstitial)
    }

    // Launches coming back from the background get their own placement
    private val placementLazy = lazy {
        if (isFromForeground())
            "${this::class.java.simpleName}.F"
        else
            this::class.java.simpleName
    }

    override val myBinding: ActivitySplashBinding by bindingLazy

    override val mPlacement: String
        get() { return placementLazy.value }

    private lateinit var progressView: ProgressBar

    private lateinit var animator: ValueAnimator

    private fun isFromForeground(): Boolean {
        return fromForegroundLazy.value
    }

    private fun isSplashAble(): Boolean {
        return splashAbleLazy.value
    }

    override fun onInitToolBar() {
        val immersionBar = ImmersionBar.o0(
            this, false
        )
        immersionBar.f0(!DisplayUtils.isDarkMode(this))
        immersionBar.D()
        // The empty handler swallows back presses during the splash.
        registerBackPressed {}
    }

    override fun onInitValue(bundle: Bundle?) {
        super.onInitValue(bundle)
        withConfig {
            setNativeBannerEnabled(false)
        }
    }

    private fun tryNavigateNext() {
        // Only the first call gets past this. The delayed post and onAdShown can both reach it,
        // but the ad is requested once.
        if (!adNavigated.getAndSet(false)) {
            return
        }

        if (isClosing()) {
            return
        }

        // Pausing holds the progress so onAnimationEnd cannot navigate home while the ad is on
        // screen.
        animator.pause()

        if (!isSplashAble()) {
            showInterstitial()
        } else {
            showAppOpen()
        }
    }

    @Synchronized
    private fun toHomeActivity() {
        if (!homeNavigated.getAndSet(false)) {
            return
        }

        // A return from background just closes the splash to reveal the screen beneath. A cold
        // launch opens MainActivity and finishes once that navigation completes.
        if (isFromForeground()) {
            finish()
        } else {
            navigate(
                IntentUtil.newIntent(this, MainActivity::class),
                completion = { finish() })
        }
    }

    override fun initAnimator() {
        progressView = myBinding.splashProgressbar
        animator = ValueAnimator.ofInt(4, 100).apply {
            interpolator = DecelerateInterpolator(1.5f)
            // Cold launches with interstitials get 10 s of progress from 4 to 100, and others get
            // 7 s.
            duration = if (!isFromForeground() && SpConfig.getInstance(this@SplashActivity).isInterstitialEnabled()) 10000L else 7000L
            addUpdateListener { animation ->
                progressView.progress = animation.animatedValue as Int
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // adNavigated is still true only if no splash ad was shown. In that case the
                    // dot interstitial gets a last chance before home.
                    if (!isFromForeground() && SpConfig.getInstance(this@SplashActivity).isInterstitialEnabled() && adNavigated.get() &&
                        AdvertConfig.getInstance().adRules.reshowDotAble && isInterstitialReady(
                            "$mPlacement.DOT"
                        )
                    ) {
                        if (!showDotInterstitial(mPlacement)) {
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
        // The consent screen returns to SplashActivity afterwards. This instance ends without
        // starting the progress.
        if (!isFromForeground() &&
            CmpManager.isRequestPending()
        ) {
            CmpRequestActivity.launch(
                this@SplashActivity,
                SplashActivity::class.java
            )
            finish()
        } else {
            if (!animator.isStarted) {
                animator.start()
            }
        }
    }

    override fun onAdClose(adInfo: AdInfo, isFullScreen: Boolean) {
        if (!isFromForeground() && canReshowInterDot(false, adInfo)) {
            // If no reshow happens, go home directly.
            if (!reshowInterDot(adInfo.placementId()) {}) {
                toHomeActivity()
            }
        } else {
            toHomeActivity()
        }
    }

    override fun scheduleSplash() {
        super.scheduleSplash()

        // Without ads, only the progress animation leads to home.
        if (!SpConfig.getInstance(this).isAdEnabled()) {
            return
        }

        if (!isSplashAble()) {
            if (hasInterstitialCache()) {
                handler.postDelayed({ tryNavigateNext() }, 2000)
            } else {
                if (isFromForeground()) {
                    // A return from background loads at once, and a cold launch waits a moment
                    // first.
                    loadInterstitial()
                } else {
                    handler.postDelayed({ loadInterstitial() }, 1000)
                }
            }
        } else {
            if (hasAppOpenCache()) {
                handler.postDelayed({ tryNavigateNext() }, 2000)
            } else {
                if (isFromForeground()) {
                    loadAppOpen()
                } else {
                    handler.postDelayed({ loadAppOpen() }, 500)
                    if (isFirstLaunch && SpConfig.getInstance(this).isInterstitialEnabled() &&
                        AdvertConfig.getInstance().adRules.reshowDotAble
                    ) {
                        handler.postDelayed({ showSplashAd() }, 1000)
                    }
                }
            }
        }
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        super.onAdLoaded(adInfo)
        if (!isFromForeground() && !isFirstLaunch && canShowReshowDot(
                false,
                adInfo
            )
        ) {
            showSplashAd()
        }
    }

    override fun onAdShown(adInfo: AdInfo, isFullScreen: Boolean) {
        super.onAdShown(adInfo, isFullScreen)
        // && binds tighter than ||, so only the ad type matching the chosen mode advances
        // navigation.
        if (adInfo.adType() == "INTERSTITIAL" &&
            !isSplashAble() ||
            adInfo.adType() == "APP_OPEN_AD" &&
            isSplashAble()
        ) {
            tryNavigateNext()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        animator.cancel()
    }
}
