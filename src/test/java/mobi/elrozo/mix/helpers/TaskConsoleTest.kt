/*
 * Checks that TaskConsole runs queued tasks one at a time. A task with a code already queued is
 * refused, and completing the running task starts the next. A task that passes its timeout on the
 * looper clock gets onFinish and gives way, and a type limit of 0 does not stall the queue.
 */
package mobi.elrozo.mix.helpers

import android.os.Looper
import java.time.Duration
import mobi.elrozo.AppTestRunner
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.handler.impl.AdvertHandlerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Instrumented, so that the ad library's clock (System.currentTimeMillis) follows the looper's.
@Config(instrumentedPackages = ["mobi.elrozo.mix"])
@RunWith(AppTestRunner::class)
class TaskConsoleTest {
    @Test
    fun tasksRunOneAtATimeAndATimedOutOneGivesWay() {
        AdvertHandlerTest.startPlatforms()
        val log = mutableListOf<String>()
        // TEST may hold 10 and FULL 0, so any FULL task belongs to a type that is already full.
        val console = TaskConsole("TEST").apply { setTypeLimit("TEST", 10); setTypeLimit("FULL", 0) }
        fun task(code: String, type: String = "TEST") = object : TaskConsole.Task(AdParameter(code, type, "")) {
            override fun onStart() {
                log += "start:$code"
            }

            override fun onFinish() {
                log += "timeout:$code"
            }
        }.apply { timeout = 1000 }

        listOf("a", "b", "c").forEach { console.addTask(task(it)) }
        // b is already queued, so a second b is refused and nothing new starts.
        assertFalse(console.addTask(task("b")))
        assertEquals(listOf("start:a"), log)

        console.completeTask("a")
        assertEquals(listOf("start:a", "start:b"), log)

        // 1000 ms is each task's timeout, so b times out: its onFinish runs and c starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(listOf("start:a", "start:b", "timeout:b", "start:c"), log)

        // A type whose cache is full is dropped as a whole, and the next task starts.
        listOf(task("full", "FULL"), task("d")).forEach { console.addTask(it) }
        console.completeTask("c")
        console.completeTask("full")
        assertEquals(listOf("start:a", "start:b", "timeout:b", "start:c", "start:full", "start:d"), log)
    }
}
