/*
 * Decrypts the bundled server list and config template with the app's key. It checks that a US
 * server fills the template into a profile that passes the app's own check.
 */
package mobi.elrozo.livemit.libs

import java.io.StringReader
import java.util.Locale
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.proxy.core.ConfigParser
import mobi.elrozo.toolkit.config.Configs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AssetReaderTest {
    @Test
    fun encryptedAssetsDecodeToServersAndAConfig() {
        val app = RuntimeEnvironment.getApplication()
        val key = Configs.getOrCreate(app).encryptKey
        val json = JSONArray(AssetReader.read(app, "servers.conf", key))
        val servers = (0 until json.length()).map { json.getJSONObject(it) }
        assertTrue(servers.count { it.getString("country") == "US" } >= 2)
        // Every entry points at a 127.0.0.x loopback address.
        assertTrue(servers.all { it.getString("ip").startsWith("127.0.0.") })

        // The config takes a server's host and port, as the view model fills it.
        val us = servers.first { it.getString("country") == "US" }
        // The template's format placeholders take the ip and then the port; Locale.US keeps the
        // digits ASCII.
        val config = String.format(Locale.US, AssetReader.read(app, "inlineConfig.conf", key), us.getString("ip"), us.getInt("port"))
        val profile = ConfigParser().apply { parseConfig(StringReader(config)) }.convertProfile()
        assertEquals(us.getString("ip"), profile.remoteHost)
        // checkProfile answers a string resource id, and no_error_found means the profile passed.
        assertEquals(R.string.no_error_found, profile.checkProfile(app))
    }
}
