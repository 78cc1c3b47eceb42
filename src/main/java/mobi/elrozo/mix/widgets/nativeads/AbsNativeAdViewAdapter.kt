/*
 * Resolves the colors and action shape of a native ad view from theme attributes, falling back to
 * bundled color resources, and exposes them as one AdViewStyle alongside the template type and
 * inverse flag read from AdOptions. Subclasses supply the layout through layoutResourceId and read
 * adStyle, inverseStyle and adViewStyle once the base constructor has run. The style is built
 * lazily on the first access of adViewStyle, which is the only place the context is used.
 */
package mobi.elrozo.mix.widgets.nativeads

import android.content.Context
import androidx.core.content.ContextCompat
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.mix.config.info.AdOptions

/**
 * The context is not kept as a property; only the adViewStyle initializer captures it, so it stays
 * reachable through that lambda until the style is first built.
 */
abstract class AbsNativeAdViewAdapter(context: Context, adOptions: AdOptions) {
    /**
     * Template type code read from the options extras, with 201 passed as the fallback; the
     * placeholder subclass maps this code to a layout, for example 201 to the medium standard
     * placeholder.
     */
    val adStyle = adOptions.extras.getInt(AdOptions.getKeyTemplateType(), 201)
    /**
     * Chooses between the regular and inverse default style attribute when adViewStyle is built;
     * it is read once at construction, so later changes to the options do not affect it.
     */
    val inverseStyle = adOptions.isStyleInverse()

    /** The layout the adapter inflates. */
    abstract val layoutResourceId: Int

    /**
     * Built once on first access and then cached; Kotlin's default lazy is synchronized, so
     * concurrent first reads still run obtainStyledAttributes only once.
     */
    val adViewStyle: AdViewStyle by lazy {
        // This is a theme attribute, not a style: the theme's value for it names the style whose
        // items fill the attributes read below.
        val defStyleAttr =
            if (inverseStyle) R.attr.AdmitNativeViewInverseStyle else R.attr.AdmitNativeViewStyle
        // Passing null as the attribute set means no XML attributes apply, so values come from the
        // style the theme assigns to defStyleAttr, or from R.style.AdmitNativeView only when the
        // theme does not define that attribute.
        val typedArray = context.obtainStyledAttributes(
            null, R.styleable.AdmitNativeView, defStyleAttr, R.style.AdmitNativeView
        )
        // Every setter follows one pattern: it uses the styled value if the resolved style defines
        // it, otherwise a bundled default color. For example, with inverseStyle true and an
        // inverse style that omits the title color, titleTextColor gets
        // R.color.default_native_ad_title_text_color. actionOval is the only boolean and defaults
        // to false.
        AdViewStyle.Builder()
            .backgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdBackgroundColor,
                    ContextCompat.getColor(context, R.color.default_native_ad_background_color)
                )
            )
            .backgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdBackgroundColor,
                    ContextCompat.getColor(context, R.color.default_native_ad_background_color)
                )
            )
            .contentBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdContentBackgroundColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_content_background_color
                    )
                )
            )
            .titleTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdTitleTextColor,
                    ContextCompat.getColor(context, R.color.default_native_ad_title_text_color)
                )
            )
            .subtitleTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdSubtitleTextColor,
                    ContextCompat.getColor(context, R.color.default_native_ad_subtitle_text_color)
                )
            )
            .titleTextColorOnSecondary(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdTitleTextColorOnSecondary,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_title_text_color_on_secondary
                    )
                )
            ).subtitleTextColorOnSecondary(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdSubtitleTextColorOnSecondary,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_subtitle_text_color_on_secondary
                    )
                )
            )
            .actionSquareBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdActionSquareBackgroundColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_action_square_background_color
                    )
                )
            )
            .actionBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdActionBackgroundColor,
                    ContextCompat.getColor(context, R.color.default_native_ad_action_background_color)
                )
            )
            .actionSquareSecondaryBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdActionSquareSecondaryBackgroundColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_action_square_secondary_background_color
                    )
                )
            )
            .actionSecondaryBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdActionSecondaryBackgroundColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_action_secondary_background_color
                    )
                )
            )
            .actionOval(
                typedArray.getBoolean(R.styleable.AdmitNativeView_nativeAdActionOval, false)
            )
            .actionTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdActionTextColor,
                    ContextCompat.getColor(context, R.color.default_native_ad_action_text_color)
                )
            )
            .actionSecondaryTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdActionSecondaryTextColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_action_secondary_text_color
                    )
                )
            )
            .attributionBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdAttributionBackgroundColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_attribution_background_color
                    )
                )
            )
            .attributionTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdAttributionTextColor,
                    ContextCompat.getColor(
                        context, R.color.default_native_ad_attribution_text_color
                    )
                )
            )
            .attributionSquareBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdAttributionSquareBackgroundColor,
                    ContextCompat.getColor(
                        context, R.color.default_native_ad_attribution_square_background_color
                    )
                )
            )
            .attributionSquareTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdAttributionSquareTextColor,
                    ContextCompat.getColor(
                        context, R.color.default_native_ad_attribution_square_text_color
                    )
                )
            )
            .attributionSquareSecondaryBackgroundColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdAttributionSquareSecondaryBackgroundColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_attribution_square_secondary_background_color
                    )
                )
            )
            .attributionSquareSecondaryTextColor(
                typedArray.getColor(
                    R.styleable.AdmitNativeView_nativeAdAttributionSquareSecondaryTextColor,
                    ContextCompat.getColor(
                        context,
                        R.color.default_native_ad_attribution_square_secondary_text_color
                    )
                )
            ).build().also {
                // Runs only after build() because every getColor and getBoolean call above reads
                // the array first, and a recycled TypedArray must not be read again.
                typedArray.recycle()
            }
    }
}
