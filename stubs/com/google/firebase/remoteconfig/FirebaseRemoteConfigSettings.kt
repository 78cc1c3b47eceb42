// Stand-in for Firebase Remote Config's settings (firebase-config): the fetch interval only.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings {
    /**
     * A settable property in this stub, unlike Firebase, where the settings are built once through
     * a builder and only read afterwards.
     */
    var minimumFetchIntervalInSeconds: Long = 12 * 3600L
}
