/*
 * Tests Configs, the app's stored launch and install data. It covers launch counts over process
 * starts, how the Play Store install referrer is sorted into a refer class and kept raw, and theme
 * application. It also covers the ISPKV store for each value type and the initializer finding the
 * Application. freshConfigs acts as a fresh install by clearing the singleton through reflection
 * and wiping its shared preferences; playStoreReferrer installs a store package and a bindable
 * referrer service, so each case can build Configs anew and let the referrer answer arrive on the
 * main looper.
 */
package mobi.elrozo.toolkit.config

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import kotlin.concurrent.thread
import mobi.elrozo.toolkit.usecase.ISetupInitializer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ConfigsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** A first launch of a fresh install: no stored settings and no Configs yet. */
    private fun freshConfigs(): Configs {
        // Clears the private static instance by reflection, so getOrCreate builds a new Configs
        // instead of returning the old one.
        Configs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // commit, not apply, so the clear is written before Configs reads the preferences.
        app.getSharedPreferences("${app.packageName}.vawoo", Context.MODE_PRIVATE).edit().clear().commit()
        return Configs.getOrCreate(app)
    }

    /** Play Store's referrer service, answering with [referrer]. */
    private fun playStoreReferrer(referrer: String) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        // The store package has to exist in the package manager before its service can be
        // resolved.
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending"; @Suppress("DEPRECATION") versionCode = 90000000 })
        // The bind intent for the referrer service resolves to that component.
        pm.addResolveInfoForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className } }
        )
        // Binding to the component returns a stub whose c method answers with a Bundle that holds
        // the referrer under install_referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : IGetInstallReferrerService.Stub() {
            override fun c(bundle: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    @Test
    fun launchCountersCountProcessStarts() {
        val first = freshConfigs()
        // First start: the counter is 1, the first-launch flag is set and a time is stored.
        assertEquals(1, first.launchCounter)
        assertTrue(first.isLaunchFirst)
        assertTrue(first.launchFirstTime > 0)

        // Only the instance is cleared, not the preferences, so this is a second launch of the
        // same install.
        Configs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val second = Configs.getOrCreate(app)
        assertEquals(2, second.launchCounter)
        assertFalse(second.isLaunchFirst)
        assertEquals(first.launchFirstTime, second.launchFirstTime)
    }

    @Test
    fun referrerIsClassifiedMostSpecificFirst() {
        // Each referrer with the class it must get, so a more specific match wins; for example,
        // the first case contains fb4a yet must give fb4b, and a referrer that matches nothing
        // gives UN_STRING.
        val cases = listOf(
            "utm_source=business.facebook.com&utm_content=fb4a" to "fb4b",
            "utm_source=fb4a&utm_campaign=facebook" to "fb4a",
            "utm_source=facebook" to "facebook",
            "fbclid=1" to "fb",
            "gclid=abc" to "gclid",
            "utm_source=youtubeads" to "youtubeads",
            "adsplayload=1" to "adsplayload",
            "utm_source=partner_net" to "admit",
            "utm_source=google-play&utm_medium=organic" to "UN_STRING",
        )
        for ((referrer, expected) in cases) {
            playStoreReferrer(referrer)
            val configs = freshConfigs()
            // The referrer answer is only applied once the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(referrer, expected, configs.installerRefer)
            // The raw referrer keeps at most 48 chars; these are shorter and stay whole.
            assertEquals(referrer.take(48), configs.installerReferRaw)
        }
        // Only "fb4a" and "admit" are in the default refer box.
        assertFalse(freshConfigs().isReferAllowed)
    }

    @Test
    fun longReferrerIsCutAnd48CharsKept() {
        // The 32-char prefix plus 40 x's makes 72 chars, so the raw value is cut to its first 48.
        val referrer = "utm_source=partner&utm_campaign=" + "x".repeat(40)
        playStoreReferrer(referrer)
        val configs = freshConfigs()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(referrer.substring(0, 48), configs.installerReferRaw)
        // Being cut does not stop this referrer from counting as allowed.
        assertTrue(configs.isReferAllowed)
    }

    @Test
    fun missingPlayStoreLeavesReferrerUnset() {
        // No store package is installed here, so the referrer client cannot connect.
        val configs = freshConfigs()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("UN_STRING", configs.installerRefer)
        // The raw value then holds a failure reason, and either of these two is accepted.
        assertTrue(configs.installerReferRaw in setOf("SERVICE_UNAVAILABLE", "NOT_SUPPORTED"))
    }

    @Test
    fun theInitializerFindsTheApplicationBehindAnActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // Runs on its own daemon thread and is joined with a 5 s limit, so a hang fails the test
        // instead of blocking it.
        val setup = thread(isDaemon = true) { ISetupInitializer().initDependencies(activity) }
        setup.join(5000)
        assertFalse(setup.isAlive)
        // The initializer is given an activity but must store the Application behind it.
        assertSame(app, ISetupInitializer.APPLICATION)
    }

    @Test
    fun themeIsAppliedOnlyOnceAStyleIsSet() {
        val configs = freshConfigs()
        val applied = mutableListOf<Int>()
        // No style is set yet, so applyTheme calls nothing.
        configs.applyTheme { applied += it }
        assertTrue(applied.isEmpty())
        // The style returns 1 only for dark with green, so the first entry of 1 shows the defaults
        // are dark and green; after setTheme to light and green, it returns 2.
        configs.setThemeStyle { dark, color -> if (dark && color == "green") 1 else 2 }
        configs.applyTheme { applied += it }
        configs.setTheme("light", "green")
        configs.applyTheme { applied += it }
        assertEquals(listOf(1, 2), applied)
    }

    @Test
    fun ispkvRoundTripsEachType() {
        // A store of its own, named with the .test suffix.
        val kv = ISPKV.create(app, ".test")
        kv.putValue("s", "text")
        kv.putValue("i", 7)
        kv.putValue("l", 8L)
        kv.putValue("f", 1.5f)
        kv.putValue("b", true)
        kv.putValue("set", setOf("a", "b"))
        kv.putValue("arr", intArrayOf(3, 4))
        assertEquals("text", kv.getPref("s", ""))
        assertEquals(7, kv.getPref("i", 0))
        assertEquals(8L, kv.getPref("l", 0L))
        assertEquals(1.5f, kv.getPref("f", 0f))
        assertEquals(true, kv.getPref("b", false))
        assertEquals(setOf("a", "b"), kv.getPref("set", emptySet<String>()))
        // The cast lets assertArrayEquals use its IntArray overload on the untyped value getPref
        // returns.
        assertArrayEquals(intArrayOf(3, 4), kv.getPref("arr", intArrayOf()) as IntArray)
        // A missing key gives the default back, also through Gson.
        assertArrayEquals(intArrayOf(9), kv.getPref("none", intArrayOf(9)) as IntArray)
    }
}
