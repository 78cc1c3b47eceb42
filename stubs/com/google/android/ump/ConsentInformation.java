// Stand-in for the UMP SDK's consent information (see UserMessagingPlatform.java).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String KEY_OBTAINED = "consent_obtained";

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Parameters are ignored; connectivity alone decides.
        boolean online = UserMessagingPlatform.isOnline(activity);
        UserMessagingPlatform.post(() -> {
            if (online) {
                onSuccess.onConsentInfoUpdateSuccess();
            } else {
                onFailure.onConsentInfoUpdateFailure(new FormError("No network to update the consent info"));
            }
        });
    }

    public boolean canRequestAds() {
        // False until a form is closed, even where the SDK would report consent as not required.
        return preferences.getBoolean(KEY_OBTAINED, false);
    }

    void setObtained() {
        preferences.edit().putBoolean(KEY_OBTAINED, true).apply();
    }
}
