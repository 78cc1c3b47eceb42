/*
 * Tracks the app's activities and whether the process is in the foreground, combining per-activity
 * callbacks with the process-wide lifecycle. register must run first: it hooks this object into
 * the Application and adds the process observer. Activity callbacks keep activityStack ordered and
 * count visible activities to set state and lastBackgroundTime, while the process observer tells
 * listeners and the last ForegroundListener activity about each switch.
 */
package mobi.elrozo.toolkit.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.LinkedList

import mobi.elrozo.livemit.libs.AdLogger

class ForegroundCallbacks : Application.ActivityLifecycleCallbacks {

    // 前后台切换回调
    interface ForegroundListener {
        fun onForeground() {}
        fun onBackground() {}
    }

    private val logger: AdLogger = AdLogger.of(0)

    private var splashClass: Class<*>? = null

    /**
     * The most recently created, started or resumed activity is at the head, and destroyed ones
     * are removed.
     */
    val activityStack = LinkedList<Activity>()
    private var startedCount = 0
    /**
     * 1 when the first activity has just started, -1 after the last one stopped, and 0 for any
     * step in between.
     */
    private var state = 0
    private var lastActivity: Activity? = null
    private var lastAdxActivity: ForegroundListener? = null

    private val listeners = mutableListOf<ForegroundListener>()

    /**
     * Holds fully qualified names (Class.name); a matching activity is finished if it is the first
     * to start while none were visible.
     */
    val blockedActivityNames = mutableSetOf<String>()
    val allowedClasses = mutableSetOf<Class<*>>()

    /**
     * Wall-clock milliseconds of the last time startedCount fell to 0; it stays 0 until the first
     * switch to the background.
     */
    var lastBackgroundTime: Long = 0L

    /**
     * ProcessLifecycleOwner sends ON_STOP with a delay after the last activity stops, so a quick
     * recreation such as rotation causes no background/foreground pair.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            logger.e(
                TAG, "ON_STOP", null,
                "切换后台 [onBackground] \nlastActivity:${lastActivity?.javaClass?.simpleName ?: "Unknown Activity"} \nlastAdxActivity:${lastAdxActivity?.javaClass?.simpleName ?: "Unknown AdxActivity"} >>>>"
            )
            listeners.forEach { it.onBackground() }
            lastAdxActivity?.onBackground()
        } else if (event == Lifecycle.Event.ON_START) {
            logger.e(
                TAG, "ON_START", null,
                "切换前台 [onForeground] \nlastActivity:${lastActivity?.javaClass?.simpleName ?: "Unknown Activity"} \nlastAdxActivity:${lastAdxActivity?.javaClass?.simpleName ?: "Unknown AdxActivity"} >>>>"
            )
            listeners.forEach { it.onForeground() }
            lastAdxActivity?.onForeground()
        }
    }

    /**
     * Call once; a second call would register this object again, and each activity event would
     * then be handled twice.
     */
    fun register(
        application: Application,
        splashClass: Class<*>,
        vararg foreClassFilter: Class<*>,
    ) {
        this.splashClass = splashClass
        allowedClasses.add(splashClass)
        if (foreClassFilter.isNotEmpty()) {
            foreClassFilter.forEach {
                allowedClasses.add(it)
            }
        }
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        logger.e(TAG, "onActivityCreated", null, "监控: ${activity.javaClass.simpleName} ")
        trackActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        logger.e(TAG, "onActivityDestroyed", null, "监控: ${activity.javaClass.simpleName} ")
        activityStack.remove(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        logger.e(TAG, "onActivityPaused", null, "监控: ${activity.javaClass.simpleName}")
    }

    override fun onActivityResumed(activity: Activity) {
        logger.e(TAG, "onActivityResumed", null, "监控: ${activity.javaClass.simpleName}")
        lastActivity = activity
        if (activity is ForegroundListener) {
            lastAdxActivity = activity
        }
        trackActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        lastActivity = activity
        if (activity is ForegroundListener) {
            lastAdxActivity = activity
        }
        logger.e(
            TAG,
            "onActivityStarted",
            null,
            "监控: ${activity.javaClass.simpleName} -->  $startedCount  >>>>"
        )
        // After a full background (state -1), the returning activity is not moved here;
        // onActivityResumed moves it instead.
        if (state != -1) {
            trackActivity(activity)
        }
        startedCount++
        if (startedCount == 1) {
            state = 1
            if (blockedActivityNames.contains(activity.javaClass.name)) {
                logger.e(
                    TAG,
                    "onActivityStopped",
                    null,
                    "监控 [销毁广告]: ${activity.javaClass.simpleName}  >>>>"
                )
                activity.finish()
            }
        } else {
            state = 0
        }
    }

    override fun onActivityStopped(activity: Activity) {
        logger.e(
            TAG,
            "onActivityStopped",
            null,
            "监控: ${activity.javaClass.simpleName} -->  $startedCount  >>>>"
        )
        startedCount--
        if (startedCount == 0) {
            logger.e(
                TAG,
                "onActivityStopped",
                null,
                "切换后台 [onBackground]: ${activity.javaClass.simpleName}  " + ",lastAdxActivity:${lastAdxActivity?.javaClass?.simpleName ?: "Unknown AdxActivity"} >>>>"
            )
            state = -1
            lastBackgroundTime = System.currentTimeMillis()
        } else {
            state = 0
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // 该方法是 Activity onSaveInstanceState 回调分发
    }

    /**
     * Moves an existing activity to the head or inserts a new one there, so the list never holds
     * duplicates; for example, [B, A] with A resumed becomes [A, B].
     */
    private fun trackActivity(activity: Activity) {
        if (activityStack.contains(activity)) {
            if (activityStack.first != activity) {
                activityStack.remove(activity)
                activityStack.addFirst(activity)
            }
            return
        }
        activityStack.addFirst(activity)
    }

    companion object {
        private const val TAG: String = "ForegroundCallbacks"
        /**
         * Kotlin's default lazy makes the first creation of this shared instance thread-safe.
         */
        val instance by lazy { ForegroundCallbacks() }

        val KEY_FROM_FOREGROUND = "KEY_FROM_FOREGROUND"
    }
}
