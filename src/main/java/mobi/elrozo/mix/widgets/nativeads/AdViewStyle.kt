/*
 * Holds a fixed set of template colours, made only through Builder. Each setter stores one value
 * and returns the builder, and build hands all the values by position to the private constructor.
 * Anything left unset stays 0, which as an ARGB colour is fully transparent, and actionOval stays
 * false. Several builder names differ from the properties they fill, as the comments below map.
 */
package mobi.elrozo.mix.widgets.nativeads

/**
 * The colours of a native ad template. Titles and bodies have a second colour for the one-row
 * templates (Alt); the attribution badge has one pair for the center templates and one for the
 * corner (vertex) ones.
 */
class AdViewStyle private constructor(
    val backgroundColor: Int,
    val contentBackgroundColor: Int,
    val titleColor: Int,
    val bodyColor: Int,
    val titleColorAlt: Int,
    val bodyColorAlt: Int,
    val actionSquareBackgroundColor: Int,
    val actionBackgroundColor: Int,
    val actionSquareSecondaryBackgroundColor: Int,
    val actionSecondaryBackgroundColor: Int,
    val actionOval: Boolean,
    val actionTextColor: Int,
    val actionSecondaryTextColor: Int,
    val centerAttributionBackgroundColor: Int,
    val centerAttributionTextColor: Int,
    val vertexAttributionBackgroundColor: Int,
    val vertexAttributionTextColor: Int,
    val attributionSquareSecondaryBackgroundColor: Int,
    val attributionSquareSecondaryTextColor: Int,
) {
    class Builder {
        private var backgroundColor = 0
        private var contentBackgroundColor = 0
        /**
         * Fills titleColor, and subtitleTextColor on the next line fills bodyColor.
         */
        private var titleTextColor = 0
        private var subtitleTextColor = 0
        /**
         * These two fill titleColorAlt and bodyColorAlt.
         */
        private var titleTextColorOnSecondary = 0
        private var subtitleTextColorOnSecondary = 0
        private var actionSquareBackgroundColor = 0
        private var actionBackgroundColor = 0
        private var actionSquareSecondaryBackgroundColor = 0
        private var actionSecondaryBackgroundColor = 0
        private var actionOval = false
        private var actionTextColor = 0
        private var actionSecondaryTextColor = 0
        /**
         * This pair fills centerAttributionBackgroundColor and centerAttributionTextColor.
         */
        private var attributionBackgroundColor = 0
        private var attributionTextColor = 0
        /**
         * This pair fills vertexAttributionBackgroundColor and vertexAttributionTextColor; the
         * square secondary pair below keeps its name.
         */
        private var attributionSquareBackgroundColor = 0
        private var attributionSquareTextColor = 0
        private var attributionSquareSecondaryBackgroundColor = 0
        private var attributionSquareSecondaryTextColor = 0

        /**
         * apply returns the builder itself, so calls chain, and a later call for the same field
         * overwrites an earlier one.
         */
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun contentBackgroundColor(color: Int) = apply { contentBackgroundColor = color }
        fun titleTextColor(color: Int) = apply { titleTextColor = color }
        fun subtitleTextColor(color: Int) = apply { subtitleTextColor = color }
        fun titleTextColorOnSecondary(color: Int) = apply { titleTextColorOnSecondary = color }
        fun subtitleTextColorOnSecondary(color: Int) = apply { subtitleTextColorOnSecondary = color }
        fun actionSquareBackgroundColor(color: Int) = apply { actionSquareBackgroundColor = color }
        fun actionBackgroundColor(color: Int) = apply { actionBackgroundColor = color }
        fun actionSquareSecondaryBackgroundColor(color: Int) = apply { actionSquareSecondaryBackgroundColor = color }
        fun actionSecondaryBackgroundColor(color: Int) = apply { actionSecondaryBackgroundColor = color }
        fun actionOval(oval: Boolean) = apply { actionOval = oval }
        fun actionTextColor(color: Int) = apply { actionTextColor = color }
        fun actionSecondaryTextColor(color: Int) = apply { actionSecondaryTextColor = color }
        fun attributionBackgroundColor(color: Int) = apply { attributionBackgroundColor = color }
        fun attributionTextColor(color: Int) = apply { attributionTextColor = color }
        fun attributionSquareBackgroundColor(color: Int) = apply { attributionSquareBackgroundColor = color }
        fun attributionSquareTextColor(color: Int) = apply { attributionSquareTextColor = color }
        fun attributionSquareSecondaryBackgroundColor(color: Int) = apply { attributionSquareSecondaryBackgroundColor = color }
        fun attributionSquareSecondaryTextColor(color: Int) = apply { attributionSquareSecondaryTextColor = color }

        /**
         * Every argument but actionOval is an Int, so the compiler cannot catch a swap. This order
         * must match the constructor's exactly, or colours land in the wrong property without any
         * error.
         */
        fun build() = AdViewStyle(
            backgroundColor, contentBackgroundColor, titleTextColor, subtitleTextColor,
            titleTextColorOnSecondary, subtitleTextColorOnSecondary, actionSquareBackgroundColor,
            actionBackgroundColor, actionSquareSecondaryBackgroundColor, actionSecondaryBackgroundColor,
            actionOval, actionTextColor, actionSecondaryTextColor, attributionBackgroundColor,
            attributionTextColor, attributionSquareBackgroundColor, attributionSquareTextColor,
            attributionSquareSecondaryBackgroundColor, attributionSquareSecondaryTextColor,
        )
    }
}
