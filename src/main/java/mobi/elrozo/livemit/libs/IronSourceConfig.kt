/*
 * Supplies the ironSource platform's app key, handler class name and SDK dependency class name;
 * getPlatformName returns the group inherited from PlatformConfig.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.platform.PlatformConfig

/**
 * The ironSource platform config. There is no ironSource handler or SDK in the app, so its
 * dependency is never available and AdMit leaves the platform out.
 */
class IronSourceConfig(val appKey: String) : PlatformConfig("ironSource") {
    override val handlerClassName = "mobi.elrozo.mix.ironsource.IronSourceHandler"

    override fun getPlatformName(): String = group

    override fun getDependency(): String = "com.ironsource.mediationsdk.IronSource"
}
