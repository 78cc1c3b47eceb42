/*
 * Creates each type's console lazily on first request; @Synchronized makes concurrent first
 * requests for a type get the same instance.
 */
package mobi.elrozo.mix.helpers

/**
 * One TaskConsole per ad type: the loads of a type run one at a time, and types don't wait on each
 * other.
 */
object TaskConsoleManager {
    private val consoles = mutableMapOf<String, TaskConsole>()

    @Synchronized
    fun getConsole(type: String): TaskConsole = consoles.getOrPut(type) { TaskConsole(type) }
}
