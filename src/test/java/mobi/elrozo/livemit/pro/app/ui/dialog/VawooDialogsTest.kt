/*
 * Drives the two dialogs directly on a bare AppCompatActivity, built anew with each test instance.
 * The boost dialog's close button only dismisses it, while its proxy button cancels it, so only
 * the proxy button reaches the cancel listener. The protect dialog is a DialogFragment shown with
 * showNow, so its dialog exists right after the call. Every click is followed by idle, so posted
 * dismissals finish before the assertions.
 */
package mobi.elrozo.livemit.pro.app.ui.dialog

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The same sandbox as the app's screen tests.
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["mobi.elrozo.livemit.pro"])
class VawooDialogsTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun boostIsOfferedWhileConnectedAndProxyCancelsItForTheBoostScreen() {
        var boosts = 0
        val boost = VawooBoostDialog(activity).apply { setOnCancelListener { boosts++ } }
        // shouldShow is false until setConnected(true).
        assertFalse(boost.shouldShow())
        boost.setConnected(true)
        assertTrue(boost.shouldShow())

        boost.show()
        boost.findViewById<View>(R.id.closeBtn)!!.performClick()
        looper.idle()
        assertFalse(boost.isShowing)
        // Dismissing through close does not count as a cancel, so the counter stays at 0.
        assertEquals(0, boosts)

        boost.show()
        boost.findViewById<View>(R.id.proxyBtn)!!.performClick()
        looper.idle()
        assertFalse(boost.isShowing)
        assertEquals(1, boosts)
    }

    @Test
    fun protectIgnoresBackAndItsConfirmRunsTheListener() {
        var confirmed = 0
        val protect = VawooProtectDialog().apply { setOnSureListener { confirmed++ } }
        protect.showNow(activity.supportFragmentManager, "ProtectDialog")
        looper.idle()
        // After a back press, both the platform dialog and the fragment's own showing flag still
        // report shown.
        protect.dialog!!.onBackPressed()
        looper.idle()
        assertTrue(protect.dialog!!.isShowing)
        assertTrue(protect.showing)

        protect.dialog!!.findViewById<View>(R.id.sure_btn)!!.performClick()
        looper.idle()
        // The confirm button runs the sure listener once and clears the fragment's showing flag.
        assertEquals(1, confirmed)
        assertFalse(protect.showing)
    }
}
