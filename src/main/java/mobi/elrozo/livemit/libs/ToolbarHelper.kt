/*
 * Makes the activity's status bar transparent through ImmersionBar; init applies the setting.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity
import com.gyf.immersionbar.ImmersionBar

object ToolbarHelper {
    /** Lays the screen out under a transparent status bar. */
    fun immersive(activity: Activity) {
        ImmersionBar.with(activity).transparentStatusBar().init()
    }
}
