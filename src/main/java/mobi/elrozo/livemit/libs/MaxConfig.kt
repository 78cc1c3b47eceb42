/*
 * Supplies the AppLovin platform's handler class name and SDK dependency class name; its platform
 * name is the inherited group.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.platform.PlatformConfig

/** The AppLovin MAX platform config. */
class MaxConfig : PlatformConfig("appLovin") {
    override val handlerClassName = "mobi.elrozo.mix.max.AppLovinHandler"

    override fun getPlatformName(): String = group

    override fun getDependency(): String = "com.applovin.sdk.AppLovinSdk"
}
