/*
 * Feeds small OpenVPN configs through ConfigParser and checks the resulting profile. parse reads
 * and converts in one call, so a parse error comes out of parse itself. The valid config names a
 * host, port and protocol and carries an inline ca block. The broken inputs are an unclosed inline
 * block and a port that is not a number, and each must throw ConfigParseError.
 */
package mobi.elrozo.livemit.proxy.core

import java.io.StringReader
import mobi.elrozo.livemit.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class VpnCoreTest {
    private val config = "client\ndev tun\n# comment\nremote 127.0.0.2 1195 udp\n<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n"

    /**
     * parseConfig has to run before convertProfile, which builds the profile from what was read.
     */
    private fun parse(text: String) = ConfigParser().apply { parseConfig(StringReader(text)) }.convertProfile()

    @Test
    fun parsesTheServerAndInlineBlocksAndRejectsBrokenConfigs() {
        val context = RuntimeEnvironment.getApplication()
        val profile = parse(config)
        assertEquals("127.0.0.2", profile.remoteHost)
        assertEquals(1195, profile.remotePort)
        assertTrue(profile.inlineBlocks.getValue("ca").contains("MIIB"))
        // The full config passes checkProfile with no error.
        assertEquals(R.string.no_error_found, profile.checkProfile(context))
        // A config with a remote but no CA gets vpn_no_ca instead of no_error_found.
        assertEquals(R.string.vpn_no_ca, parse("remote 127.0.0.2\n").checkProfile(context))

        for (broken in listOf(config.replace("</ca>\n", ""), "remote 127.0.0.2 port\n")) {
            try {
                parse(broken)
                // AssertionError is not caught by the handler below, so a broken config that
                // parses fails the test and names the text.
                throw AssertionError("parsed: $broken")
            } catch (expected: ConfigParser.ConfigParseError) {
            }
        }
    }
}
