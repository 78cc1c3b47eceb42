package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.platform.PlatformConfig

/**
 * The application side of the ad library (the app's Application implements it).
 */
interface AdvertHost {
    /** The local config of a platform group, used when AdMit runs offline; null when there is none. */
    fun getPlatformConfig(group: String): PlatformConfig?

    /** Called each time AdMit has applied a config. */
    fun onReady()

    /** The user's level; automatic interstitials start once it reaches the rules' offset (negative: never). */
    fun getMode(): Int
}
