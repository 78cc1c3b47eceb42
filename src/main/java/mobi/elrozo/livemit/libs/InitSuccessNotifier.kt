/*
 * Posts a network's init-success callback to the main looper, so the listener runs on the main
 * thread whatever thread calls; a null listener is dropped.
 */
package mobi.elrozo.livemit.libs

import android.os.Handler
import android.os.Looper
import mobi.elrozo.mix.handler.BaseAdHandler

/** Hands a network's "SDK started" to its waiting listener, on the main thread. */
object InitSuccessNotifier {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun notifyInitSuccess(listener: BaseAdHandler.InitSuccessListener?) {
        listener ?: return
        mainHandler.post { listener.onInitSuccess() }
    }
}
