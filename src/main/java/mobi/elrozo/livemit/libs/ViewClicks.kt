package mobi.elrozo.livemit.libs

import android.os.SystemClock

/**
 * Debounced clicks: a second call for the same key within the interval is dropped.
 */
object ViewClicks {
    private const val INTERVAL = 500L
    private val lastClicks = HashMap<Int, Long>()

    fun safeOnClickListener(key: Any, block: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        val id = System.identityHashCode(key)
        val last = lastClicks[id]
        if (last != null && now - last < INTERVAL) return
        lastClicks[id] = now
        block()
    }
}
