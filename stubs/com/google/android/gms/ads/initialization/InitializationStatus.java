// Stand-in for the Google Mobile Ads SDK (no network): the state handed on when initialisation
// completes.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
