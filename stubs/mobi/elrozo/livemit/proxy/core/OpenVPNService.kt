// Stand-in for the OpenVPN client's service: an OpenVPN client and its tunnel device can't run here.
// No tunnel is made and nothing is sent anywhere. Started with a profile, it reports CONNECTING, then
// CONNECTED a second later, then byte counts every 2 s (the device's own traffic since then) until
// stopVPN reports DISCONNECTED. Everything runs on the main looper.
package mobi.elrozo.livemit.proxy.core

import android.app.Service
import android.content.Intent
import android.content.res.Resources
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.os.ConfigurationCompat
import java.util.Locale

class OpenVPNService : Service() {
    companion object {
        const val START_SERVICE = "mobi.elrozo.livemit.proxy.START_SERVICE"
        const val EXTRA_PROFILE_UUID = "mobi.elrozo.livemit.proxy.PROFILE_UUID"
        private const val CONNECT_DELAY = 1000L
        private const val BYTE_COUNT_INTERVAL = 2000L

        /**
         * In steps of 1024, e.g. 1536 gives "1.5 KB", or "1.5 KB/s" as a speed.
         */
        fun humanReadableByteCount(bytes: Long, speed: Boolean, res: Resources): String {
            // Speeds are given here in bytes per second in steps of 1024, unlike the OpenVPN
            // client, which turns speeds into bits per second in steps of 1000.
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var value = bytes.coerceAtLeast(0).toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.lastIndex) {
                value /= 1024
                unit++
            }
            val locale = ConfigurationCompat.getLocales(res.configuration)[0] ?: Locale.getDefault()
            val text = if (unit == 0) "${bytes.coerceAtLeast(0)} B" else String.format(locale, "%.1f %s", value, units[unit])
            return if (speed) "$text/s" else text
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var connected = false
    private var inBase = 0L
    private var outBase = 0L

    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean = this@OpenVPNService.stopVPN()
    }

    private val byteCountTick = object : Runnable {
        override fun run() {
            VpnStatus.updateByteCount(deviceBytes(true) - inBase, deviceBytes(false) - outBase)
            handler.postDelayed(this, BYTE_COUNT_INTERVAL)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = if (intent?.action == START_SERVICE) binder else null

    /**
     * A restart by the system (no intent) connects the last connected profile again, if any.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = if (intent == null) ProfileManager.connectedProfile
        else intent.getStringExtra(EXTRA_PROFILE_UUID)?.let { ProfileManager.get(it) }
        if (profile == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        connect(profile)
        return START_STICKY
    }

    private fun connect(profile: VpnProfile) {
        handler.removeCallbacksAndMessages(null)
        connected = false
        VpnStatus.updateStateString("CONNECTING", "${profile.remoteHost}:${profile.remotePort}", stringId("state_connecting"), ConnectionStatus.LEVEL_START)
        handler.postDelayed({
            connected = true
            ProfileManager.connectedProfile = profile
            inBase = deviceBytes(true)
            outBase = deviceBytes(false)
            VpnStatus.updateStateString("CONNECTED", profile.name, stringId("state_connected"), ConnectionStatus.LEVEL_CONNECTED)
            VpnStatus.updateByteCount(0, 0)
            handler.postDelayed(byteCountTick, BYTE_COUNT_INTERVAL)
        }, CONNECT_DELAY)
    }

    /**
     * Ends the connection (or the attempt) and the started service; a bound client keeps it alive.
     */
    private fun stopVPN(): Boolean {
        handler.removeCallbacksAndMessages(null)
        val wasConnected = connected
        connected = false
        VpnStatus.updateStateString("DISCONNECTED", "", stringId("state_disconnected"), ConnectionStatus.LEVEL_NOTCONNECTED)
        stopSelf()
        return wasConnected
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** TrafficStats answers -1 where it can't count. */
    private fun deviceBytes(received: Boolean): Long {
        return (if (received) TrafficStats.getTotalRxBytes() else TrafficStats.getTotalTxBytes()).coerceAtLeast(0)
    }

    /** 0 when the app has no such string. */
    private fun stringId(name: String): Int = resources.getIdentifier(name, "string", packageName)
}
