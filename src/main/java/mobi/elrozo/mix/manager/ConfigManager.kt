package mobi.elrozo.mix.manager

import mobi.elrozo.mix.config.AdvertConfig

/** Holds the ad config for AdMit. */
class ConfigManager(val advertConfig: AdvertConfig)
