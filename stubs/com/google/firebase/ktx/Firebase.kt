// Stand-in for Firebase's Kotlin entry point (firebase-common-ktx). No Firebase project or server
// can be reached here; this only finds the running application, which the other stand-ins need.
package com.google.firebase.ktx

import android.content.Context

object Firebase {
    /**
     * The running application as the process's ActivityThread holds it (the real SDK is handed it
     * by a start-up provider, which the Robolectric host never creates).
     */
    internal val appContext: Context?
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
}
