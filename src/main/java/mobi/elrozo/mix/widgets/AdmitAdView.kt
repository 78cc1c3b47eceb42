/*
 * A FrameLayout that reads its ad settings from XML once, at construction, and builds a
 * MixAdmitRequest only when the screen calls initialize, passing itself as the ad container. The
 * request is built and started once. destroy releases it and clears the view, after which
 * initialize can start a new one. The view never releases the request on its own.
 */
package mobi.elrozo.mix.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.livemit.libs.AdActivityHost
import mobi.elrozo.livemit.libs.R

/**
 * The ad container a screen puts in its layout. Its request settings are XML attributes of the
 * AdmitNativeView styleable; [initialize] starts the request once the screen's session is ready.
 * Without admitPlacement the screen's default placement is used.
 */
class AdmitAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val adType: String
    private val placement: String?
    private val templateType: Int
    private val reusable: Boolean
    private val loadIfNotFill: Boolean
    private val preload: Boolean
    private val nestedScroll: Boolean
    private val showPlaceholder: Boolean
    private val bannerFallback: Boolean
    private val refreshImmediatelySec: Int
    private val refreshIntervalSec: Int

    private var request: MixAdmitRequest? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.AdmitNativeView, defStyleAttr, 0)
        // admitAdType 1 gives NATIVE_BANNER and 2 gives BANNER; 0, a missing attribute or any
        // other value gives NATIVE.
        adType = when (a.getInt(R.styleable.AdmitNativeView_admitAdType, 0)) {
            1 -> "NATIVE_BANNER"
            2 -> "BANNER"
            else -> "NATIVE"
        }
        // Null when the attribute is absent, which lets initialize pick a placement later.
        placement = a.getString(R.styleable.AdmitNativeView_admitPlacement)
        templateType = a.getInt(R.styleable.AdmitNativeView_admitTemplateType, 201)
        reusable = a.getBoolean(R.styleable.AdmitNativeView_admitReusable, false)
        // loadIfNotFill and showPlaceholder are on unless the XML turns them off; the other flags
        // start off.
        loadIfNotFill = a.getBoolean(R.styleable.AdmitNativeView_admitLoadIfNotFill, true)
        preload = a.getBoolean(R.styleable.AdmitNativeView_admitPreload, false)
        nestedScroll = a.getBoolean(R.styleable.AdmitNativeView_admitNestedScroll, false)
        showPlaceholder = a.getBoolean(R.styleable.AdmitNativeView_admitShowPlaceholder, true)
        bannerFallback = a.getBoolean(R.styleable.AdmitNativeView_admitBannerFallback, false)
        // Both refresh values default to 0 and pass to the request unchanged.
        refreshImmediatelySec = a.getInt(R.styleable.AdmitNativeView_admitRefreshImmediately, 0)
        refreshIntervalSec = a.getInt(R.styleable.AdmitNativeView_admitRefreshInterval, 0)
        // Every attribute is read before recycle, which hands the TypedArray back.
        a.recycle()
    }

    /** Starts the request through [admitSupplier]'s session; later calls do nothing. */
    fun initialize(admitSupplier: () -> MixAdApi, activity: AppCompatActivity) {
        if (request != null) return
        // Placement order: the XML attribute, then defaultPlacement when the activity is an
        // AdActivityHost, then the activity's simple class name. For example, a MainActivity that
        // is not a host and sets no attribute uses "MainActivity".
        val where = placement ?: (activity as? AdActivityHost)?.defaultPlacement() ?: activity.javaClass.simpleName
        request = MixAdmitRequest(
            admitSupplier, this, 0, templateType, reusable, loadIfNotFill, preload, adType, where,
            nestedScroll, showPlaceholder, bannerFallback, refreshImmediatelySec, refreshIntervalSec
        ).also {
            // The request starts right away, not at a later activity callback.
            it.initialize()
            it.onCreate()
        }
    }

    /** Stops the request and empties the view. */
    fun destroy() {
        request?.release()
        // Clearing the field lets a later initialize build a new request.
        request = null
        removeAllViews()
    }
}
