/*
 * Prepares each sandbox before Robolectric sets the app up, and after each test resets the app's
 * static state before Robolectric's own teardown runs.
 */
package mobi.elrozo

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import mobi.elrozo.livemit.proxy.core.ConnectionStatus
import mobi.elrozo.livemit.proxy.core.VpnStatus
import mobi.elrozo.mix.AdMit
import mobi.elrozo.mix.config.AdTestEnv
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, starting the process as a device does: the manifest's content
 * providers (androidx.startup's, which runs ISetupInitializer) are installed before
 * Application.onCreate, and the app was installed from Google Play, as a user's is. A test ends only
 * when the app's event coroutines have ended: they write preferences from IO threads, and a write
 * racing Robolectric's reset of its write queue between tests waits forever.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // The environment comes from the sandbox's class loader, so the setter is looked up on its
        // own class by reflection.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // The installer is known before the process starts (Configs records it on the first launch).
        @Suppress("UNCHECKED_CAST")
        (sandbox.robolectricClassLoader.loadClass("org.robolectric.shadows.ShadowPackageManager")
            .getDeclaredField("packageInstallerMap").apply { isAccessible = true }.get(null) as MutableMap<String, String>)
            .put("mobi.elrozo.livemit.pro", "com.android.vending")
        // Both settings are made before super.beforeTest, which sets up the application they must
        // already affect.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        // TestEnd is loaded again through the test's class loader, so it resets the sandbox's
        // copies of AdTestEnv, VpnStatus and AdMit rather than the runner's.
        val end = bootstrappedMethod.declaringClass.classLoader.loadClass(TestEnd::class.java.name)
        // INSTANCE is the static field that holds a Kotlin object's single instance.
        end.getMethod("run").invoke(end.getField("INSTANCE").get(null))
        super.afterTest(method, bootstrappedMethod)
    }
}

/** Runs in the sandbox as each test ends. */
object TestEnd {
    fun run() {
        // Waited for first, so no event coroutine still writes preferences while the state below
        // is reset.
        AdTestEnv.awaitEvents()
        // The VPN bus lives as long as the process: the next test finds it as the app's stop leaves it.
        VpnStatus.updateStateString("DISCONNECTED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        // The next test's app start initializes AdMit again, as a new process does.
        listOf("initialized", "postInitDone").forEach {
            (AdMit::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        }
    }
}
