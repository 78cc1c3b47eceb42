// Stand-in for Firebase Remote Config's Kotlin extensions (firebase-config-ktx): one instance per
// application context, and the settings builder.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

private var instance: FirebaseRemoteConfig? = null

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = synchronized(Firebase) {
        val context = checkNotNull(appContext) { "No application is running" }
        instance?.takeIf { it.context === context } ?: FirebaseRemoteConfig(context).also { instance = it }
    }

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.() -> Unit): FirebaseRemoteConfigSettings {
    return FirebaseRemoteConfigSettings().apply(init)
}
