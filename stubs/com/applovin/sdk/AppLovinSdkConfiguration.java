// Stand-in for the AppLovin MAX SDK (no network): what initialisation found.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** No test devices are registered, so test mode is off. */
    public boolean isTestModeEnabled() {
        return false;
    }
}
