/*
 * Truncates by UTF-16 char count using take; a negative max throws.
 */
package mobi.elrozo.livemit.libs

object StringUtils {
    /** The first max characters of s (all of it when shorter). */
    fun truncate(s: String, max: Int): String = s.take(max)
}
