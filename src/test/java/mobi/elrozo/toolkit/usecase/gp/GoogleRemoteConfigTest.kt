/*
 * Checks that GoogleRemoteConfig, with no server answering, reports itself initialized at once,
 * serves the defaults from the release XML and later reports a fetch that neither succeeded nor
 * activated.
 */
package mobi.elrozo.toolkit.usecase.gp

import android.os.Looper
import java.util.concurrent.TimeUnit
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.mix.config.info.ol.OLConfigInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class GoogleRemoteConfigTest {
    @Test
    fun servesXmlDefaultsAndReportsThatNoServerAnswered() {
        val app = RuntimeEnvironment.getApplication()
        // The host's part: a phone knows which store installed the app (Configs asks on first launch).
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        // Defaults come from the release XML resource.
        val config = GoogleRemoteConfig(app, R.xml.remote_config_release)
        var initialized: Boolean? = null
        var loaded: Pair<Boolean, Boolean>? = null
        // The first callback gets the init result; the second gets the fetch's success and whether
        // it activated.
        config.fetch({ initialized = it }, { success, activated -> loaded = success to activated })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, initialized)
        // admit_config is parsed into OLConfigInfo, whose ads must list the two groups in this
        // order.
        val admitConfig = config.getValue("admit_config", OLConfigInfo::class.java) as OLConfigInfo
        assertEquals(listOf("adMob", "appLovin"), admitConfig.ads.map { it.group })

        // The load is scheduled 200 ms later on a one-thread executor: a task queued behind it ends
        // after it, and the fetch result then waits on the main looper.
        config.executor.schedule<Unit>({}, 200, TimeUnit.MILLISECONDS).get(3, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // false to false: the fetch neither succeeded nor activated anything.
        assertEquals(false to false, loaded)
    }
}
