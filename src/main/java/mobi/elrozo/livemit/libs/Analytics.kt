/*
 * Sends events to an EventReporter while enabled. A default reporter and an enabled flag are in
 * place before init, so early events still go out.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import android.os.Bundle

/**
 * The app's own thin analytics sink: events go to its reporter (the log), with no analytics SDK
 * behind them. Until init, events are reported.
 */
object Analytics {
    private var enabled = true
    private var reporter = EventReporter()

    /** [enabled] false drops every event from then on. */
    fun init(context: Context, enabled: Boolean, reporter: EventReporter = this.reporter) {
        this.enabled = enabled
        this.reporter = reporter
    }

    fun logEvent(name: String, params: Bundle) {
        if (enabled) reporter.report(name, params)
    }

    fun setUserProperty(name: String, value: String) {
        // Sent as a user_property event whose bundle maps name to value, so the enabled switch
        // applies to it too.
        logEvent("user_property", Bundle().apply { putString(name, value) })
    }

    /**
     * For example, true gives "y".
     */
    fun toParamValue(value: Boolean): String = if (value) "y" else "n"
}
