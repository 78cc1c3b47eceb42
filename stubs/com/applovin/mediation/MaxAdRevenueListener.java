// Stand-in for the AppLovin MAX SDK (no network): told of the revenue of each displayed ad.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
