/*
 * Forwards to c() on the given object and returns its result.
 */
package mobi.elrozo.livemit.libs;

public abstract class ExoTrackUtils
{
    public static com.applovin.exoplayer2.k.i unwrapTrackFormat(final com.applovin.exoplayer2.k.t.b selectedTrack) {
        return selectedTrack.c();
    }
}
