/*
 * Adapts a plain callback into a FlowCollector that runs it for each emitted value, logging
 * exceptions so they don't end the collection.
 */
package mobi.elrozo.toolkit.core

import kotlinx.coroutines.flow.FlowCollector
import mobi.elrozo.livemit.libs.DebugLog

class ActionCollector<T>(
    private val action: (T) -> Unit
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // 收到值，执行操作
        try {
            action(value)
        } catch (e: Exception) {
            e.printStackTrace()
            DebugLog.e("FlowBus - Error:$e")
        }
    }
}
