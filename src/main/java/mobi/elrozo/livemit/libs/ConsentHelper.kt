/*
 * Replaces the stored yes or no with UMP. hasConsent asks consentInformation whether ads may be
 * requested. requestConsent refreshes the info and reports through the base class's success and
 * failure steps. Both form calls end in onFormDismissed.
 */
package mobi.elrozo.livemit.libs

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import mobi.elrozo.mix.cmp.const_.CmpType

/**
 * The UMP consent manager: consent info and forms come from Google's User Messaging Platform.
 */
class ConsentHelper(context: Context) : CmpManager(context) {
    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)

    override fun currentType(): CmpType = CmpType.CMP_TYPE_UMP

    override fun hasConsent(): Boolean = consentInformation.canRequestAds()

    override fun requestConsent(activity: Activity) {
        dispatch { it.onRequestStarted() }
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params, {
            // The base success step then reads canRequestAds, so ready reflects the refreshed
            // info.
            onRequestSuccess()
        }, { error ->
            onRequestFailure(error.message)
        })
    }

    /**
     * Loads a form and shows it, whatever the consent status (the settings page reopens it).
     */
    override fun showConsentForm(activity: FragmentActivity) {
        UserMessagingPlatform.loadConsentForm(activity, { form ->
            form.show(activity) { error -> onFormDismissed(error == null, error?.message) }
            // Sent once the form has loaded and show has been called, not when the user closes it.
            dispatch { it.onConsentShown() }
        }, { error ->
            onFormDismissed(false, error.message)
        })
    }

    /**
     * Shows a form only when consent is still required.
     */
    override fun loadConsentForm(activity: FragmentActivity) {
        // When no form is required, the callback comes at once with no error, so the flow still
        // settles through onFormDismissed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
            onFormDismissed(error == null, error?.message)
        }
    }
}
