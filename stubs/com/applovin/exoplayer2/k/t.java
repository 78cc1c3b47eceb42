// Stand-in for AppLovin SDK's bundled ExoPlayer track selection type (obfuscated names), as
// ExoTrackUtils names it: a selected track hands out its format through c().
package com.applovin.exoplayer2.k;

public class t {
    public interface b {
        i c();
    }
}
