// Stand-in for the AppLovin MAX SDK (no network): the stand-in's own base of its full-screen
// formats (not an SDK type). A load answers on the main looper; a show of a ready ad reports
// displayed, a zero revenue, the reward if any, then hidden, and uses the ad up.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public abstract class MaxFullscreenAd {
    private final String adUnitId;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            long latency = SystemClock.elapsedRealtime() - start;
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(latency));
                return;
            }
            ad = new MaxAd(latency);
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    /** Does nothing unless the ad is ready. */
    public void showAd() {
        MaxAd shown = ad;
        if (shown == null) return;
        ad = null;
        // All four callbacks arrive in one main-looper turn and no screen appears; in the SDK,
        // onAdHidden waits until the user closes the ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            reward(shown);
            if (listener != null) listener.onAdHidden(shown);
        });
    }

    void reward(MaxAd shown) {
    }
}
