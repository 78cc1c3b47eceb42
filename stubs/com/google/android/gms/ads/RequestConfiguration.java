// Stand-in for the Google Mobile Ads SDK (no network): the global request settings (none are set
// here).
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
