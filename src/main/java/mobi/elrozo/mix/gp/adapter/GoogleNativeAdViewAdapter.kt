/*
 * Builds a native ad layout for one ad style and binds a Google native ad into it. The layout is
 * chosen lazily from adStyle and inflated once in the constructor. Its views are colored from
 * adViewStyle, and the child views are kept in fields. bindNativeAd then fills those views with
 * the ad's text and icon, registers each one with the NativeAdView and attaches the ad. Binding
 * therefore relies on the views set up during construction.
 */
package mobi.elrozo.mix.gp.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import androidx.core.content.ContextCompat
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.hide
import mobi.elrozo.livemit.libs.visible
import mobi.elrozo.mix.R
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.widgets.nativeads.AbsNativeAdViewAdapter

class GoogleNativeAdViewAdapter(
    context: Context,
    adOptions: AdOptions
) : AbsNativeAdViewAdapter(context, adOptions) {

    // Layout picked from the ad style index
    override val layoutResourceId: Int by lazy {
        // Unlisted values, such as 112 or 0, fall back to the simple standard center layout, the
        // same one used for 111.
        when (adStyle) {
            200 -> R.layout.admit_unified_medium_standard_vertex
            201 -> R.layout.admit_unified_medium_standard_center
            202 -> R.layout.admit_unified_medium_standard_plus_vertex
            203 -> R.layout.admit_unified_medium_standard_plus_center
            210 -> R.layout.admit_unified_medium_primary_vertex
            211 -> R.layout.admit_unified_medium_primary_center
            212 -> R.layout.admit_unified_medium_primary_plus_vertex
            213 -> R.layout.admit_unified_medium_primary_plus_center
            214 -> R.layout.admit_unified_medium_primary_max_vertex
            215 -> R.layout.admit_unified_medium_primary_max_center
            217 -> R.layout.admit_unified_medium_primary_lite
            220 -> R.layout.admit_unified_medium_secondary_vertex
            221 -> R.layout.admit_unified_medium_secondary_center
            223 -> R.layout.admit_unified_medium_secondary_pro_center
            230 -> R.layout.admit_unified_medium_tertiary_vertex
            231 -> R.layout.admit_unified_medium_tertiary_center
            241 -> R.layout.admit_unified_medium_inter_primary_center
            243 -> R.layout.admit_unified_medium_inter_secondary_center
            247 -> R.layout.admit_unified_medium_inter_full_center
            100 -> R.layout.admit_unified_simple_light_vertex
            101 -> R.layout.admit_unified_simple_light_center
            110 -> R.layout.admit_unified_simple_standard_vertex
            111 -> R.layout.admit_unified_simple_standard_center
            else -> R.layout.admit_unified_simple_standard_center
        }
    }

    /**
     * Headline, call to action and icon are read from the layout without a null check, so every
     * layout in the table above is expected to contain these ids.
     */
    val headlineView: TextView

    /**
     * This stays null for layouts without a body view, and bindNativeAd then skips the body text.
     */
    val bodyView: TextView?

    val callToActionView: Button

    val iconView: ImageView

    private val headerContainer: ViewGroup?

    private val optionsView: ViewGroup?

    val mediaContainer: ViewGroup?

    val adView: View


    init {
        val inflater = LayoutInflater.from(context)
        // The view is inflated without a parent, so the root's own layout attributes are not
        // applied; sizing is decided when a callback adds the view to its container.
        val view = inflater.inflate(layoutResourceId, null)
        view.setBackgroundColor(adViewStyle.backgroundColor)

        with(view.findViewById<TextView>(R.id.admit_ad_headline)) {
            // Styles listed in AdInfo.altTextStyles use the alternate title and body colors, and
            // all other styles use the regular ones.
            if (AdInfo.altTextStyles.contains(adStyle))
                setTextColor(adViewStyle.titleColorAlt)
            else setTextColor(adViewStyle.titleColor)
            headlineView = this
        }
        bodyView = view.findViewById<TextView?>(R.id.admit_ad_body)?.apply {
            if (AdInfo.altTextStyles.contains(adStyle))
                setTextColor(adViewStyle.bodyColorAlt)
            else setTextColor(adViewStyle.bodyColor)
        }
        with(view.findViewById<Button>(R.id.admit_ad_call_to_action)) {
            setTextColor(adViewStyle.actionTextColor)
            backgroundTintList =
                ColorStateList.valueOf(adViewStyle.actionBackgroundColor)
            // The tint list set above stays on the view, so it also colors this replacement
            // drawable.
            if (adOptions.isExtraActionOval) background = ContextCompat.getDrawable(context, R.drawable.admit_bg_action_corner)
            callToActionView = this
        }
        iconView = view.findViewById(R.id.admit_ad_app_icon)
        headerContainer = view.findViewById(R.id.admit_ad_header_container)
        optionsView = view.findViewById(R.id.admit_ad_options_view)
        mediaContainer = view.findViewById(R.id.admit_ad_media)
        with(view.findViewById<TextView>(R.id.admit_ad_attribution)) {
            // Odd styles get the center attribution colors and even styles get the vertex colors.
            // For example, 201 maps to a center layout and 200 to a vertex one.
            if (adStyle % 2 != 0) {
                setTextColor(adViewStyle.centerAttributionTextColor)
                // The filter recolors the existing background drawable with SRC_ATOP, keeping its
                // shape.
                background.colorFilter =
                    PorterDuffColorFilter(adViewStyle.centerAttributionBackgroundColor, PorterDuff.Mode.SRC_ATOP)
            } else {
                setTextColor(adViewStyle.vertexAttributionTextColor)
                background.colorFilter =
                    PorterDuffColorFilter(adViewStyle.vertexAttributionBackgroundColor, PorterDuff.Mode.SRC_ATOP)
            }

        }

        adView = view
    }

    /**
     * Copies the headline, call to action, icon and optional body into the stored views and
     * registers them on the NativeAdView. It then attaches the ad and returns the view that
     * callers add to a container.
     */
    fun bindNativeAd(nativeAd: NativeAd): NativeAdView {
        val headline: String? = nativeAd.headline
        val body: String? = nativeAd.body
        val callToAction: String? = nativeAd.callToAction
        val icon: NativeAd.Image? = nativeAd.icon
        // The NativeAdView is either the inflated root itself or a descendant with id
        // admit_ad_view. The outer cast throws if neither one is a NativeAdView.
        val nativeAdView = (adView as? NativeAdView ?: adView.findViewById<View>(R.id.admit_ad_view)) as NativeAdView
        with(headlineView) {
            text = headline
            nativeAdView.headlineView = this
        }
        with(callToActionView) {
            text = callToAction
            nativeAdView.callToActionView = this
        }
        // Without an icon, the icon view is hidden and is not registered with the NativeAdView.
        icon?.let {
            iconView.visible()
            iconView.setImageDrawable(it.drawable)
            nativeAdView.iconView = iconView
        } ?: iconView.hide()
        bodyView?.let {
            it.text = body
            nativeAdView.bodyView = it
        }
        // A media view is registered only for media styles. If the media container is not a
        // MediaView, the as? cast sets null.
        if (AdInfo.mediaStyles.contains(adStyle)) {
            nativeAdView.mediaView = mediaContainer as? MediaView
        }
        // The ad is attached last, after every asset view has been registered, so the SDK sees the
        // complete set of views.
        nativeAdView.setNativeAd(nativeAd)
        return nativeAdView
    }
}
