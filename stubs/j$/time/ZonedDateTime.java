// Stand-in for the desugared java.time (j$.time) that Android's library desugaring writes at dex
// time; the served desugar_jdk_libs jar holds java.time only. It hands on to java.time.
package j$.time;

import j$.time.format.DateTimeFormatter;

public final class ZonedDateTime {
    private final java.time.ZonedDateTime value;

    private ZonedDateTime(java.time.ZonedDateTime value) {
        this.value = value;
    }

    public static ZonedDateTime parse(CharSequence text, DateTimeFormatter formatter) {
        return new ZonedDateTime(java.time.ZonedDateTime.parse(text, formatter.formatter));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
