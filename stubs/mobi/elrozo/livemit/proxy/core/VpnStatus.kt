// Stand-in for the OpenVPN client's status bus: an OpenVPN client and its tunnel device can't run
// here. The bus itself is real: it keeps the last state, tells a new listener of it at once, and tells
// its listeners of states and byte counts on the main thread.
package mobi.elrozo.livemit.proxy.core

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, Intent: Intent?)

        fun setConnectedVPN(uuid: String?)
    }

    interface TrafficListener {
        fun onTrafficUpdate(inTotal: Long, outTotal: Long, inRate: Long, outRate: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val trafficListeners = CopyOnWriteArrayList<TrafficListener>()

    private class State(val state: String, val msg: String, val resid: Int, val level: ConnectionStatus)

    @Volatile
    private var last = State("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
    private var inTotal = 0L
    private var outTotal = 0L

    fun addStateListener(listener: StateListener) {
        if (!stateListeners.addIfAbsent(listener)) return
        val state = last
        onMain { listener.updateState(state.state, state.msg, state.resid, state.level, null) }
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    fun register(listener: TrafficListener) {
        trafficListeners.addIfAbsent(listener)
    }

    fun unregister(listener: TrafficListener) {
        trafficListeners.remove(listener)
    }

    fun isVPNActive(): Boolean = last.level != ConnectionStatus.LEVEL_NOTCONNECTED

    /**
     * The state is stored at once; the listeners hear of it on the main thread (right away when
     * called there, else posted).
     */
    fun updateStateString(state: String, msg: String, resid: Int, level: ConnectionStatus) {
        last = State(state, msg, resid, level)
        // Listeners run on the main thread in this stub, unlike the OpenVPN client's bus, which
        // calls them on the thread that reports the state.
        onMain { stateListeners.forEach { it.updateState(state, msg, resid, level, null) } }
    }

    /**
     * Takes the totals since the connection began; a total below the last one starts a new count.
     */
    internal fun updateByteCount(inBytes: Long, outBytes: Long) {
        val (inDiff, outDiff) = synchronized(this) {
            val diffs = Pair((inBytes - inTotal).coerceAtLeast(0), (outBytes - outTotal).coerceAtLeast(0))
            inTotal = inBytes
            outTotal = outBytes
            diffs
        }
        onMain { trafficListeners.forEach { it.onTrafficUpdate(inBytes, outBytes, inDiff, outDiff) } }
    }

    fun logException(e: Throwable) {
        Log.e("VpnStatus", "VPN error", e)
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
