/*
 * Passes light straight to ImmersionBar's statusBarDarkFont and applies it to the activity with
 * init.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity
import com.gyf.immersionbar.ImmersionBar

object StatusBarUtils {

    /**
     * A light status bar has dark icons and text.
     */
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        ImmersionBar.with(activity).statusBarDarkFont(light).init()
    }
}
