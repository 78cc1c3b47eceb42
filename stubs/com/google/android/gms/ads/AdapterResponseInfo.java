// Stand-in for the Google Mobile Ads SDK (no network): the ad source that filled a load: the
// stand-in, one instance per ad unit id.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adUnitId;
    private final long latencyMillis;

    AdapterResponseInfo(String adUnitId, long latencyMillis) {
        this.adUnitId = adUnitId;
        this.latencyMillis = latencyMillis;
    }

    public String getAdSourceName() {
        // A fixed name here; the SDK names the ad network that served the ad.
        return "stand-in";
    }

    public String getAdSourceId() {
        return "stand-in";
    }

    public String getAdSourceInstanceId() {
        return adUnitId;
    }

    public String getAdSourceInstanceName() {
        return adUnitId;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
