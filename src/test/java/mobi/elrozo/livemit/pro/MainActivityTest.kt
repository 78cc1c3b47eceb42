/*
 * Checks MainActivity's connect flow against a real OpenVPNService run by hand. device binds the
 * app to that service's binder and records each startService call. tap clicks the connect layout
 * and idles the looper, and deliverStarts passes the recorded starts to onStartCommand as the
 * system would. The tests read the state and timer texts and the LoadingActivity intent that each
 * attempt ends with. close tears down every controller in mains and the service, so none carries
 * over to the next test.
 */
package mobi.elrozo.livemit.pro

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.time.Duration
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.livemit.pro.app.ui.activity.ConnectedActivity
import mobi.elrozo.livemit.pro.app.ui.activity.LoadingActivity
import mobi.elrozo.livemit.pro.app.ui.activity.ReportActivity
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.livemit.proxy.core.ConnectionStatus
import mobi.elrozo.livemit.proxy.core.OpenVPNService
import mobi.elrozo.livemit.proxy.core.VpnStatus
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.FlowBus
import mobi.elrozo.toolkit.model.LoadingModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

// The app's own classes are instrumented so that their System.currentTimeMillis follows the
// looper's clock, which the timer reads.
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["mobi.elrozo.livemit.pro"])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val configs = Configs.getOrCreate(app)
    private val mains = ArrayList<ActivityController<MainActivity>>()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own created service.
     */
    private val service = Robolectric.buildService(OpenVPNService::class.java).create()

    @Before
    fun device() {
        // No ads user (no dialogs or ads around the flow), the VPN allowed and consented to by the
        // system, every attempt in the rollout.
        configs.referBox = emptySet()
        configs.isVpnAuth = true
        ShadowVpnService.setPrepareResult(null)
        configs.isInstallGoogle = true
        configs.launchFirstTime = System.currentTimeMillis()
        // Compare anAttemptOutsideTheRolloutFailsWithoutStartingTheService, whose single 0 ratio
        // keeps the attempt out.
        configs.ratios = intArrayOf(101, 101)
        val binder = service.get().onBind(Intent(OpenVPNService.START_SERVICE))
        // The app's bindService to OpenVPNService now connects to this binder, so the activity and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), binder)
        // Drops the starts recorded so far, so deliverStarts counts only those the test's taps
        // cause.
        shadowOf(app).clearStartedServices()
    }

    @After
    fun close() {
        mains.forEach { it.pause().stop().destroy() }
        service.destroy()
    }

    private fun openMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { mains.add(it) }.setup().get().also { looper.idle() }

    private fun tap(main: MainActivity) {
        main.myBinding.mainAnimLayout.performClick()
        looper.idle()
    }

    private fun text(view: TextView) = view.text.toString()

    /** Takes the app's startService calls to the service, as the system would; the binds are recorded too. */
    private fun deliverStarts(): Int {
        var starts = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return starts
            // Intents with START_SERVICE are skipped and not counted; the loop ends when the queue
            // is empty.
            if (intent.action == OpenVPNService.START_SERVICE) continue
            // startId counts from 1, and the return value is the number of starts delivered.
            service.get().onStartCommand(intent, 0, ++starts)
        }
    }

    private fun assertLoadingTo(main: MainActivity, target: Class<*>) {
        // nextStartedActivity takes the intent off the queue, so each call checks the next one,
        // and an empty queue fails on the null.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, next.component?.className)
        assertEquals(target, next.getSerializableExtra(LoadingModel.KEY_LOADING, LoadingModel::class.java)?.targetActivity)
        assertTrue(next.getBooleanExtra("TO_CONNECTED", false))
    }

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        looper.idle()
    }

    @Test
    fun tapConnectsWithTheTimerRunningAndTapAgainDisconnectsAndStopsTheService() {
        // A main screen opened and closed before, as on a return to the app: its model answers no more.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val main = openMain()
        assertEquals("DISCONNECTED", text(main.myBinding.stateText))
        assertEquals("00:00:00", text(main.myBinding.connectTime))

        tap(main)
        assertEquals("CONNECTING", text(main.myBinding.stateText))
        assertEquals("00:30", text(main.myBinding.connectTime))
        // The tap makes one non-bind start, and once it is delivered the service connects within
        // the next second.
        assertEquals(1, deliverStarts())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("CONNECTED", text(main.myBinding.stateText))
        assertLoadingTo(main, ConnectedActivity::class.java)
        // A second at a time: the tick chain lags the clock by a frame or so on each step.
        repeat(3) { looper.idleFor(Duration.ofSeconds(1)) }
        assertEquals("00:00:03", text(main.myBinding.connectTime))

        tap(main)
        assertEquals("DISCONNECTED", text(main.myBinding.stateText))
        assertEquals("00:00:00", text(main.myBinding.connectTime))
        // isStoppedBySelf tells that the service ended itself through stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(VpnStatus.isVPNActive())
        assertLoadingTo(main, ReportActivity::class.java)
    }

    @Test
    fun aMainOpenedOverALiveConnectionShowsItAndATapEndsIt() {
        tap(openMain())
        deliverStarts()
        looper.idleFor(Duration.ofSeconds(1))
        // Back: the screen goes, the service stays up; then the app is launched again.
        mains.removeAt(0).pause().stop().destroy()
        val main = openMain()
        assertEquals("CONNECTED", text(main.myBinding.stateText))
        val shown = text(main.myBinding.connectTime)
        repeat(2) { looper.idleFor(Duration.ofSeconds(1)) }
        // The timer goes on advancing from the live connection.
        assertNotEquals(shown, text(main.myBinding.connectTime))
        tap(main)
        assertEquals("DISCONNECTED", text(main.myBinding.stateText))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun anAttemptOutsideTheRolloutFailsWithoutStartingTheService() {
        configs.ratios = intArrayOf(0)
        val main = openMain()
        tap(main)
        assertEquals("CONNECTING", text(main.myBinding.stateText))
        // Eight seconds of looper time pass before the attempt is reported failed.
        looper.idleFor(Duration.ofSeconds(8))
        assertEquals("CONNECT FAIL", text(main.myBinding.stateText))
        // 0 shows that the app never called startService.
        assertEquals(0, deliverStarts())
        assertLoadingTo(main, ReportActivity::class.java)
    }

    @Test
    fun aMainClosedWhileConnectingLeavesNeitherItsBindingNorItsTimeout() {
        tap(openMain())
        mains.removeAt(0).pause().stop().destroy()
        // Not made visible: that step runs the looper 30 s on, past every connect timeout.
        val main = Robolectric.buildActivity(MainActivity::class.java).also { mains.add(it) }.create().start().resume().get()
        // One binding: the closed screen's connection is gone, and only the new screen's remains.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        deliverStarts()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("CONNECTED", text(main.myBinding.stateText))
        // Past the first screen's 12 s connect timeout: the connection stays up.
        looper.idleFor(Duration.ofSeconds(12))
        assertEquals("CONNECTED", text(main.myBinding.stateText))
        assertTrue(VpnStatus.isVPNActive())
    }

    @Test
    fun theVpnPromptAndTheSystemConsentGateTheConnection() {
        configs.isVpnAuth = false
        val main = openMain()
        tap(main)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        // The negative button leaves isVpnAuth false and shows this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To use the connect feature"))
        assertFalse(configs.isVpnAuth)

        // ALLOW is kept; then the system asks for its VPN consent, and a refusal ends the attempt.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        looper.idleFor(Duration.ofSeconds(1))
        tap(main)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(configs.isVpnAuth)
        // Answers the consent screen with a refusal, using the intent the activity started.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        looper.idle()
        // No second consent request follows the refusal.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals("DISCONNECTED", text(main.myBinding.stateText))

        looper.idleFor(Duration.ofSeconds(1))
        tap(main)
        // This time the consent is granted, and the attempt goes on to CONNECTING.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        looper.idle()
        assertEquals("CONNECTING", text(main.myBinding.stateText))
    }

    @Test
    fun anUnsupportedRegionOrNoNetworkStopsTheConnection() {
        val main = openMain()
        // The country the first launch recorded (a private setter: nothing else writes it).
        val firstCountry = Configs::class.java.getDeclaredMethod("setLaunchFirstCountry", String::class.java)
        firstCountry.isAccessible = true
        firstCountry.invoke(configs, "CN")
        tap(main)
        // The region check shows this message in a dialog before any connect.
        assertEquals("Not support this area", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)!!))
        assertEquals("DISCONNECTED", text(main.myBinding.stateText))

        firstCountry.invoke(configs, "US")
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        looper.idleFor(Duration.ofSeconds(1))
        tap(main)
        assertEquals("you have no internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals("DISCONNECTED", text(main.myBinding.stateText))
        // Neither refusal started the service.
        assertEquals(0, deliverStarts())
    }

    @Test
    fun aServerSelectedOnTheBusIsUsedForTheNextConnection() {
        val remotes = ArrayList<String?>()
        val listener = object : VpnStatus.StateListener {
            // Collects the log message of each CONNECTING state, which holds the remote as
            // host:port.
            override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, Intent: Intent?) {
                if (state == "CONNECTING") remotes.add(logmessage)
            }

            override fun setConnectedVPN(uuid: String?) {}
        }
        VpnStatus.addStateListener(listener)
        val main = openMain()
        val osaka = ServerNode("JP", "Osaka", "JP-Osaka-01", "127.0.0.10", 1194)
        // Posted with main's lifecycleScope; the selection alone starts a connection, with no tap.
        FlowBus.getOrCreateBus<ServerNode>("KEY_EVENT_SERVER_SELECTED").post(main.lifecycleScope, osaka)
        looper.idle()
        // The country code JP shows as its name.
        assertEquals("Japan", text(main.myBinding.locationName))
        assertEquals("CONNECTING", text(main.myBinding.stateText))
        assertEquals(1, deliverStarts())
        // One CONNECTING state, naming the selected server's ip and port.
        assertEquals(listOf("127.0.0.10:1194"), remotes)
        assertEquals(osaka, AppUtil.selectedServer)
        // Removed at the end so the static state listener does not hear later tests.
        VpnStatus.removeStateListener(listener)
    }
}
