// Stand-in for the Google Mobile Ads SDK (no network): the response to one load, served by the
// stand-in itself.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.UUID;

public class ResponseInfo {
    /**
     * A random UUID, not an id issued by a server.
     */
    private final String responseId = UUID.randomUUID().toString();
    private final Bundle responseExtras = new Bundle();
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(String adUnitId, long latencyMillis) {
        loadedAdapterResponseInfo = new AdapterResponseInfo(adUnitId, latencyMillis);
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
