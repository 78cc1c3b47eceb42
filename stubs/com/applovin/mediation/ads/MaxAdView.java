// Stand-in for the AppLovin MAX SDK (no network): a banner view. A load answers on the main looper
// and puts a text made from the ad unit id into the view; once the loaded view is attached to a
// window, it reports the ad displayed and a zero revenue.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd displayPending;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    /**
     * This load fails only for a null or empty ad unit id and fills the view with text. The SDK
     * requests a real creative over the network, can fail for other reasons, and refreshes banners
     * on its own.
     */
    public void loadAd() {
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            long latency = SystemClock.elapsedRealtime() - start;
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(latency));
                return;
            }
            TextView content = new TextView(getContext());
            content.setText("Ad " + adUnitId);
            content.setGravity(Gravity.CENTER);
            removeAllViews();
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            MaxAd ad = new MaxAd(latency);
            displayPending = ad;
            if (listener != null) listener.onAdLoaded(ad);
            postDisplay();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDisplay();
    }

    // Posted, so that listeners may change the view tree; reported once per load.
    private void postDisplay() {
        if (displayPending == null || !isAttachedToWindow()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAd ad = displayPending;
            if (ad == null || !isAttachedToWindow()) return;
            displayPending = null;
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }
}
