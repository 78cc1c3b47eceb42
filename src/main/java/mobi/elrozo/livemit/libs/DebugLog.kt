/*
 * Logs under one tag only after setup enables it; every call before that is dropped.
 */
package mobi.elrozo.livemit.libs

import android.util.Log

/**
 * The app's debug log: silent until setup turns it on (debuggable builds).
 */
object DebugLog {
    private var enabled = false
    private var tag = "DebugLog"

    /**
     * Can be called again at any time to switch logging on or off or to change the tag.
     */
    fun setup(enabled: Boolean, tag: String) {
        this.enabled = enabled
        this.tag = tag
    }

    fun log(msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun i(msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    fun e(msg: String) {
        if (enabled) Log.e(tag, msg)
    }
}
