/*
 * Runs queued ad-loading tasks one at a time, with only the head of the list ever started.
 * addTask, completeTask and removeTask change the list under its lock and then call
 * refreshTaskQueue. That refresh starts an idle head and posts a delayed refresh on the main
 * looper for the head's own timeout. When the head has expired, the refresh drops it with
 * onFinish. A completion can also clear every queued task of its type once enough ads of that type
 * are available.
 */
package mobi.elrozo.mix.helpers

import android.os.Handler
import android.os.Looper
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.handler.impl.AdvertHandler

class TaskConsole(private val tag: String, var timeout: Long = 15000) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index 0 is the only task that can be in STATE_START.
     */
    private val taskQueue: MutableList<Task> = mutableListOf()
    /**
     * Per-type thresholds of available ads; a type with no entry uses confSize.
     */
    private val typeLimits = LinkedHashMap<String, Int>()

    fun setTypeLimit(type: String, limit: Int) {
        typeLimits[type] = limit
    }

    /**
     * A task whose code is already queued is rejected and false is returned. The refresh still
     * runs, so an idle head starts even on a rejected add.
     */
    fun addTask(task: Task): Boolean {
        var added = false
        synchronized(taskQueue) {
            if (!containsTask(task)) {
                taskQueue.add(task)
                log("[addTask]: ${task.type} ," + task.code)
                added = true
            } else {
                log("[addTask-out]: ${task.type} ," + task.code)
            }
            refreshTaskQueue()
        }
        return added
    }

    /**
     * Finishing here never calls onFinish, which only expiry does. An unknown code is only logged.
     */
    fun completeTask(code: String) {

        log("[complete]:$code")
        synchronized(taskQueue) {
            val finishTask = findTaskByCode(code)
            finishTask?.apply {
                // Only the started head has a timeout check pending; passing null cancels it. A
                // queued task that completes leaves the head's check in place.
                if (state == Task.STATE_START) handler.removeCallbacksAndMessages(null)
                state = Task.STATE_FINISH
                // Example: with a limit of 3 and three available ads of the type, 3 >= 3, so every
                // queued task of that type goes, started or not. With two available ads, only this
                // task is removed.
                val limit = typeLimits[type] ?: confSize
                val size = AdvertHandler.helper.countAllAvailable(type)
                if (size >= limit) {
                    log("[complete][removeTaskByType]:size:$size, type:$type")
                    removeTasksByType(type)
                    refreshTaskQueue()
                } else {
                    removeTask(this)
                }
            }
        }
    }

    /**
     * Reads the list without locking; completeTask calls it while holding the lock.
     */
    fun findTaskByCode(code: String?): Task? {
        for (task in taskQueue) {
            if (task.code == code) {
                return task
            }
        }
        return null
    }

    fun hasCode(adLoaderType: String, codeId: String): Boolean {
        for (task in taskQueue) {
            if (task.code == codeId) {
                return true
            }
        }
        return false
    }

    private fun containsTask(task: Task): Boolean {
        return hasCode(task.type, task.code)
    }

    private fun refreshTaskQueue() {
        // Callers already hold this lock. The monitor is reentrant, so the nested lock and the
        // recursive call below do not block.
        synchronized(taskQueue) {
            log("[refreshTaskQueue]:size=${taskQueue.size}")
            if (taskQueue.isNotEmpty()) {
                //取出第一个
                val item = taskQueue.first()
                if (item.state == Task.STATE_INIT) {
                    item.state = Task.STATE_START
                    item.startTime = System.currentTimeMillis()
                    // The delayed refresh runs on the main thread when the head's timeout falls
                    // due.
                    handler.postDelayed(
                        { refreshTaskQueue() },
                        item.timeout
                    )
                    item.onStart()
                } else if (item.state == Task.STATE_START) {
                    // A task expires once its timeout has passed. For example, a task started at
                    // 1000 ms with a 15000 ms timeout expires at 16000 ms, when the refresh posted
                    // at its start runs. It then gets onFinish, and the recursive call starts the
                    // next task.
                    if (item.isExpired()) {
                        item.onFinish()
                        taskQueue.remove(item)
                        refreshTaskQueue()
                    }
                }
            }
        }
    }

    /**
     * Needs the caller to hold the queue lock and does no refresh, so completeTask refreshes
     * afterwards.
     */
    private fun removeTasksByType(adLoaderType: String) {
        val iterator = taskQueue.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.type == adLoaderType) {
                iterator.remove()
            }
        }
    }

    fun removeTask(task: Task) {
        log("[removeTask]: ${task.type}," + task.code)
        synchronized(taskQueue) {
            taskQueue.remove(task)
            refreshTaskQueue()
        }
    }

    fun log(msg: String) {
        logger.d("[TaskConsole]:$msg")
    }

    companion object {
        var logger: AdLogger = AdLogger.of(100)
        /**
         * Read once, on first use, from the number of platform configs.
         */
        private val confSizeLazy = lazy { AdvertConfig.instance.platformConfigs.size }
        val confSize by confSizeLazy
    }

    /**
     * group, code and type are copied from the AdParameter at construction, and state moves from
     * INIT to START to FINISH.
     */
    abstract class Task(adParameter: AdParameter) {
        var state: Int = STATE_INIT
        var startTime: Long = 0

        val group: String = adParameter.group

        val code: String = adParameter.code

        val type: String = adParameter.type

        var timeout: Long = 15000

        abstract fun onStart()
        abstract fun onFinish()

        /**
         * startTime stays 0 until the task starts, so this only gives a meaningful answer for a
         * started task.
         */
        fun isExpired(): Boolean {
            return System.currentTimeMillis() - startTime >= timeout
        }

        override fun toString(): String {
            return "group:$group , type:$type ,code:$code , timeout:$timeout"
        }

        companion object {
            const val STATE_INIT = 0
            const val STATE_START = 1
            const val STATE_FINISH = 2
        }
    }
}
