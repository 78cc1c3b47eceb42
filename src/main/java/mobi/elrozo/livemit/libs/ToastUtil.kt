/*
 * Keeps the last toast so the next call can cancel it before showing its own; toasts are made from
 * the application context rather than the caller's.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import android.widget.Toast

/**
 * One toast at a time: a new text replaces the one showing.
 */
object ToastUtil {
    private var current: Toast? = null

    /** Takes the current toast off the screen. */
    fun cancel(context: Context) {
        current?.cancel()
        current = null
    }

    fun toastOrUpdate(context: Context, text: String) {
        current?.cancel()
        current = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).also { it.show() }
    }
}
