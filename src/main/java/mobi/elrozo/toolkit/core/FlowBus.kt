/*
 * Provides a process-wide event bus keyed by string, where each key maps to a shared flow that
 * posters emit into and lifecycle-bound subscribers collect from. getOrCreateBus and onDestroy
 * both lock on FlowBus when touching the map. A bus removes itself when a registered owner is
 * destroyed and no subscribers remain.
 */
package mobi.elrozo.toolkit.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import mobi.elrozo.livemit.libs.DebugLog

@Suppress("UNCHECKED_CAST")
object FlowBus {

  // 普通事件
  private val eventBuses = mutableMapOf<String?, EventBus<*>>()

  // 粘性事件
  private val stickyBuses = mutableMapOf<String?, EventBus<*>>()

  @Synchronized
  fun <T> getOrCreateBus(key: String): EventBus<T> {
    // Repeat calls with one key share a single bus, whatever T the caller names.
    return eventBuses.getOrPut(key) { EventBus<T>(key) } as EventBus<T>
  }

  open class EventBus<T>(
    private val key: String?,
  ) : DefaultLifecycleObserver {
    private val events: MutableSharedFlow<T> by lazy {
      createEvents()
    }

    /**
     * No replay and a one-slot buffer that drops the oldest value, so emit never suspends and
     * subscribers only see events posted after they start collecting.
     */
    protected open fun createEvents(): MutableSharedFlow<T> = MutableSharedFlow(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val eventFlow = events.asSharedFlow()

    override fun onDestroy(owner: LifecycleOwner) {
      DebugLog.i("FlowBus - 自动onDestroy")
      if (events.subscriptionCount.value<=0){
        // Under the same lock as getOrCreateBus.
        synchronized(FlowBus) { eventBuses.remove(key) }
      }
    }

    /**
     * post新事件。对所有人都发送消息
     */
    fun post(scope: CoroutineScope, event: T) {
      scope.launch {
        events.emit(event)
      }
    }

    /**
     * 在生命周期内收到消息。
     * 对post消息时刻的订阅者
     */
    fun register(lifecycleOwner: LifecycleOwner, action: (T) -> Unit) {
      // The observer lets onDestroy drop the bus; collection stops when the owner's lifecycleScope
      // is cancelled.
      lifecycleOwner.lifecycle.addObserver(this)
      lifecycleOwner.lifecycleScope.launch {
        eventFlow.collect(ActionCollector(action))
      }
    }

  }

  class OnceEventBus<T> protected constructor(): EventBus<T>(key = null) {
    /**
     * A replay of one hands the latest event to each new subscriber.
     */
    override fun createEvents(): MutableSharedFlow<T> = MutableSharedFlow(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  }

  class StickEventBus<T> protected constructor(): EventBus<T>(key = null) {
    override fun createEvents(): MutableSharedFlow<T> = MutableSharedFlow(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  }
}
