/*
 * Inflates a placeholder native ad layout chosen by the template type code, paints its root with
 * the resolved background color, and keeps references to the headline, body, action button, icon
 * and container views for later filling. All of this happens in the constructor, so a constructed
 * instance always holds an inflated view.
 */
package mobi.elrozo.mix.widgets.nativeads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.mix.config.info.AdOptions

class PlaceholderNativeAdViewAdapter(context: Context, adOptions: AdOptions) :
    AbsNativeAdViewAdapter(context, adOptions) {
    val rootView: View

    // Maps the template type code to its placeholder layout
    override val layoutResourceId by lazy<Int> {
        // Codes are listed in pairs where both map to the same layout. Any unlisted code, such as
        // 222 or 242, falls to the else branch and shares the medium standard layout with the
        // fallback code 201.
        when (adStyle) {
            100, 101 -> {
                R.layout.admit_placeholder_simple_light
            }

            110, 111 -> {
                R.layout.admit_placeholder_simple_standard
            }

            200, 201 -> {
                R.layout.admit_placeholder_medium_standard
            }

            202, 203 -> {
                R.layout.admit_placeholder_medium_standard_plus
            }

            210, 211 -> {
                R.layout.admit_placeholder_medium_primary
            }

            212, 213 -> {
                R.layout.admit_placeholder_medium_primary_plus
            }

            214, 215 -> {
                R.layout.admit_placeholder_medium_primary_max
            }

            220, 221 -> {
                R.layout.admit_placeholder_medium_secondary
            }

            223 -> {
                R.layout.admit_placeholder_medium_secondary_pro
            }

            230, 231 -> {
                R.layout.admit_placeholder_medium_tertiary
            }

            241, 243, 245 -> {
                R.layout.admit_placeholder_medium_inter_primary_center
            }

            247 -> {
                R.layout.admit_placeholder_medium_inter_full_center
            }

            217 -> {
                R.layout.admit_placeholder_medium_primary_lite
            }

            500 -> {
                R.layout.admit_placeholder_banner
            }

            else -> {
                R.layout.admit_placeholder_medium_standard
            }
        }
    }

    val headlineView: TextView
    val bodyView: TextView?
    val callToActionView: Button
    val appIconView: ImageView
    val headerContainer: ViewGroup?
    val optionsContainer: ViewGroup?
    val mediaContainer: ViewGroup?
    val view get() = rootView

    /**
     * Runs after the base constructor and after the layoutResourceId delegate above is created;
     * moving this block before that declaration would leave the delegate unset when inflating.
     */
    init {
        // Inflated with a null parent, so layout parameters on the layout's root are not applied
        // until a caller adds the view to a container. Reading adViewStyle here forces the base
        // class to resolve the whole style during construction.
        this.rootView =
            LayoutInflater.from(context).inflate(layoutResourceId, null).apply {
                setBackgroundColor(
                    adViewStyle.backgroundColor
                )
            }

        // The headline, call to action and app icon are cast as non-null, so a layout lacking any
        // of them makes construction throw. The body and the three containers may be absent and
        // then stay null.
        rootView.findViewById<View?>(R.id.admit_ad_headline).also {
            this.headlineView = it as TextView
        }

        rootView.findViewById<View?>(R.id.admit_ad_body).also {
            this.bodyView = it as TextView?
        }

        rootView.findViewById<View?>(R.id.admit_ad_call_to_action).also {
            val button = it as Button
            // When this flag is set, the corner drawable replaces the layout's own button
            // background; otherwise the background is left as inflated.
            if (adOptions.isExtraActionOval) {
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.admit_bg_action_corner))
            }
            this.callToActionView = button
        }

        rootView.findViewById<View?>(R.id.admit_ad_app_icon).also {
            this.appIconView = it as ImageView
        }

        rootView.findViewById<View?>(R.id.admit_ad_header_container).also {
            this.headerContainer = it as ViewGroup?
        }
        rootView.findViewById<View?>(R.id.admit_ad_options_view).also {
            this.optionsContainer = it as ViewGroup?
        }
        rootView.findViewById<View?>(R.id.admit_ad_media).also {
            this.mediaContainer = it as ViewGroup?
        }
    }
}
