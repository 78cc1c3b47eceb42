package mobi.elrozo.livemit.libs

/**
 * Hears the steps of the consent flow. Every callback is optional.
 */
interface ConsentListener {
    /** The consent request started. */
    fun onRequestStarted() {}

    /** The consent request finished without error. */
    fun onConsentRequestSuccess() {}

    /** A consent form is on screen. */
    fun onConsentShown() {}

    /** The user answered the app's own consent dialog. */
    fun onConsentResult(agree: Boolean, msg: String? = null) {}

    /** A UMP form closed, or the request before it failed ([success] false, with the error). */
    fun onConsentFormDismissed(success: Boolean, message: String?) {}

    /** A consent form closed. */
    fun onFormClosed() {}

    /** The flow has settled: ads may be requested as the consent allows. */
    fun onConsentReady() {}

    /** The entry page is up and the manager waits for the user. */
    fun onConsentIdle() {}
}
