/*
 * Checks each secondary screen on its own: what it shows, and what it starts, posts or finishes in
 * response to taps, timers and VPN status. open builds screens directly with Robolectric
 * controllers, idles the looper after setup and records each controller so close can end it. The
 * tests read results in two ways: intents recorded by the activity's shadow, and FlowBus events
 * that listen collects through a throwaway AppCompatActivity that owns the subscription. device
 * resets the shared view-model cache and the user flags before each test, so state from an earlier
 * test does not carry over.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.libs.CountryNode
import mobi.elrozo.livemit.libs.CountryUtil
import mobi.elrozo.livemit.libs.ServerAdapter
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.livemit.pro.app.model.AppViewModel
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.livemit.proxy.core.ConnectionStatus
import mobi.elrozo.livemit.proxy.core.VpnStatus
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.FlowBus
import mobi.elrozo.toolkit.extends_.VMStore
import mobi.elrozo.toolkit.extends_.viewModelCache
import mobi.elrozo.toolkit.extends_.viewModelFactory
import mobi.elrozo.toolkit.model.LoadingModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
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

// The same sandbox as MainActivityTest: the app's clock follows the looper's.
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["mobi.elrozo.livemit.pro"])
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every wait in these tests is a move of this looper's clock, which the app's clock follows.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The tests write the user flags here in device, and the rating tests read isCommentAble back
     * from it.
     */
    private val configs = Configs.getOrCreate(app)
    /**
     * Holds every controller opened, including the owners made by listen and by the connected
     * test, so close can end them all.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun device() {
        // A model left from another test leaves the bus before this test's screens share a new one.
        viewModelCache.values.forEach { it.viewModelStore.clear() }
        // Stores are cleared before the map is emptied, so the next getOrPut for a key makes a new
        // store instead of reusing one with models from an earlier test.
        viewModelCache.clear()
        // No ads user (no ads or prompts on the screens), installed from the store, not rated yet.
        configs.referBox = emptySet()
        configs.isInstallGoogle = true
        configs.isCommentAble = true
    }

    @After
    fun close() {
        // Each screen is driven through pause, stop and destroy, including screens a test left
        // finishing.
        screens.forEach { it.pause().stop().destroy() }
    }

    /**
     * After setup the screen is resumed; the idle then runs work it posted, so assertions see the
     * settled screen. A null intent lets Robolectric build the default intent for the class.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { screens.add(it) }.setup().get().also { looper.idle() }

    /**
     * The returned list is live: the bus callback appends to it, so callers read it after later
     * taps. The owner is a resumed screen and is ended in close like any other.
     */
    private fun <T> listen(key: String): List<T> {
        val owner = open(AppCompatActivity::class.java)
        val heard = mutableListOf<T>()
        FlowBus.getOrCreateBus<T>(key).register(owner) { heard.add(it) }
        return heard
    }

    private fun tap(view: View) {
        // Clicks that post their work or deliver bus events finish during the idle, before the
        // caller asserts.
        view.performClick()
        looper.idle()
    }

    /**
     * The shadow hands each recorded intent out once, so a second call reads the next one. If
     * nothing was started, the non-null return type makes this throw instead of returning null.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aServerTappedInTheListIsPostedAndTheListCloses() {
        // The subscription is made before the list opens, so it exists when the tap posts the
        // server.
        val picked = listen<ServerNode>("KEY_EVENT_SERVER_SELECTED")
        val list = open(AllServersActivity::class.java)
        val recycler = list.myBinding.allServerRecycler
        val adapter = recycler.adapter as ServerAdapter
        fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!.itemView

        // A country row opens and closes its servers, and the list stays.
        val rows = adapter.itemCount
        tap(row(0))
        assertEquals(rows - (adapter.data[0] as CountryNode).childNode.size, adapter.itemCount)
        tap(row(0))
        assertEquals(rows, adapter.itemCount)
        assertTrue(picked.isEmpty())
        assertFalse(list.isFinishing)

        // With the first country expanded again, row 1 is its first server; tapping it posts that
        // node and finishes the list.
        tap(row(1))
        assertEquals(listOf(adapter.data[1] as ServerNode), picked)
        assertTrue(list.isFinishing)
    }

    @Test
    fun loadingShowsTheModelThenStartsItsTargetWithTheExtras() {
        val intent = Intent(app, LoadingActivity::class.java)
            .putExtra(LoadingModel.KEY_LOADING, LoadingModel(ReportActivity::class.java, "Scanning network configuration...", 2000L))
            .putExtra("TO_CONNECTED", true)
        val loading = open(LoadingActivity::class.java, intent)
        assertEquals("Scanning network configuration...", loading.myBinding.loadingText.text.toString())
        // The model's 2 s and at most 1 s more.
        looper.idleFor(Duration.ofMillis(3100))
        val next = started(loading)
        assertEquals(ReportActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("TO_CONNECTED", false))
        // Other extras pass through unchanged, but the loading model itself is not forwarded to
        // the target.
        assertFalse(next.hasExtra(LoadingModel.KEY_LOADING))
        assertEquals(100, loading.myBinding.loadingProgressbar.progress)
        assertTrue(loading.isFinishing)
    }

    @Test
    fun boostAddsItsRowsThenEndsOnConnected() {
        val boost = open(ConnectBoostActivity::class.java)
        val rows = boost.myBinding.boostRecycler.adapter!!
        // Rows at 0.8 s, 1.6 s ... 5.6 s of the 6 s bar, then Connected 0.8 s after it.
        looper.idleFor(Duration.ofSeconds(7))
        assertEquals(7, rows.itemCount)
        val next = started(boost)
        assertEquals(ConnectedActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("TO_BOOST", false))
        assertTrue(boost.isFinishing)
    }

    @Test
    fun connectedShowsTheServerTheStatusTheRatesAndTheDuration() {
        // Connected 65 s ago, as the shared model tells the result screens.
        val holder = open(AppCompatActivity::class.java)
        // The key is the one the result screens look up, so they share this model; registering the
        // holder ties the store to a live screen.
        val store = viewModelCache.getOrPut("LIVEMit") { VMStore() }.also { it.register(holder) }
        ViewModelProvider(store, viewModelFactory)[AppViewModel::class.java]
        // The status is set before the clock moves, so the 65 s count as connected time.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED)
        looper.idleFor(Duration.ofSeconds(65))

        val connected = open(ConnectedActivity::class.java, Intent(app, ConnectedActivity::class.java).putExtra("TO_BOOST", true))
        val binding = connected.myBinding
        assertEquals(CountryUtil.countryNameOf(AppUtil.selectedServer.country), binding.countryText.text.toString())
        assertEquals(app.getString(R.string.app_report_boost_status_on), binding.statusText.text.toString())
        // 65 s is shown as hours, minutes and seconds: 00:01:05.
        assertEquals("00:01:05", binding.durationText.text.toString())

        // Byte counts come every 2 s: a rate is half the difference.
        VpnStatus.updateByteCount(0, 0)
        VpnStatus.updateByteCount(4096, 2048)
        looper.idle()
        assertEquals("2.0 KB/s", binding.downloadText.text.toString())
        assertEquals("1.0 KB/s", binding.uploadText.text.toString())
        looper.idleFor(Duration.ofSeconds(2))
        // Two more seconds on the looper bring the duration to 67 s.
        assertEquals("00:01:07", binding.durationText.text.toString())
    }

    @Test
    fun reportRetryAsksForTheConnectionAgainAndCloses() {
        val retries = listen<Boolean>("KEY_EVENT_SERVER_RECONNECT")
        val report = open(ReportActivity::class.java)
        tap(report.myBinding.retryBtn)
        // Exactly one event carrying true is posted to the listener opened before the report.
        assertEquals(listOf(true), retries)
        assertTrue(report.isFinishing)
    }

    @Test
    fun reportReselectOpensTheServerListThroughLoadingAndCloses() {
        val report = open(ReportActivity::class.java)
        tap(report.myBinding.reselectBtn)
        val next = started(report)
        assertEquals(LoadingActivity::class.java.name, next.component?.className)
        // The reselect goes through LoadingActivity, whose model names the server list as its
        // target with a 2000 ms wait.
        val model = next.getSerializableExtra(LoadingModel.KEY_LOADING) as LoadingModel<*>
        assertEquals(AllServersActivity::class.java, model.targetActivity)
        assertEquals(2000L, model.timeMillis)
        assertTrue(report.isFinishing)
    }

    @Test
    fun eachSettingsEntryStartsItsIntent() {
        val settings = open(SettingsActivity::class.java)
        // Each call taps one entry and takes its intent; because started consumes the intent,
        // every entry reads its own.
        fun entry(id: Int): Intent {
            tap(settings.findViewById<View>(id)!!)
            return started(settings)
        }
        assertEquals(AboutActivity::class.java.name, entry(R.id.setting_about_content).component?.className)
        assertEquals(LocalTermsActivity::class.java.name, entry(R.id.setting_policy_view).component?.className)
        // Both mail entries build the same SENDTO intent with the same mail address.
        for (mail in listOf(entry(R.id.setting_contact_content), entry(R.id.setting_support_view))) {
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:feedback@app.example", mail.dataString)
        }
        val share = entry(R.id.setting_share_content)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // Privacy opens the consent form.
        tap(settings.findViewById<View>(R.id.setting_term_view)!!)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // With no email app, contact does nothing and the screen stays.
        shadowOf(app).checkActivities(true)
        looper.idleFor(Duration.ofSeconds(1))
        tap(settings.findViewById<View>(R.id.setting_contact_content)!!)
        assertNull(shadowOf(settings).nextStartedActivity)
        assertFalse(settings.isFinishing)
    }

    @Test
    fun aSettingsRatingAboveThreeOpensTheStore() {
        val settings = open(SettingsActivity::class.java)
        // Ratings of 4 and 3 fall on either side of the store threshold. Both turn off
        // isCommentAble, which device had turned on.
        settings.myBinding.ratingBar.setRating(4f, true)
        looper.idle()
        assertEquals("market://details?id=${app.packageName}", started(settings).dataString)
        assertFalse(configs.isCommentAble)
    }

    @Test
    fun aSettingsRatingOfThreeOnlyThanks() {
        val settings = open(SettingsActivity::class.java)
        settings.myBinding.ratingBar.setRating(3f, true)
        looper.idle()
        assertNull(shadowOf(settings).nextStartedActivity)
        // A rating of three or less starts nothing and shows only the thank-you toast.
        assertEquals("Thank you for your rating, we will continue to work hard", ShadowToast.getTextOfLatestToast())
        assertFalse(configs.isCommentAble)
    }
}
