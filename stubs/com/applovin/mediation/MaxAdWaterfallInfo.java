// Stand-in for the AppLovin MAX SDK (no network): the waterfall that filled an ad.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String testName;

    MaxAdWaterfallInfo(String testName) {
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }
}
