/*
 * Provides a process-wide scope on the Default dispatcher. Its SupervisorJob is never cancelled
 * here, so launched work runs until it ends on its own.
 */
package mobi.elrozo.livemit.libs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The one app-wide coroutine scope, for work that outlives any screen (event counting, bus posts).
 * A failing child does not cancel the others.
 */
object AppScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default
}
