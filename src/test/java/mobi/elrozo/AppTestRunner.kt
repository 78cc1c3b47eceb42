package mobi.elrozo

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, starting the process as a device does: the manifest's content
 * providers (androidx.startup's, which runs ISetupInitializer) are installed before
 * Application.onCreate. A test ends only when the app's event coroutines have ended: they write
 * preferences from IO threads, and a write racing Robolectric's reset of its write queue between
 * tests waits forever.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = bootstrappedMethod.declaringClass.classLoader.loadClass("mobi.elrozo.mix.config.AdTestEnv")
        env.getMethod("awaitEvents").invoke(env.getField("INSTANCE").get(null))
        super.afterTest(method, bootstrappedMethod)
    }
}
