/*
 * A banner callback that ignores its result, for callers needing no reaction.
 */
package mobi.elrozo.mix.gp

internal object BannerEmptyCallback : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
    }
}
