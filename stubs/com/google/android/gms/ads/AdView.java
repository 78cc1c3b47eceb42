// Stand-in for the Google Mobile Ads SDK (no network): a banner view. A load answers on the main
// looper and puts a text made from the ad unit id into the view; once the loaded view is attached
// to a window, it reports an impression and a zero paid event.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean impressionPending;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /**
     * The request is ignored and nothing is fetched over the network.
     */
    public void loadAd(AdRequest request) {
        String unitId = adUnitId;
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unitId == null || unitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError());
                return;
            }
            responseInfo = new ResponseInfo(unitId, SystemClock.elapsedRealtime() - start);
            TextView content = new TextView(getContext());
            // Shows a text made from the unit id, where the SDK renders the served creative.
            content.setText("Ad " + unitId);
            content.setGravity(Gravity.CENTER);
            int height = adSize == null ? LayoutParams.WRAP_CONTENT
                    : Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            impressionPending = true;
            if (adListener != null) adListener.onAdLoaded();
            postImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postImpression();
    }

    // Posted, so that listeners may change the view tree; reported once per load.
    private void postImpression() {
        if (!impressionPending || !isAttachedToWindow()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!impressionPending || !isAttachedToWindow()) return;
            impressionPending = false;
            if (adListener != null) adListener.onAdImpression();
            // Always zero micros, where the SDK passes the impression's estimated earnings.
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(0));
        });
    }
}
