// Stand-in for Firebase Remote Config (firebase-config): the Remote Config server can't be reached
// here. Defaults come from the app's XML resource, every fetch fails as unanswered, and values are
// served from the defaults.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import java.io.IOException
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig internal constructor(internal val context: Context) {
    @Volatile
    private var defaults: Map<String, String> = emptyMap()

    /**
     * Accepted as it is: with no server there is no fetch to throttle.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        return Task<Void?>().apply { finish(null, null) }
    }

    /**
     * Reads `<defaultsMap><entry><key/><value/></entry>...</defaultsMap>`. The task fails if the
     * resource is missing or malformed.
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val task = Task<Void?>()
        try {
            defaults = readDefaults(resourceId)
            task.finish(null, null)
        } catch (e: Exception) {
            task.finish(null, e)
        }
        return task
    }

    fun fetchAndActivate(): Task<Boolean> {
        return Task<Boolean>().apply { finish(null, IOException("No Remote Config server answered")) }
    }

    /**
     * Nothing is ever activated, so this is the default value, or "" for an unknown key.
     */
    fun getString(key: String): String = defaults[key] ?: ""

    private fun readDefaults(resourceId: Int): Map<String, String> {
        val values = HashMap<String, String>()
        val parser = context.resources.getXml(resourceId)
        try {
            var key: String? = null
            var value: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "entry" -> { key = null; value = null }
                        "key" -> key = parser.nextText().trim()
                        "value" -> value = parser.nextText()
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "entry") {
                    val k = key
                    val v = value
                    if (k != null && v != null) values[k] = v
                }
            }
        } finally {
            parser.close()
        }
        return values
    }
}
