/*
 * Tracks the ad types on screen as one list shared by all threads, with each method holding the
 * object's lock.
 */
package mobi.elrozo.livemit.libs

/**
 * The ad types on screen now: a shown ad pushes its type and its close pops it. Only full-screen
 * types count as showing, since banners and natives are shown in place and never close.
 */
object AdShowingState {
    private val fullScreenTypes = setOf("INTERSTITIAL", "APP_OPEN_AD", "REWARDED", "REWARDED_INTERSTITIAL")
    private val stack = mutableListOf<String>()

    @Synchronized
    fun push(type: String) {
        stack.add(type)
    }

    @Synchronized
    fun pop(type: String) {
        val i = stack.lastIndexOf(type)
        // Removes only the latest matching entry, so two shows of one type need two closes; a
        // close with no matching show is ignored.
        if (i >= 0) stack.removeAt(i)
    }

    @Synchronized
    fun isShowing(): Boolean = stack.any { it in fullScreenTypes }
}
