package mobi.elrozo.mix.cmp.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.security.Permission
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.libs.ConsentHelper
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.toolkit.widgets.NoLineUrlSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import mobi.elrozo.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's splash screen, which the consent screens hand on to. */
class SplashStandIn : Activity()

@RunWith(AppTestRunner::class)
class ConsentFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so the request-error tests can switch the active network off and back on.
     */
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun installed() {
        // A device knows the app's installer and icon; Robolectric does once told.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.GREEN))
    }

    /**
     * Every call runs CmpManager.init again, so a second call in one test changes which screen the
     * routing picks, as the first test shows.
     */
    private fun startManager(supplier: (Context) -> Any?): CmpManager {
        CmpManager.init(app, supplier)
        return CmpManager.getInstance()!!.also { it.start() }
    }

    /**
     * Runs the main-looper tasks that are due now, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // As the splash does on a cold launch.
    private fun routedIntent(): Intent {
        val splash = Robolectric.buildActivity(SplashStandIn::class.java).setup().get()
        CmpRequestActivity.launch(splash, SplashStandIn::class.java)
        // nextStartedActivity takes the intent off the shadow's list, so each call returns the
        // launch that was just made.
        return shadowOf(splash).nextStartedActivity
    }

    private fun <T : Activity> open(cls: Class<T>): T =
        Robolectric.buildActivity(cls, routedIntent()).setup().get().also { idle() }

    private fun assertWentToSplash(activity: Activity) {
        // Both parts must hold: the next intent names the splash class, and the consent screen has
        // called finish.
        assertEquals(SplashStandIn::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstLaunchRoutesToTheConsentScreenOfTheManagersType() {
        startManager { ConsentHelper(it) }
        assertTrue(CmpManager.isRequestPending())
        val ump = routedIntent()
        assertEquals(UmpRequestActivity::class.java.name, ump.component?.className)
        // The splash class travels in the intent as a serializable extra under KEY_SPLASH_CLASS,
        // which is how the consent screen knows where to hand on.
        assertEquals(SplashStandIn::class.java, ump.getSerializableExtra("KEY_SPLASH_CLASS"))

        startManager { CmpManager(it) }
        assertTrue(CmpManager.isRequestPending())
        assertEquals(CmpRequestActivity::class.java.name, routedIntent().component?.className)
    }

    @Test
    fun agreeingOrRejectingGoesOnToTheSplash() {
        // Runs the whole flow twice, each time with a freshly started manager; agreeing must leave
        // consent granted, rejecting must leave it withheld, and both must clear the pending
        // request.
        for (agree in listOf(true, false)) {
            val manager = startManager { CmpManager(it) }
            val activity = open(CmpRequestActivity::class.java)
            activity.findViewById<View>(R.id.entry_btn).performClick()
            idle()
            // The entry button shows CmpDialog as a fragment with that tag; the dialog can be
            // found only after the looper has run the transaction.
            val dialog = activity.supportFragmentManager.findFragmentByTag("CmpDialog") as CmpDialog
            (if (agree) dialog.dialogBinding.agreeBtn else dialog.dialogBinding.rejectBtn).performClick()
            idle()
            assertWentToSplash(activity)
            assertFalse(CmpManager.isRequestPending())
            assertEquals(agree, manager.hasConsent())
        }
    }

    @Test
    fun umpRequestShowsTheFormAndClosingItContinues() {
        val manager = startManager { ConsentHelper(it) }
        val activity = open(UmpRequestActivity::class.java)
        // The UMP form is taken to be the latest AlertDialog shown.
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(form.isShowing)
        assertFalse(manager.hasConsent())

        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertWentToSplash(activity)
        assertTrue(manager.hasConsent() && CmpManager.isReady())
        // The next launch finds the consent and asks nothing.
        manager.start()
        assertFalse(CmpManager.isRequestPending())
    }

    private fun openUmpOffline(): UmpRequestActivity {
        // With no active network the consent request fails, and the screen shows the tips dialog
        // rather than the form.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        startManager { ConsentHelper(it) }
        val activity = open(UmpRequestActivity::class.java)
        assertTrue(CmpManager.isConsentRequestError())
        return activity
    }

    private fun tipsButton(activity: UmpRequestActivity, id: Int): View {
        val tips = activity.supportFragmentManager.findFragmentByTag("ErrorRequestCmpDialog") as CmpTipsDialog
        assertTrue(tips.dialog!!.isShowing)
        return tips.dialog!!.findViewById<View>(id)!!
    }

    @Test
    fun requestErrorShowsTipsAndRetryShowsTheForm() {
        // Saves the current network before going offline, so that the retry runs with the network
        // restored.
        @Suppress("DEPRECATION")
        val online = connectivity.activeNetworkInfo
        val activity = openUmpOffline()
        shadowOf(connectivity).setActiveNetworkInfo(online)

        // With the network back, retrying must show the form.
        tipsButton(activity, R.id.retry_btn).performClick()
        idle()
        val form = ShadowDialog.getLatestDialog()
        assertTrue(form is AlertDialog && form.isShowing)
    }

    @Test
    fun requestErrorTipsExitEndsTheApp() {
        val activity = openUmpOffline()
        // The click only queues the exit; the security manager is put in place before the looper
        // runs it.
        tipsButton(activity, R.id.cancel_btn).performClick()
        val exits = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        // Allows everything except exit, which is recorded and turned into a SecurityException so
        // the test JVM keeps running.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit $status")
            }
        })
        try {
            idle()
        } catch (e: SecurityException) {
            // The exit, stopped here.
        } finally {
            // Restored in finally, so later tests run under the previous manager even if something
            // other than the exit throws.
            System.setSecurityManager(previous)
        }
        // Exactly one exit was attempted, with status 0.
        assertEquals(listOf(0), exits)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkOpensConsentInfoWithItsText() {
        startManager { CmpManager(it) }
        val entry = open(CmpRequestActivity::class.java)
        val content = entry.findViewById<TextView>(R.id.content_text)
        val text = content.text as Spanned
        // The content text carries NoLineUrlSpan links; the one whose URL contains privacy is
        // clicked directly, as a tap would.
        val privacy = text.getSpans(0, text.length, NoLineUrlSpan::class.java).single { it.url.contains("privacy") }
        privacy.onClick(content)

        // The info screen is built from the intent that the click started.
        val info = Robolectric.buildActivity(ConsentInfoActivity::class.java, shadowOf(entry).nextStartedActivity).setup().get()
        assertEquals("Privacy Policy", info.findViewById<Toolbar>(R.id.privacy_toolbar).title)
        val shown = info.findViewById<TextView>(R.id.content_text).text.toString()
        assertTrue(shown.startsWith("Privacy Policy") && shown.contains("keeps no logs"))
    }
}
