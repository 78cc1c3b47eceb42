// Stand-in for the AppLovin MAX SDK (no network): a native ad view, inflated from its binder's
// layout. Once a rendered ad's view is attached to a window, it reports a zero revenue.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

/**
 * Unlike the SDK's view, this stub has no advertiser text view or star rating group, and the view
 * itself reports the revenue through showRendered once it is attached to a window.
 */
public class MaxNativeAdView extends FrameLayout {
    private final View mainView;
    private final TextView titleTextView;
    private final TextView bodyTextView;
    private final Button callToActionButton;
    private final ImageView iconImageView;
    private final ViewGroup optionsContentViewGroup;
    private final ViewGroup mediaContentViewGroup;
    private MaxAd revenuePending;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        mainView = LayoutInflater.from(context).inflate(binder.layoutResId, this, false);
        addView(mainView);
        titleTextView = findViewById(binder.titleTextViewId);
        bodyTextView = findViewById(binder.bodyTextViewId);
        callToActionButton = findViewById(binder.callToActionButtonId);
        iconImageView = findViewById(binder.iconImageViewId);
        optionsContentViewGroup = findViewById(binder.optionsContentViewGroupId);
        mediaContentViewGroup = findViewById(binder.mediaContentViewGroupId);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getBodyTextView() {
        return bodyTextView;
    }

    public Button getCallToActionButton() {
        return callToActionButton;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public ViewGroup getOptionsContentViewGroup() {
        return optionsContentViewGroup;
    }

    public ViewGroup getMediaContentViewGroup() {
        return mediaContentViewGroup;
    }

    void showRendered(MaxAd ad, MaxAdRevenueListener listener) {
        revenuePending = ad;
        revenueListener = listener;
        postRevenue();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postRevenue();
    }

    // Posted, so that listeners may change the view tree; reported once per rendered ad.
    private void postRevenue() {
        if (revenuePending == null || !isAttachedToWindow()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAd ad = revenuePending;
            if (ad == null || !isAttachedToWindow()) return;
            revenuePending = null;
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }
}
