/*
 * Ties the adMob group to its handler class and to the SDK class it depends on, both given as
 * names rather than references.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.platform.PlatformConfig

/** The AdMob platform config. */
class AdMobConfig : PlatformConfig("adMob") {
    override val handlerClassName = "mobi.elrozo.mix.gp.GoogleHandler"

    override fun getPlatformName(): String = group

    override fun getDependency(): String = "com.google.android.gms.ads.MobileAds"
}
