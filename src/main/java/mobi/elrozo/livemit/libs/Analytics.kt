package mobi.elrozo.livemit.libs

import android.os.Bundle
import android.util.Log

/**
 * The app's own thin analytics sink: events go to the log, with no analytics SDK behind them.
 */
object Analytics {
    fun logEvent(name: String, params: Bundle) {
        Log.i("Analytics", "$name ${params.keySet().associateWith { params.get(it) }}")
    }

    fun toParamValue(value: Boolean): String = if (value) "y" else "n"
}
