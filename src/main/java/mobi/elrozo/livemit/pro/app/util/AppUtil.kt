/*
 * Keeps the app-wide state built once at startup: the loaded `Configs`, the server list parsed
 * from the `servers.conf` asset, those servers grouped into country nodes, and the selected server
 * kept in MMKV. `setupContext` must run before anything else here, because `configs`,
 * `serversMeta` and `countryNodes` are `lateinit`. It sets `configs` first, then `loadServersData`
 * reads it and may change `selectedServer`, and only then are the country groups built. Rollout
 * checks draw a random number against a percent taken from `configs`.
 */
package mobi.elrozo.livemit.pro.app.util

import android.content.Context
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import mobi.elrozo.livemit.libs.CountryNode
import mobi.elrozo.livemit.libs.AssetReader
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.config.IMMKV

object AppUtil {
    internal lateinit var configs: Configs

    /**
     * Stored under a fixed key, so renaming the property does not move the saved value; when
     * nothing is stored yet, reads return the placeholder node.
     */
    private val selectedServerDelegate = ParcelableMmkvDelegate(
        mmkv = IMMKV.INSTANCE,
        key = "key_livemit_node_selected",
        defaultValue = ServerNode("XXX", "No Select", "No Select", "0.0.0.0", 54321)
    )

    var selectedServer: ServerNode by selectedServerDelegate

    /**
     * Reading this before `setupContext` throws, since `configs` is still unset.
     */
    val isCountryAllowed: Boolean
        get() = configs.launchFirstCountry !in excludedCountries

    internal lateinit var serversMeta: List<ServerNode>
    internal lateinit var countryNodes: List<CountryNode>

    // Percentage chance in 0..100: 20 without Google install, 30 after five days since first launch,
    // otherwise the configured ratio for the given index (100 when out of range).
    fun isInRollout(attempt: Int = 0): Boolean {
        val percent = if (!configs.isInstallGoogle) {
            20
        } else {
            // `5 * 24 * 3600` is the Int 432000, and `* 1000L` makes it the Long 432,000,000 ms,
            // so the product cannot overflow Int.
            if (System.currentTimeMillis() - configs.launchFirstTime > 5 * 24 * 3600 * 1000L) {
                30
            } else {
                // For example, with three ratios an attempt of 3 falls past the end and gets 100.
                if (attempt < configs.ratios.size) {
                    configs.ratios[attempt]
                } else 100
            }
        }
        // (0..99) holds 100 values, so a percent of 20 passes 20 times in 100 and 100 always passes.
        return (0..99).random() < percent
    }

    val defaultPercents = arrayOf(30, 90, 100, 100, 100, 100)

    val excludedCountries = listOf("CN")

    internal fun loadServersData(context: Context): List<ServerNode> {
        val conf = AssetReader.read(context, "servers.conf", configs.encryptKey)
        val type = object : TypeToken<List<ServerNode>>() {}.type
        val data: List<ServerNode> = Gson().fromJson(conf, type)
        // On the first launch pick a random US server as the selected one
        if (configs.launchCounter == 1) {
            // The parsed list must hold at least one US server here, because `random()` throws on
            // an empty list.
            data.filter { it.country == "US" }.random().apply {
                selectedServer = this
            }
        }
        for (item in data) {
            // Ping is a random value from 15 to 60 inclusive; it is not measured.
            item.ping = (15..60).random()
            // Exactly the entries matching the selected server on name, ip and port are flagged,
            // so a changed port counts as a different server.
            item.used = item.name == selectedServer.name
                    && item.ip == selectedServer.ip
                    && item.port == selectedServer.port
        }

        return data
    }

    fun setupContext(context: Context) {
        configs = Configs.getOrCreate(context)
        configs.setThemeStyle { dark, _ ->
            return@setThemeStyle if (dark) R.style.GreenDarkTheme else R.style.GreenLightTheme
        }
        serversMeta = loadServersData(context)
        // Group servers by country, each country node holding its servers
        countryNodes = serversMeta.groupBy {
            CountryNode(it.country)
        }.map {
            it.key.apply {
                childNode.addAll(it.value)
            }
        }
    }

    class ParcelableMmkvDelegate<T : Parcelable>(
        private val mmkv: MMKV,
        val key: String? = null,
        private val defaultValue: T
    ) : ReadWriteProperty<Any, T> {

        /**
         * The first read decodes from MMKV once and every later read returns this cache, so writes
         * made to the same key outside this delegate are not seen.
         */
        private var cachedValue: T? = null

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            return cachedValue ?: (mmkv.decodeParcelable(
                key ?: property.name,
                defaultValue::class.java as Class<T>,
                defaultValue
            ) ?: defaultValue).also {
                cachedValue = it
            }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            cachedValue = value
            // The cache is updated before the MMKV write, so a read straight after `setValue`
            // returns the new value.
            mmkv.encode(key ?: property.name, value)
        }
    }

}
