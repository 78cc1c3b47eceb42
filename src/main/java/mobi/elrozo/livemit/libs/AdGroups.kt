/*
 * One fixed list of platform group names shared across the app.
 */
package mobi.elrozo.livemit.libs

/** The ad platform groups the app runs (AdMit keeps those it supports). */
object AdGroups {
    val activeGroups = arrayOf("adMob", "appLovin")
}
