/*
 * Checks connectivity through the deprecated activeNetworkInfo; a missing service and no active
 * network both count as not connected.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /** Whether the device has a connected network now. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
