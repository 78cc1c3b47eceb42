package mobi.elrozo.livemit.libs

/**
 * The buttons of the consent error dialog.
 */
interface CmpTipsListener {
    /** Go on without consent. */
    fun onEntry()

    /** Try the consent form again. */
    fun onRetry()

    /** Leave the app. */
    fun onCancel()
}
