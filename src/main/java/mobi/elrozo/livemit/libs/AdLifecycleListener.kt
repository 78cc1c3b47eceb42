/*
 * Lets the ad handlers follow each screen from creation to destruction; only onCreate passes in
 * the screen's event listener.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity

/** The activity lifecycle as the ad handlers follow it; onCreate brings the screen's listener. */
interface AdLifecycleListener {
    fun onCreate(activity: Activity, listener: AdEventListener)

    fun onRestart(activity: Activity)

    fun onResume(activity: Activity)

    fun onPause(activity: Activity)

    fun onDestroy(activity: Activity)
}
