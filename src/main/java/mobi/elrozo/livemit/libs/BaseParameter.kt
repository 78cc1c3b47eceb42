/*
 * Gives units and platform configs a shared group name and a default weight of 1, with priority
 * following weight unless a subclass overrides it.
 */
package mobi.elrozo.livemit.libs

/**
 * Base of an ad unit (AdParameter) and of a network's config (PlatformConfig). group is the
 * network's group name ("adMob", "appLovin", ...), the key of handlers and event counters.
 */
abstract class BaseParameter(var group: String = "") {
    private var weight = 1

    open fun getWeight(): Int = weight

    open fun setWeight(value: Int) {
        weight = value
    }

    /** A unit's priority is its weight; a platform overrides it with its own. */
    open fun getPriority(): Int = getWeight()

    open fun getGroupName(): String = group
}
