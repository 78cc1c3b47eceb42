/*
 * Robolectric tests of the rating and upgrade prompts. setUp resets the Configs singleton and
 * starts a resumed AppCompatActivity whose support fragment manager hosts each dialog. Each test
 * shows a dialog, idles the main looper, drives a view, idles again, and then checks four things:
 * the next intent started from the application, the latest toast, the Configs flags and the
 * dialog's own state.
 */
package mobi.elrozo.toolkit.widgets

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.AppTestRunner
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.widgets.ratingbar.BaseRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class PromptDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val market get() = "market://details?id=${app.packageName}"
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        // Nulls the private static instance field so that getOrCreate builds a new Configs.
        // Without this, a flag that one test changes, such as isCommentAble, would carry into the
        // next test.
        Configs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Installed from the store, so a high rating may go there.
        Configs.getOrCreate(app).isInstallGoogle = true
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Shows a new RattingDialog synchronously, then sets the stars on its rating bar with true as
     * the second argument. It idles after each step so that the dialog's handling has run before
     * the caller asserts.
     */
    private fun rate(stars: Float): RattingDialog {
        val dialog = RattingDialog()
        dialog.showNow(activity.supportFragmentManager, "RattingDialog")
        idle()
        dialog.dialog!!.findViewById<BaseRatingBar>(R.id.rating_bar).setRating(stars, true)
        idle()
        return dialog
    }

    @Test
    fun ratingAboveThreeOpensTheStore() {
        val dialog = rate(4f)
        // nextStartedActivity hands back the latest intent started from the application, or null
        // when none was started, as the three-star test expects.
        assertEquals(market, shadowOf(app).nextStartedActivity.dataString)
        assertFalse(Configs.getOrCreate(app).isCommentAble)
        assertFalse(dialog.showing)
    }

    @Test
    fun ratingOfThreeOnlyThanks() {
        rate(3f)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Thank you for your rating, we will continue to work hard", ShadowToast.getTextOfLatestToast())
        assertFalse(Configs.getOrCreate(app).isCommentAble)
    }

    @Test
    fun upgradeButtonOpensTheStoreAndBackDoesNotClose() {
        val upgrade = UpgradeDialog()
        upgrade.showNow(activity.supportFragmentManager, "UpgradeDialog")
        idle()
        upgrade.dialog!!.onBackPressed()
        idle()
        assertTrue(upgrade.dialog!!.isShowing)
        assertTrue(upgrade.active)

        upgrade.dialog!!.findViewById<View>(R.id.btn_upgrade).performClick()
        idle()
        assertEquals(market, shadowOf(app).nextStartedActivity.dataString)
        assertFalse(upgrade.active)
    }
}
