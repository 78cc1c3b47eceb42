// Stand-in for AppLovin SDK's bundled ExoPlayer track format type (obfuscated name), as
// ExoTrackUtils names it.
package com.applovin.exoplayer2.k;

public class i {
}
