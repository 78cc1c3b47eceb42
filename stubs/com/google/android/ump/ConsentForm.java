// Stand-in for the UMP SDK's consent form (see UserMessagingPlatform.java): a plain dialog; closing it
// records the consent.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public final class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // A plain dialog with no choices to make, unlike the SDK's web form.
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy choices")
                .setMessage("This app and its partners use data on this device for ads.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    information.setObtained();
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
