// Stand-in for the AppLovin MAX SDK (no network): a loaded ad, served by the stand-in itself; it
// earns nothing, so its revenue is zero.
package com.applovin.mediation;

public class MaxAd {
    private final MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("none");
    private final long requestLatencyMillis;

    public MaxAd(long requestLatencyMillis) {
        this.requestLatencyMillis = requestLatencyMillis;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    /** The stand-in serves no creatives and no bidders, so these ids and names are absent. */
    public String getAdReviewCreativeId() {
        return null;
    }

    public String getDspId() {
        return null;
    }

    public String getDspName() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public String getNetworkName() {
        return "stand-in";
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }

    /**
     * Always 0 here; the SDK reports what the ad actually earned.
     */
    public double getRevenue() {
        return 0;
    }

    public String getRevenuePrecision() {
        return "exact";
    }
}
