// Stand-in for the AppLovin MAX SDK (no network): the native ad loader. A load answers on the main
// looper with an ad, or with a load error when the ad unit id is empty; rendering puts a title,
// body, call to action and icon made from the ad unit id into the view.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener nativeAdListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void loadAd() {
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            long latency = SystemClock.elapsedRealtime() - start;
            if (nativeAdListener == null) return;
            if (adUnitId == null || adUnitId.isEmpty()) {
                nativeAdListener.onNativeAdLoadFailed(adUnitId, new MaxError(latency));
            } else {
                // No view was given to the load, so none comes back; render() fills one.
                nativeAdListener.onNativeAdLoaded(null, new MaxAd(latency));
            }
        });
    }

    /**
     * Always true here; the SDK returns false when it cannot render the ad into the view.
     */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (view.getTitleTextView() != null) view.getTitleTextView().setText("Ad " + adUnitId);
        if (view.getBodyTextView() != null) view.getBodyTextView().setText("Stand-in ad for " + adUnitId);
        if (view.getCallToActionButton() != null) view.getCallToActionButton().setText("Open " + adUnitId);
        if (view.getIconImageView() != null) {
            view.getIconImageView().setImageDrawable(new ColorDrawable(0xFF000000 | adUnitId.hashCode()));
        }
        view.showRendered(ad, revenueListener);
        return true;
    }
}
