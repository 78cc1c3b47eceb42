/*
 * Base for configuration sources with XML-resource defaults. fetch stores the callbacks,
 * scheduleLoad runs loadConfig on a background thread, and getValue parses a default with Gson.
 */
package mobi.elrozo.toolkit.core.remoteconfig

import android.content.Context

import com.google.gson.Gson

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.XmlDefaultsReader

abstract class RemoteConfig(sAppContext: Context, xmlResId: Int) {

    val appContext = sAppContext
    val logger: AdLogger = AdLogger.of(5)
    val xmlResId = xmlResId

    /**
     * The one-thread scheduler is created on first use of executor, so no thread starts before
     * scheduleLoad.
     */
    private val executorHolder = lazy { Executors.newScheduledThreadPool(1) }
    val executor: ScheduledExecutorService get() = executorHolder.value
    /**
     * Read from the XML resource on first access and reused afterwards.
     */
    private val xmlDefaultsHolder: Lazy<Map<String, String>> = lazy {
        XmlDefaultsReader.initDefaults(
            appContext,
            xmlResId
        )
    }

    val xmlDefaults: Map<String, String> get() = xmlDefaultsHolder.value

    abstract fun loadConfig()
    open fun getValue(key: String, clazz: Class<*>): Any? {
        return parseValue(key, clazz)
    }

    /**
     * A missing key gives null JSON, for which Gson returns null; text that is not valid JSON
     * makes Gson throw.
     */
    fun parseValue(key: String, clazz: Class<*>): Any? {
        return Gson().fromJson(xmlDefaults[key], clazz)
    }

    /**
     * The default callbacks only log. fetch replaces both of them.
     */
    var onInitSuccessCallback: (Boolean) -> Unit = {
        logger.d("AdvertRemoteConfig onInitSuccessCallback 初始化配置成功")
    }
        private set

    var onLoadCallback: (Boolean, Boolean) -> Unit = { _, _ ->
        logger.d("AdvertRemoteConfig onLoadedCallback 拉取配置成功")
    }
        private set

    /**
     * Only stores the callbacks; an override that skips super keeps the logging defaults.
     */
    open fun fetch(
        onInitSuccessCallback: (Boolean) -> Unit,
        onLoadCallback: (Boolean, Boolean) -> Unit
    ) {
        this.onLoadCallback = onLoadCallback
        this.onInitSuccessCallback = onInitSuccessCallback
    }

    fun scheduleLoad() {
        // loadConfig runs once, 200 ms later, on the executor thread.
        executor.schedule(Runnable {
            runLoad()
        }, 200, TimeUnit.MILLISECONDS)
    }

    private fun runLoad() {
        logger.d("Remote config load")
        loadConfig()
    }
}
