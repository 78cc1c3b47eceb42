/*
 * Runs the consent flow in steps. init picks the manager, start sets this run's state from the
 * stored answer, and requestConsent and the form calls move it forward. Each step updates the
 * static flags and tells every listener. The flags live in the companion, so the consent screens
 * can read them without the instance. hasConsent here reads a stored yes or no; subclasses replace
 * it with their own source.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import mobi.elrozo.mix.cmp.const_.CmpType
import mobi.elrozo.mix.cmp.ui.CmpDialog
import mobi.elrozo.toolkit.config.ISPKV

/**
 * The consent manager. This class is the DEFAULT type: the app's own consent dialog ([CmpDialog]),
 * whose answer is kept on the device. [ConsentHelper] is the UMP type. The static state tells the
 * consent screens where the flow stands; the listeners hear each step. Main thread only.
 */
open class CmpManager(context: Context) {
    /**
     * Created on the application context so the store holds no activity.
     */
    private val store = ISPKV.create(context.applicationContext, ".cmp")
    private val listeners = mutableListOf<ConsentListener>()
    /**
     * Held weakly so a finished entry page can be collected; once it is gone, enterForm does
     * nothing.
     */
    private var entryActivity: WeakReference<FragmentActivity>? = null

    /**
     * Whether a tap on the entry page's toolbar shows the form again; when false, it ends the app.
     */
    var canRetryShowConsentForm = true

    /**
     * The dialog's listener: it relays the shown event and, on an answer, stores it and settles
     * the flags before telling the listeners.
     */
    private val dialogListener = object : ConsentListener {
        override fun onConsentShown() {
            dispatch { it.onConsentShown() }
        }

        override fun onConsentResult(agree: Boolean, msg: String?) {
            // Stored before the flags change, so hasConsent already returns the new answer when
            // the listeners run.
            store.putValue(KEY_AGREED, agree)
            // Either answer settles the flow for this run; a rejection is asked again next start.
            requestPending = false
            consentInfoRequired = false
            requestError = false
            ready = true
            dispatch {
                it.onConsentResult(agree, msg)
                it.onFormClosed()
                it.onConsentReady()
            }
        }
    }

    open fun currentType(): CmpType = CmpType.CPM_TYPE_DEFAULT

    /**
     * Whether ads may be requested; here, whether the user agreed in the dialog.
     */
    open fun hasConsent(): Boolean = store.getPref(KEY_AGREED, false) as Boolean

    /**
     * Sets the state for this run: without consent, a request is pending and the consent screen asks.
     */
    fun start() {
        // For example, a stored yes gives ready true with nothing pending; no stored answer gives
        // ready false and a pending request.
        ready = hasConsent()
        requestPending = !ready
        consentInfoRequired = false
        requestError = false
    }

    fun addListener(listener: ConsentListener) {
        // A listener added twice is still called only once per event.
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: ConsentListener) {
        listeners.remove(listener)
    }

    /**
     * The own dialog has no consent info to fetch, so the request ends at once.
     */
    open fun requestConsent(activity: Activity) {
        dispatch { it.onRequestStarted() }
        onRequestSuccess()
    }

    open fun showConsentForm(activity: FragmentActivity) {
        // Each call shows a new dialog, even when one is already up.
        CmpDialog().apply { listener = dialogListener }.show(activity.supportFragmentManager, "CmpDialog")
    }

    /**
     * The own dialog needs no loading: it is shown.
     */
    open fun loadConsentForm(activity: FragmentActivity) {
        showConsentForm(activity)
    }

    /**
     * The entry page calls this once it is up; [enterForm] shows the form over it.
     */
    fun afterEnterEntry(activity: FragmentActivity) {
        entryActivity = WeakReference(activity)
        dispatch { it.onConsentIdle() }
    }

    /**
     * Shows the form on the entry page; unless [force], not when consent is already given.
     */
    fun enterForm(force: Boolean) {
        val activity = entryActivity?.get() ?: return
        if (force || !hasConsent()) showConsentForm(activity)
    }

    /**
     * Without consent, a form is required.
     */
    protected fun onRequestSuccess() {
        // With consent, ready becomes true, no form is required, and listeners hear success then
        // ready. Without it, a form is required and ready is not sent.
        requestPending = false
        requestError = false
        ready = hasConsent()
        consentInfoRequired = !ready
        dispatch {
            it.onConsentRequestSuccess()
            if (ready) it.onConsentReady()
        }
    }

    /**
     * A failed request ends the form pass too, so the screen can offer a retry.
     */
    protected fun onRequestFailure(message: String?) {
        // ready and consentInfoRequired keep their values.
        requestPending = false
        requestError = true
        dispatch { it.onConsentFormDismissed(false, message) }
    }

    protected fun onFormDismissed(success: Boolean, message: String?) {
        // A failed dismissal leaves the flags as they were, but listeners still hear the close,
        // and ready is sent if it was already set.
        if (success) {
            requestPending = false
            consentInfoRequired = false
            requestError = false
            ready = hasConsent()
        }
        dispatch {
            it.onFormClosed()
            it.onConsentFormDismissed(success, message)
            if (ready) it.onConsentReady()
        }
    }

    // A copy, as listeners may leave while they are called.
    protected fun dispatch(call: (ConsentListener) -> Unit) {
        listeners.toList().forEach(call)
    }

    companion object {
        private const val KEY_AGREED = "cmp_agreed"

        /**
         * Static, so the flags outlive any one manager and keep their values when init replaces
         * it.
         */
        private var instance: CmpManager? = null
        private var requestPending = false
        private var consentInfoRequired = false
        private var requestError = false
        private var ready = false

        /**
         * Sets the manager that [supplier] makes; anything but a CmpManager leaves none.
         */
        fun init(context: Context, supplier: (Context) -> Any?) {
            instance = supplier(context.applicationContext) as? CmpManager
        }

        fun getInstance(): CmpManager? = instance

        fun isRequestPending(): Boolean = requestPending

        fun isConsentInfoRequired(): Boolean = consentInfoRequired

        fun isConsentRequestError(): Boolean = requestError

        fun isReady(): Boolean = ready
    }
}
