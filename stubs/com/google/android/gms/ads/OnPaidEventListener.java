// Stand-in for the Google Mobile Ads SDK (no network): told of each paid event.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
