// Stand-in for the AppLovin MAX SDK (no network): the SDK settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    AppLovinSdkSettings() {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        // Only stored here; the SDK turns on verbose logging.
        this.verboseLogging = verboseLogging;
    }
}
