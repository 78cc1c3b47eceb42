// Stand-in for the AppLovin MAX SDK (no network): an ad format and its size.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    /**
     * Only BANNER exists here; the SDK defines other formats too.
     */
    public static final MaxAdFormat BANNER = new MaxAdFormat(new AppLovinSdkUtils.Size(320, 50));

    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(AppLovinSdkUtils.Size size) {
        this.size = size;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }
}
