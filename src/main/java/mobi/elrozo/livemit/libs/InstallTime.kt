/*
 * Counts whole days and hours since a first-launch timestamp by integer division of the wall-clock
 * difference, and gives today as a yyyyMMdd string. For example, 49 hours after firstMs gives days
 * 2, smallDays 3 and hours 49.
 */
package mobi.elrozo.livemit.libs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time since a first-launch moment, and the day key that the launch counters compare.
 */
object InstallTime {
    private const val HOUR = 3600_000L
    private const val DAY = 24 * HOUR

    fun days(firstMs: Long): Long = (System.currentTimeMillis() - firstMs) / DAY

    /** Started days: the first day counts as day 1. */
    fun smallDays(firstMs: Long): Long = days(firstMs) + 1

    fun hours(firstMs: Long): Long = (System.currentTimeMillis() - firstMs) / HOUR

    fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}
