/*
 * Formats with the US locale, so the digits never follow the device's locale.
 */
package mobi.elrozo.livemit.libs

import java.util.Locale

/**
 * Formats a duration in milliseconds as hours, minutes and seconds ([withHours], e.g. "%02d:%02d:%02d")
 * or as minutes and seconds ("%02d:%02d"), e.g. 35,000 ms gives "00:35". Below zero counts as zero.
 */
fun formatDuration(withHours: Boolean, pattern: String, durationMillis: Long): String {
    val seconds = durationMillis.coerceAtLeast(0) / 1000
    return if (withHours) {
        // For example, 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
        // 01:02:05.
        String.format(Locale.US, pattern, seconds / 3600, seconds / 60 % 60, seconds % 60)
    } else {
        // Minutes are not capped at 59 here, so 3725 s gives 62:05.
        String.format(Locale.US, pattern, seconds / 60, seconds % 60)
    }
}
