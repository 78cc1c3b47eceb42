/*
 * Builds one AppLovin MAX native ad view when the adapter is constructed. The ad style picks a
 * layout, and a view binder maps that layout's ids to the title, body, icon, options,
 * call-to-action and, for media styles, media slots. Colors from adViewStyle are then applied to
 * those views. The bound subviews are exposed as properties, and renderAd later fills this same
 * view with a loaded ad.
 */
package mobi.elrozo.mix.max.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import androidx.core.content.ContextCompat
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.widgets.nativeads.AbsNativeAdViewAdapter

class MaxNativeAdViewAdapter(context: Context, adOptions: AdOptions) : AbsNativeAdViewAdapter(context, adOptions) {
    // Layout for each ad style; unknown styles fall back to the simple standard center layout
    private val layoutResourceIdLazy =
        lazy {
            // Odd codes map to center layouts and even codes to vertex layouts, which matches the
            // attribution coloring below. Example: 213 gives admit_max_medium_primary_plus_center,
            // while an unlisted code such as 222 falls to the else branch.
            when (adStyle) {
                100 -> R.layout.admit_max_simple_light_vertex
                101 -> R.layout.admit_max_simple_light_center
                110 -> R.layout.admit_max_simple_standard_vertex
                111 -> R.layout.admit_max_simple_standard_center
                200 -> R.layout.admit_max_medium_standard_vertex
                201 -> R.layout.admit_max_medium_standard_center
                202 -> R.layout.admit_max_medium_standard_plus_vertex
                203 -> R.layout.admit_max_medium_standard_plus_center
                210 -> R.layout.admit_max_medium_primary_vertex
                211 -> R.layout.admit_max_medium_primary_center
                212 -> R.layout.admit_max_medium_primary_plus_vertex
                213 -> R.layout.admit_max_medium_primary_plus_center
                214 -> R.layout.admit_max_medium_primary_max_vertex
                215 -> R.layout.admit_max_medium_primary_max_center
                220 -> R.layout.admit_max_medium_secondary_vertex
                221 -> R.layout.admit_max_medium_secondary_center
                223 -> R.layout.admit_max_medium_secondary_pro_center
                230 -> R.layout.admit_max_medium_tertiary_vertex
                231 -> R.layout.admit_max_medium_tertiary_center
                241 -> R.layout.admit_max_medium_inter_primary_center
                243 -> R.layout.admit_max_medium_inter_secondary_center
                247 -> R.layout.admit_max_medium_inter_full_center
                else -> R.layout.admit_max_simple_standard_center
            }
        }
    /**
     * The init block below reads this, so the layout is resolved during construction.
     */
    override val layoutResourceId by layoutResourceIdLazy

    val titleTextView: TextView
    val bodyTextView: TextView?
    val callToActionButton: Button
    val iconImageView: ImageView
    val containerView: ViewGroup?
    val optionsContentView: ViewGroup?
    val mediaContentView: ViewGroup?
    val mainView: View

    init {

        // Create a native ad view with the corresponding layout file and view binder
        val builder = MaxNativeAdViewBinder.Builder(layoutResourceId)
        builder.setTitleTextViewId(R.id.admit_ad_headline)
        builder.setBodyTextViewId(R.id.admit_ad_body)
        builder.setIconImageViewId(R.id.admit_ad_app_icon)
        builder.setOptionsContentViewGroupId(R.id.admit_ad_options_view)
        builder.setCallToActionButtonId(R.id.admit_ad_call_to_action)
        // Only styles in AdInfo.mediaStyles bind a media view; for other styles the binder is
        // built without that slot.
        if (AdInfo.mediaStyles.contains(adStyle)) {
            builder.setMediaContentViewGroupId(R.id.admit_ad_media)
        }
        val binder = builder.build()
        // The view is created here, once per adapter, and every renderAd call reuses it.
        val maxNativeAdView =  MaxNativeAdView(binder, context)

        // Background color of the ad view
        maxNativeAdView.mainView.setBackgroundColor(adViewStyle.backgroundColor)

        titleTextView = maxNativeAdView.titleTextView.apply {
            // Title text color
            if (AdInfo.altTextStyles.contains(adStyle)) {
                setTextColor(adViewStyle.titleColorAlt)
            } else {
                setTextColor(adViewStyle.titleColor)
            }
        }
        bodyTextView = maxNativeAdView.bodyTextView.apply {
            // Body text color
            if (AdInfo.altTextStyles.contains(adStyle)) {
                setTextColor(adViewStyle.bodyColorAlt)
            } else {
                setTextColor(adViewStyle.bodyColor)
            }
        }
        callToActionButton = maxNativeAdView.callToActionButton.apply {
            // CTA text color and background tint, optionally with a rounded background
            setTextColor(adViewStyle.actionTextColor)
            // Setting a new background drawable below keeps this tint, because View reapplies its
            // background tint to a newly set background.
            backgroundTintList = ColorStateList.valueOf(adViewStyle.actionBackgroundColor)
            if (adOptions.isExtraActionOval) {
                background = ContextCompat.getDrawable(context, R.drawable.admit_bg_action_corner)
            }
        }
        iconImageView = maxNativeAdView.iconImageView
        optionsContentView = maxNativeAdView.optionsContentViewGroup
        mediaContentView = maxNativeAdView.mediaContentViewGroup
        // Looked up directly rather than through the binder, and kept nullable.
        containerView = maxNativeAdView.findViewById(R.id.admit_ad_container)
        // The attribution label is recolored by hand. Its background drawable is filtered, not
        // replaced, so its shape stays.
        val admitFlag = maxNativeAdView.findViewById<TextView>(R.id.admit_ad_attribution)
        // Odd styles use the center layouts' attribution colors
        if (adStyle % 2 != 0) {
            admitFlag.setTextColor(adViewStyle.centerAttributionTextColor)
            // SRC_ATOP paints the color only over the drawable's opaque pixels, so the label keeps
            // its outline. Example: style 201 is odd and takes the center colors, while 200 takes
            // the vertex colors.
            admitFlag.background.setColorFilter(
                PorterDuffColorFilter(
                    adViewStyle.centerAttributionBackgroundColor,
                    PorterDuff.Mode.SRC_ATOP
                )
            )
        } else {
            admitFlag.setTextColor(adViewStyle.vertexAttributionTextColor)
            admitFlag.background.setColorFilter(
                PorterDuffColorFilter(
                    adViewStyle.vertexAttributionBackgroundColor,
                    PorterDuff.Mode.SRC_ATOP
                )
            )
        }
        // Stored as a plain View. renderAd casts it back, which holds because this val is only
        // ever assigned this MaxNativeAdView.
        mainView = maxNativeAdView
    }

    /**
     * Passes the prebuilt view and the loaded ad to the loader, which fills the bound subviews.
     * The same view instance is returned on each call.
     */
    fun renderAd(maxNativeAdLoader: MaxNativeAdLoader, nativeAd: MaxAd): MaxNativeAdView {
        val maxNativeAdView = mainView as MaxNativeAdView
        maxNativeAdLoader.render(maxNativeAdView, nativeAd)
        return maxNativeAdView
    }

}
