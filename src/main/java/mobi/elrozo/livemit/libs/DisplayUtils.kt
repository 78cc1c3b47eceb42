/*
 * Reads device and install facts from the context's resources, system services and package
 * manager.
 */
package mobi.elrozo.livemit.libs

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Device and install facts the settings store records.
 */
object DisplayUtils {
    /**
     * Masks out the night bits of uiMode, so an undefined night mode counts as day.
     */
    fun isNightMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Reads the manifest's debuggable flag, so the result follows the build.
     */
    fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** The SIM's country, else the locale's, upper case. */
    fun countryCode(context: Context): String {
        // A missing telephony service gives null, and a null or empty ISO falls back to the
        // locale; for example, no SIM on an en_US device gives "US".
        val sim = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
        return (if (sim.isNullOrEmpty()) Locale.getDefault().country else sim).uppercase(Locale.US)
    }

    /** dp to whole pixels on this context's screen. */
    fun dpToPx(context: Context, dp: Number): Int =
        (dp.toFloat() * context.resources.displayMetrics.density).roundToInt()

    /** Whether the class [dependency] (a network SDK's) is in the app. */
    fun isAvailable(context: Context, dependency: String): Boolean =
        try {
            // Passing false skips static initialisation, so this only tests whether the class is
            // present.
            Class.forName(dependency, false, context.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    @Suppress("DEPRECATION")
    fun versionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /**
     * An absent setting gives an empty string.
     */
    @SuppressLint("HardwareIds")
    fun uniqueDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Any other installer, or none, gives false.
     */
    @Suppress("DEPRECATION")
    fun isFromGooglePlay(context: Context): Boolean =
        context.packageManager.getInstallerPackageName(context.packageName) == "com.android.vending"
}
