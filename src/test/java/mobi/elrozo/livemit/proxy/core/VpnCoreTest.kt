package mobi.elrozo.livemit.proxy.core

import android.content.Intent
import android.os.Looper
import java.io.StringReader
import java.time.Duration
import mobi.elrozo.livemit.libs.VpnLauncher
import mobi.elrozo.livemit.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import mobi.elrozo.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class VpnCoreTest {
    private val config = "client\ndev tun\n# comment\nremote 127.0.0.2 1195 udp\n<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n"

    private fun parse(text: String) = ConfigParser().apply { parseConfig(StringReader(text)) }.convertProfile()

    @Test
    fun parsesTheServerAndInlineBlocksAndRejectsBrokenConfigs() {
        val context = RuntimeEnvironment.getApplication()
        val profile = parse(config)
        assertEquals("127.0.0.2", profile.remoteHost)
        assertEquals(1195, profile.remotePort)
        assertTrue(profile.inlineBlocks.getValue("ca").contains("MIIB"))
        assertEquals(R.string.no_error_found, profile.checkProfile(context))
        assertEquals(R.string.vpn_no_ca, parse("remote 127.0.0.2\n").checkProfile(context))

        for (broken in listOf(config.replace("</ca>\n", ""), "remote 127.0.0.2 port\n")) {
            try {
                parse(broken)
                throw AssertionError("parsed: $broken")
            } catch (expected: ConfigParser.ConfigParseError) {
            }
        }
    }

    @Test
    fun serviceReportsConnectedThenBytesThenDisconnected() {
        val context = RuntimeEnvironment.getApplication()
        val states = ArrayList<String?>()
        VpnStatus.addStateListener(object : VpnStatus.StateListener {
            override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, Intent: Intent?) {
                states.add(state)
            }

            override fun setConnectedVPN(uuid: String?) {}
        })
        var byteCounts = 0
        VpnStatus.register(object : VpnStatus.TrafficListener {
            override fun onTrafficUpdate(inTotal: Long, outTotal: Long, inRate: Long, outRate: Long) {
                byteCounts++
            }
        })

        VpnLauncher.launch(parse(config), context, "United States")
        val started = shadowOf(context).nextStartedService
        val service = Robolectric.buildService(OpenVPNService::class.java, started).create().startCommand(0, 1).get()
        val looper = shadowOf(Looper.getMainLooper())
        assertEquals(listOf("CONNECTING"), states)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("CONNECTING", "CONNECTED"), states)
        assertTrue(VpnStatus.isVPNActive())
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(3, byteCounts)

        val binder = service.onBind(Intent(OpenVPNService.START_SERVICE))
        IOpenVPNServiceInternal.Stub.asInterface(binder)!!.stopVPN(false)
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals("DISCONNECTED", states.last())
        assertFalse(VpnStatus.isVPNActive())
        assertEquals(3, byteCounts)
    }
}
