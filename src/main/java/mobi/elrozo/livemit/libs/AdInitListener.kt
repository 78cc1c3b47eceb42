/*
 * Reports, per group, whether its SDK start succeeded, along with a message.
 */
package mobi.elrozo.livemit.libs

/** Told when a network's ad SDK has finished starting (BaseAdHandler.setAdInitListener). */
interface AdInitListener {
    fun onInitComplete(group: String, success: Boolean, msg: String)
}
