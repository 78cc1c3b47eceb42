// Stand-in for the Google Mobile Ads SDK (no network): an error of a load or a show.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
