/*
 * Logs an analytics event at info level: its name, then a map from each bundle key to its value.
 */
package mobi.elrozo.livemit.libs

import android.os.Bundle
import android.util.Log

/** Writes analytics events to the log under the tag "Analytics". */
class EventReporter {
    fun report(name: String, params: Bundle) {
        Log.i("Analytics", "$name ${params.keySet().associateWith { params.get(it) }}")
    }
}
