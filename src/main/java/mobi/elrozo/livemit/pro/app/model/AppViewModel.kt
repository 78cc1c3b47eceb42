/*
 * Drives the connect screen from VPN status strings, mapping each state into an Int in state and
 * starting, timing out or stopping the tunnel from there. A connect request either launches the
 * selected server's profile or, outside the rollout check, only schedules a timeout. A live
 * connection is ended after a random number of minutes, checked on traffic updates. All timers
 * share one main-thread Handler, which connect, timeout and stop clear first.
 */
package mobi.elrozo.livemit.pro.app.model

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.io.StringReader
import kotlin.random.Random
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import mobi.elrozo.livemit.libs.AssetReader
import mobi.elrozo.livemit.libs.CountryUtil
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.libs.VpnLauncher
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.livemit.proxy.core.ConfigParser
import mobi.elrozo.livemit.proxy.core.ConnectionStatus
import mobi.elrozo.livemit.proxy.core.VpnStatus

class AppViewModel(application: Application) : AndroidViewModel(application), VpnStatus.StateListener, VpnStatus.TrafficListener {
    private val handler = Handler(Looper.getMainLooper())

    private val configs by lazy { Configs.getOrCreate(application) }

    /**
     * Read once, on first startVpn; the text is used as a format string taking the server ip, then
     * the port.
     */
    private val inlineConfigMeta by lazy {
        AssetReader.read(application, "inlineConfig.conf", configs.encryptKey)
    }

    val serverState by lazy { MutableLiveData(AppUtil.selectedServer) }

    /**
     * Values set below: 1 after stop or disconnect, 2 on connect start, 3 on a timeout with no
     * active VPN, 4 once connected.
     */
    val state = MutableLiveData<Int>(1)

    /**
     * One extra buffer slot with DROP_OLDEST lets emit return without suspending; if collectors
     * lag, only the newest signal is kept.
     */
    val stopSignal = MutableSharedFlow<Boolean>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Passed to the rollout check before being raised, so the first check sees 0.
     */
    private var connectAttempts = 0

    var connectStartTime = 0L
        private set
    /**
     * Minutes a connection may last before onTrafficUpdate posts CONNECT_STOP; redrawn on every
     * CONNECTED.
     */
    private var timeoutMinutes = 10

    init {
        VpnStatus.addStateListener(this)
        VpnStatus.register(this)
    }

    // The bus keeps its listeners: a cleared model must leave it, or it would still answer
    // CONNECT_START (a second start, or a stray timeout) next to the next screen's model. Its
    // pending timeouts go with it.
    override fun onCleared() {
        VpnStatus.removeStateListener(this)
        VpnStatus.unregister(this)
        handler.removeCallbacksAndMessages(null)
    }

    override fun setConnectedVPN(uuid: String?) {
    }

    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, Intent: Intent?) {
        DebugLog.log("\n\n ======= MyViewModel --> updateState: $state \n\n")

        when (state) {
            "CONNECT_START" -> {
                handler.removeCallbacksAndMessages(null)
                connectStartTime = System.currentTimeMillis()

                this@AppViewModel.state.value = 2

                // Only this branch launches the tunnel; the other leaves the VPN untouched and
                // just reports CONNECT_TIMEOUT after 4000 to 8000 ms.
                if (AppUtil.isInRollout(connectAttempts)) {
                    startVpn()

                    // CONNECTED removes this callback; otherwise CONNECT_TIMEOUT is reported after
                    // 12 s.
                    handler.postDelayed(::reportConnectTimeout, 12000)
                } else {
                    val delayTime = (4..8).random(Random)

                    handler.postDelayed(::reportConnectTimeoutRandom, delayTime * 1000L)
                }

                connectAttempts++
            }
            "CONNECT_STOP" -> {
                stopVpn()
            }
            "EXITING", "NOPROCESS" -> {
            }
            "DISCONNECTED" -> {
                // Leaves 3 in place, so a disconnect following a timeout does not hide the timeout
                // result.
                if (this@AppViewModel.state.value != 1 && this@AppViewModel.state.value != 3) {
                    this@AppViewModel.state.value = 1

                    connectStartTime = 0
                }
            }
            "CONNECT_TIMEOUT" -> {
                handler.removeCallbacksAndMessages(null)
                connectStartTime = 0

                // An active tunnel is stopped, which sets 1; otherwise 3 marks the attempt as
                // timed out.
                if (VpnStatus.isVPNActive()) {
                    this.stopVpn()
                } else {
                    this@AppViewModel.state.value = 3

                    connectStartTime = 0
                }
            }
            "CONNECTED" -> {
                handler.removeCallbacksAndMessages(null)
                connectStartTime = System.currentTimeMillis()
                timeoutMinutes = (5..20).random(Random)

                this@AppViewModel.state.value = 4
            }
        }
    }

    override fun onTrafficUpdate(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        if (VpnStatus.isVPNActive()) {
            // With timeoutMinutes 5 the limit is 5 * 60 * 1000 = 300000 ms, so an update 300001 ms
            // after connecting posts CONNECT_STOP, whose branch above calls stopVpn.
            if (state.value == 4 && System.currentTimeMillis() - connectStartTime > timeoutMinutes * 60 * 1000L) {
                VpnStatus.updateStateString("CONNECT_STOP", "", R.string.state_disconnected,
                    ConnectionStatus.LEVEL_NOTCONNECTED
                )
            }
        }
    }

    fun selectServer(server: ServerNode) {
        AppUtil.selectedServer = server
        serverState.value = server
    }

    /**
     * Does nothing when no server is selected. Parse, IO and profile-check failures are rethrown
     * as RemoteException, so a failure while handling CONNECT_START propagates out of updateState.
     */
    fun startVpn() {
        serverState.value?.apply {
            val countryName = CountryUtil.countryNameOf(country)

            val config = String.format(inlineConfigMeta, ip, port)
            val parser = ConfigParser()
            try {
                parser.parseConfig(StringReader(config))
                val profile = parser.convertProfile()
                val context = getApplication<Application>()
                if (profile.checkProfile(context.baseContext) != R.string.no_error_found) {
                    throw RemoteException(context.baseContext.getString(profile.checkProfile(context.baseContext)))
                }
                VpnLauncher.launch(profile, context.baseContext, countryName)
            } catch (e: IOException) {
                throw RemoteException(e.message)
            } catch (e: ConfigParser.ConfigParseError) {
                throw RemoteException(e.message)
            }
        }
    }

    /**
     * Only resets local state and timers; stopping the tunnel itself is left to collectors of
     * stopSignal.
     */
    fun stopVpn() {
        handler.removeCallbacksAndMessages(null)
        connectStartTime = 0

        if (state.value != 1) {
            state.value = 1
        }
        viewModelScope.launch { stopSignal.emit(true) }
    }

    /**
     * Posts the state handled by the CONNECT_TIMEOUT branch above.
     */
    private fun reportConnectTimeout() {
        VpnStatus.updateStateString("CONNECT_TIMEOUT", "", R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED)

        DebugLog.log("=========== postDelayed CONNECT_TIMEOUT ===========")
    }

    private fun reportConnectTimeoutRandom() {
        VpnStatus.updateStateString("CONNECT_TIMEOUT", "", R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED)

        DebugLog.log("=========== postDelayed CONNECT_TIMEOUT ===========")
    }
}
