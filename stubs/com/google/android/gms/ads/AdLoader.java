// Stand-in for the Google Mobile Ads SDK (no network): the native ad loader. A load answers on the
// main looper with a native ad made from the ad unit id, or with a load error when it is empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        onNativeAdLoadedListener = builder.onNativeAdLoadedListener;
        adListener = builder.adListener;
    }

    /**
     * Contacts no server and ignores both the request and the native ad options, failing only for
     * a null or empty ad unit id. The SDK fetches over the network and can fail for other reasons.
     */
    public void loadAd(AdRequest request) {
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError());
            } else if (onNativeAdLoadedListener != null) {
                ResponseInfo responseInfo = new ResponseInfo(adUnitId, SystemClock.elapsedRealtime() - start);
                onNativeAdLoadedListener.onNativeAdLoaded(new NativeAd(adUnitId, responseInfo, adListener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
        private NativeAdOptions nativeAdOptions;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            onNativeAdLoadedListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
