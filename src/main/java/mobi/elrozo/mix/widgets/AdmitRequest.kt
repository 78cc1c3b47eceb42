/*
 * Keeps one ad slot refreshing on its container's message queue. scheduleRefresh posts the single
 * refreshTask, which runs onRefresh. onRefresh requests again only while the container shows on
 * screen, then reschedules itself with the type's period, so one chain runs until a period of 0 or
 * release ends it. remainingSeconds counts from the time resetRequest last marked, and before the
 * first mark it answers refreshImmediatelySec. release sets the flag that canLoad, onRender,
 * scheduleRefresh and onRefresh all check, drops the pending post and cleans up the last rendered
 * unit.
 */
package mobi.elrozo.mix.widgets

import android.graphics.Rect
import android.os.SystemClock
import android.view.ViewGroup
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdUnit
import mobi.elrozo.mix.config.info.ctrl.Ctrl

/**
 * One ad request behind an ad view: it renders into [mContainer] and refreshes itself. The first
 * refresh comes [refreshImmediatelySec] after start, the next ones every refresh period (0: none).
 */
abstract class AdmitRequest(
    var adType: String,
    container: ViewGroup,
    private val preload: Boolean,
    private val refreshImmediatelySec: Int,
    private val refreshIntervalSec: Int,
    private val admitSupplier: () -> MixAdApi,
) {
    val requested = AtomicBoolean(false)
    val triggerGuard = AtomicBoolean(false)
    protected val mContainer: ViewGroup = container

    /** Read on each use, so the screen's current session answers. */
    protected val admit: MixAdApi
        get() = admitSupplier()

    /** The unit last handed to [onRender]. */
    protected var adUnit: AdUnit? = null

    /**
     * Its properties are getters, so every read builds a Refresh from AdvertConfig.instance as it
     * is at that moment; a changed ctrl applies from the next refresh.
     */
    protected val config = RefreshConfig()
    protected val logger: AdLogger = AdLogger.of(4)
    protected val debugLogger: AdLogger = AdLogger.of(3)

    /**
     * 0 stands for no request marked yet. elapsedRealtime keeps counting through sleep and ignores
     * wall-clock changes.
     */
    private var lastRequestTime = 0L
    private var released = false
    /**
     * One instance for the object's whole life, so removeCallbacks finds the very Runnable that
     * postDelayed queued.
     */
    private val refreshTask = Runnable { onRefresh() }

    abstract fun getAdOptions(): AdOptions

    abstract fun requestAd(): Boolean

    open fun isSdkReady(): Boolean = admit.isSdkInitialized()

    /** A preloading view starts loading its type at once, before it is laid out. */
    open fun onCreate() {
        if (preload && isSdkReady()) {
            admit.loadAds(adType)
        }
    }

    fun adKey(): String = "AdmitRequest[$adType]"

    /** Whether some of the container shows in its window. */
    fun isWindowVisible(): Boolean = mContainer.isShown && mContainer.getGlobalVisibleRect(Rect())

    fun isDetached(): Boolean = !mContainer.isAttachedToWindow

    fun canLoad(): Boolean = !released && isSdkReady() && !isDetached()

    /** Marks a request as sent now; the refresh period counts from here. */
    fun resetRequest() {
        lastRequestTime = SystemClock.elapsedRealtime()
    }

    /** Seconds until the next refresh is due. */
    fun remainingSeconds(): Int {
        if (lastRequestTime == 0L) return refreshImmediatelySec
        // Whole seconds, truncated: with an interval of 30 and 12.9 s since the mark, 12 have
        // elapsed and 18 remain; after 45 s the answer is 0, meaning due now.
        val elapsed = ((SystemClock.elapsedRealtime() - lastRequestTime) / 1000).toInt()
        return max(0, refreshIntervalSec - elapsed)
    }

    /** Requests again after [seconds]; 0 or less schedules nothing. */
    fun scheduleRefresh(seconds: Int) {
        // Clearing first keeps at most one refresh pending: a second call replaces the first
        // instead of adding to it.
        mContainer.removeCallbacks(refreshTask)
        if (seconds > 0 && !released) {
            // Multiplied as Long so a large second count cannot overflow Int.
            mContainer.postDelayed(refreshTask, seconds * 1000L)
        }
    }

    /** The render callback of this request's options: the unit is kept, and shown while attached. */
    fun onRender(unit: AdUnit, show: (Boolean) -> Unit) {
        adUnit = unit
        // The unit is stored before show runs, and show gets false once released or when the
        // container has left its window.
        show(!released && !isDetached())
    }

    /** Stops refreshing and lets the unit go. */
    fun release() {
        released = true
        mContainer.removeCallbacks(refreshTask)
        adUnit?.onCleanup()
        adUnit = null
    }

    private fun onRefresh() {
        if (released) return
        // A hidden or detached slot skips this request, but the chain below keeps going.
        if (isWindowVisible() && !isDetached()) {
            requestAd()
        }
        // Any type but the two native names takes the banner period; a period of 0 ends the chain
        // here.
        scheduleRefresh(
            when (adType) {
                "NATIVE" -> config.nativeAd.refreshSeconds
                "NATIVE_BANNER" -> config.nativeBanner.refreshSeconds
                else -> config.banner.refreshSeconds
            }
        )
    }

    /** The refresh period of each type. */
    inner class RefreshConfig {
        val banner get() = Refresh(AdvertConfig.instance.bannerCtrl)
        val nativeAd get() = Refresh(AdvertConfig.instance.nativeCtrl)
        val nativeBanner get() = Refresh(AdvertConfig.instance.nativeBannerCtrl)
    }

    /** This view's interval, but never shorter than the type's reload cooldown; 0 when the view does not refresh. */
    inner class Refresh(private val ctrl: Ctrl) {
        /**
         * For example, an interval of 20 with a cooldown of 30 gives 30; an interval of 0 gives 0
         * whatever the cooldown.
         */
        val refreshSeconds: Int
            get() = if (refreshIntervalSec > 0) max(refreshIntervalSec, ctrl.reloadCoolSeconds) else 0
    }
}
