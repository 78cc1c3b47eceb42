// Stand-in for the Google Mobile Ads SDK (no network): the value of a paid event; the stand-in
// earns nothing, so it is zero.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;

    public AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        // Fixed here; the SDK reports the event's own currency.
        return "USD";
    }

    /** 3 is a precise value. */
    public int getPrecisionType() {
        return 3;
    }
}
