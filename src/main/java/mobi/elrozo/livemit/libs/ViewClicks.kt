/*
 * Remembers the last accepted call time per key, on the elapsedRealtime clock, and runs a block
 * only when 500 ms have passed; it also sets the enabled state over a whole view subtree.
 */
package mobi.elrozo.livemit.libs

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

/**
 * Debounced clicks: a second call for the same key within the interval is dropped.
 */
object ViewClicks {
    private const val INTERVAL = 500L
    private val lastClicks = HashMap<Int, Long>()

    fun safeOnClickListener(key: Any, block: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        // Keys by identity hash, so equal but distinct objects are debounced apart.
        val id = System.identityHashCode(key)
        val last = lastClicks[id]
        // Dropped calls don't update the time: calls at 1000 and 1300 ms run once, and a call at
        // 1600 runs because 600 ms have passed.
        if (last != null && now - last < INTERVAL) return
        lastClicks[id] = now
        block()
    }

    /** Disables the views inside [group] (a placeholder's), so taps on them do nothing. */
    fun blockClicks(group: ViewGroup) {
        setEnabledInside(group, false)
    }

    /** Enables the views inside [group] again. */
    fun allowClicks(group: ViewGroup) {
        setEnabledInside(group, true)
    }

    private fun setEnabledInside(group: ViewGroup, enabled: Boolean) {
        // Only descendants change; the group itself keeps its own enabled state.
        for (i in 0 until group.childCount) {
            val child: View = group.getChildAt(i)
            child.isEnabled = enabled
            if (child is ViewGroup) setEnabledInside(child, enabled)
        }
    }
}
