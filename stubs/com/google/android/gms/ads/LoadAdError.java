// Stand-in for the Google Mobile Ads SDK (no network): a failed load; the stand-in fails only a
// request with an empty ad unit id.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    LoadAdError() {
        super("Invalid request: the ad unit id is empty");
    }

    /** No request went out, so there is no response. */
    public ResponseInfo getResponseInfo() {
        return null;
    }
}
