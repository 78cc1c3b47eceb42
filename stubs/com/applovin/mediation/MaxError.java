// Stand-in for the AppLovin MAX SDK (no network): a failed load; the stand-in fails only an empty
// ad unit id.
package com.applovin.mediation;

public class MaxError {
    private final long requestLatencyMillis;

    public MaxError(long requestLatencyMillis) {
        this.requestLatencyMillis = requestLatencyMillis;
    }

    /**
     * Fixed text here; the SDK's message names the real failure.
     */
    public String getMessage() {
        return "Invalid ad unit id: it is empty";
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }
}
