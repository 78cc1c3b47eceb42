/*
 * Describes one ad request: the showing activity's simple class name, an ad type string, a
 * placement, a render callback and a Bundle of typed extras. The nested factory builds one options
 * object per ad type and writes that type's extras under the companion's key constants. The
 * getters read those keys back and fall back to false, 0 or "UN_STRING" when a key was never
 * written. Tiers come from AdvertConfig lazily, with this object passed in, so they are computed
 * at the first read of tiers or toString and are not recomputed after extras change.
 */
package mobi.elrozo.mix.config.info

import android.app.Activity
import android.os.Bundle
import mobi.elrozo.mix.config.AdvertConfig

/**
 * The default renderCallback ignores the AdUnit and calls the supplied loadAd with true straight
 * away; a custom callback gets the unit and decides by calling loadAd itself.
 */
class AdOptions(
        val activityName: String,
        val type: String,
        val placement: String = "Anywhere",
        val renderCallback: (AdUnit, (Boolean) -> Unit) -> Unit = { _, loadAd->
            loadAd.invoke(true)
        }
) {

    companion object {
        fun getFactory(): AdOptionsFactory {
            return factory.value
        }

        /**
         * Built on the first getFactory call and then shared by every caller; the factory holds no
         * fields, so sharing it carries no state between requests.
         */
        private val factory = lazy {
            AdOptionsFactory()
        }

        // keys
        fun getKeyReusable(): String {
            return REUSABLE_KEY
        }

        fun getKeyBannerWidth(): String {
            return BANNER_WIDTH_KEY
        }
        fun getKeyTemplateType(): String {
            return TEMPLATE_TYPE_KEY
        }
        fun getKeyExtraStyleInverse(): String {
            return EXTRA_STYLE_INVERSE_KEY
        }
        fun getKeyExtraActionOval(): String {
            return EXTRA_ACTION_OVAL_KEY
        }
        fun getKeyExtraLoadIfNotFill(): String {
            return EXTRA_LOAD_IF_NOT_FILL_KEY
        }


        /**
         * Only some keys have public getters; the latency, show-once, reshow-dot and network keys
         * are reached only through the accessors of the class.
         */
        private const val REUSABLE_KEY = "KEY_REUSABLE"
        private const val BANNER_WIDTH_KEY = "KEY_BANNER_WIDTH"
        private const val TEMPLATE_TYPE_KEY = "KEY_TEMPLATE_TYPE"
        private const val EXTRA_STYLE_INVERSE_KEY = "KEY_EXTRA_STYLE_INVERSE"
        private const val EXTRA_ACTION_OVAL_KEY = "KEY_EXTRA_ACTION_OVAL"
        private const val EXTRA_LOAD_IF_NOT_FILL_KEY = "KEY_EXTRA_LOAD_IF_NOT_FILL"
        private const val EXTRA_LOAD_LATENCY_MILLIS_KEY = "KEY_EXTRA_LOAD_LATENCY_MILLIS"
        private const val EXTRA_REQUEST_COUNTER_KEY = "KEY_EXTRA_REQUEST_COUNTER"
        private const val EXTRA_IS_LOAD_ONCE_AFTER_SHOW_KEY = "KEY_EXTRA_IS_LOAD_ONCE_AFTER_SHOW"
        private const val EXTRA_IS_AD_UNIT_SHOW_ONCE_KEY = "KEY_EXTRA_IS_AD_UNIT_SHOW_ONCE"
        private const val EXTRA_IS_RESHOW_DOT_KEY = "KEY_EXTRA_IS_RESHOW_DOT"
        private const val EXTRA_AD_NETWORK_KEY = "KEY_EXTRA_AD_NETWORK"
    }

    // advert module
    val tiers: Set<Int> by lazy {
        // Evaluated once, on first read; extras written after that read do not change the stored
        // set.
        AdvertConfig.instance.getAllowedTiers(this)
    }
    // Public and mutable, so callers can still add or overwrite keys after a factory method
    // returns.
    val extras = Bundle()


    // setter
    fun setReshowDot(reshowDot: Boolean) { extras.putBoolean(EXTRA_IS_RESHOW_DOT_KEY, reshowDot) }


    // getter
    var adNetwork: String
        get() = extras.getString(EXTRA_AD_NETWORK_KEY, "UN_STRING")
        set(adNetwork) { extras.putString(EXTRA_AD_NETWORK_KEY, adNetwork) }
    // Stored as a Long under its own key and reads 0 until a value is set.
    var loadLatencyMillis: Long
        get() = extras.getLong(EXTRA_LOAD_LATENCY_MILLIS_KEY, 0)
        set(loadLatencyMillis) { extras.putLong(EXTRA_LOAD_LATENCY_MILLIS_KEY, loadLatencyMillis) }
    val isExtraActionOval: Boolean get() = extras.getBoolean(EXTRA_ACTION_OVAL_KEY, false)
    // True only when the options were built from an activity whose simple class name is exactly
    // AdmitFullScreenActivity; tester options use "Tester" and so read false.
    val isFullScreenActivity: Boolean get() = activityName == "AdmitFullScreenActivity"
    var isLoadOnceAfterShow: Boolean
        get() = extras.getBoolean(EXTRA_IS_LOAD_ONCE_AFTER_SHOW_KEY, false)
        set(loadOnceAfterShow) { extras.putBoolean(EXTRA_IS_LOAD_ONCE_AFTER_SHOW_KEY, loadOnceAfterShow) }
    fun isReshowDot(): Boolean { return extras.getBoolean(EXTRA_IS_RESHOW_DOT_KEY, false) }
    val isReusable: Boolean get() = extras.getBoolean(REUSABLE_KEY, false)
    var isAdUnitShowOnce: Boolean
        get() = extras.getBoolean(EXTRA_IS_AD_UNIT_SHOW_ONCE_KEY, false)
        set(adUnitShowOnce) { extras.putBoolean(EXTRA_IS_AD_UNIT_SHOW_ONCE_KEY, adUnitShowOnce) }
    fun isStyleInverse(): Boolean { return extras.getBoolean(EXTRA_STYLE_INVERSE_KEY, false) }
    val isLoadIfNotFill: Boolean get() = extras.getBoolean(EXTRA_LOAD_IF_NOT_FILL_KEY, false)





    // Reading tiers here runs its lazy AdvertConfig lookup if nothing has read it before.
    override fun toString(): String {
        return "AdOptions ==> [type:" + type + " , placement:" + placement + " ], " +
                "tiers:" + tiers + ", " +
                " extras:" + extras
    }


    class AdOptionsFactory {

        /**
         * Sets the reshow flag when the placement contains ".DOT" anywhere, case-sensitively:
         * "Home.DOT.top" sets it, while "HomeDOT" and "home.dot" do not.
         */
        fun createInterstitialOptions(activity: Activity, placement: String): AdOptions {
            return AdOptions(activity.javaClass.simpleName, "INTERSTITIAL", placement).also {
                if (it.placement.contains(".DOT")) {
                    it.setReshowDot(true)
                }
            }
        }

        fun createBannerOptions(activity: Activity, placement: String,
                                templateType: Int,
                                loadIfNotFill: Boolean,
                                adWidthPx: Int, reusable: Boolean,
                                renderCallback: (AdUnit, (Boolean) -> Unit) -> Unit
        ): AdOptions {
            return AdOptions(activity.javaClass.simpleName, "BANNER", placement, renderCallback).apply {
                // A width of 0 or less leaves the key out, so readers find no width at all instead
                // of a non-positive one.
                if (adWidthPx > 0) {
                    extras.putInt(getKeyBannerWidth(), adWidthPx)
                }
                extras.putInt(getKeyTemplateType(), templateType)
                extras.putBoolean(getKeyExtraLoadIfNotFill(), loadIfNotFill)
                extras.putBoolean(getKeyReusable(), reusable)
            }
        }

        /**
         * styleInverse defaults to AdvertConfig's ad rule, read fresh at each call. The
         * action-oval key is written only when true; when false it stays absent and
         * isExtraActionOval still reads false through its default.
         */
        fun createNativeOptions(activity: Activity,
                                placement: String = "Anywhere",
                                templateType: Int,
                                styleInverse: Boolean = AdvertConfig.instance.adRules.isStyleInverse,
                                reusable: Boolean = false,
                                loadIfNotFill: Boolean = false,
                                actionOval: Boolean = false,
                                renderCallback: (AdUnit, (Boolean) -> Unit) -> Unit = { _, loadAd->
                                    loadAd.invoke(true)
                                }
        ): AdOptions {
            return AdOptions(activity.javaClass.simpleName, "NATIVE", placement, renderCallback).apply {
                extras.putInt(getKeyTemplateType(), templateType)
                extras.putBoolean(getKeyReusable(), reusable)
                extras.putBoolean(getKeyExtraStyleInverse(), styleInverse)
                extras.putBoolean(getKeyExtraLoadIfNotFill(), loadIfNotFill)
                if (actionOval) { extras.putBoolean(getKeyExtraActionOval(), true) }
            }
        }

        fun createNativeBannerOptions(activity: Activity,
                                placement: String = "Anywhere",
                                templateType: Int,
                                styleInverse: Boolean = AdvertConfig.instance.adRules.isStyleInverse,
                                reusable: Boolean = false,
                                loadIfNotFill: Boolean = false,
                                actionOval: Boolean = false,
                                renderCallback: (AdUnit, (Boolean) -> Unit) -> Unit = { _, loadAd->
                                    loadAd.invoke(true)
                                }): AdOptions {
            // Writes the same extras as createNativeOptions; only the type string NATIVE_BANNER
            // differs.
            return AdOptions(activity.javaClass.simpleName, "NATIVE_BANNER", placement, renderCallback).apply {
                extras.putInt(getKeyTemplateType(), templateType)
                extras.putBoolean(getKeyReusable(), reusable)
                extras.putBoolean(getKeyExtraStyleInverse(), styleInverse)
                extras.putBoolean(getKeyExtraLoadIfNotFill(), loadIfNotFill)
                if (actionOval) { extras.putBoolean(getKeyExtraActionOval(), true) }
            }
        }

        /**
         * Writes no extras, so every flag getter reads its default and the default render callback
         * is used.
         */
        fun createAppOpenOptions(activity: Activity, placement: String): AdOptions {
            return AdOptions(activity.javaClass.simpleName, "APP_OPEN_AD", placement)
        }

        /**
         * Generic builder: the reshow flag is set only for type INTERSTITIAL with a placement
         * containing ".DOT", as in createInterstitialOptions; any other type gets no extras.
         */
        fun createOptionsForType(activity: Activity, type: String, placement: String): AdOptions {
            return AdOptions(activity.javaClass.simpleName, type, placement).also {
                if (type == "INTERSTITIAL" && it.placement.contains(".DOT")) {
                    it.setReshowDot(true)
                }
            }
        }

        /**
         * Uses the fixed activity name "Tester" in place of an Activity and forces reusable to
         * false. It writes no load-if-not-fill key, so isLoadIfNotFill reads false, and it keeps
         * the default render callback.
         */
        fun createTesterOptions(type: String, placement: String = "Anywhere",
                                templateType: Int,
                                styleInverse: Boolean = AdvertConfig.instance.adRules.isStyleInverse,
                                actionOval: Boolean = false): AdOptions {
            return AdOptions("Tester", type, placement).apply {
                extras.putInt(getKeyTemplateType(), templateType)
                extras.putBoolean(getKeyReusable(), false)
                extras.putBoolean(getKeyExtraStyleInverse(), styleInverse)
                if (actionOval) { extras.putBoolean(getKeyExtraActionOval(), true) }
            }
        }

    }


}
