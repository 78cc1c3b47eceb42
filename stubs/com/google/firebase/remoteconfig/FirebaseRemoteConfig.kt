// Stand-in for Firebase Remote Config (firebase-config): the Remote Config server can't be reached
// here. Defaults come from the app's XML resource. A local file plays the server: the system property
// `remoteconfig.server.file` names it, in the defaults' shape (<defaultsMap> of key and string value
// entries). A fetch reads and activates it; with no setting or no file, every fetch fails as
// unanswered. Values are served from the fetched ones, else from the defaults.
package com.google.firebase.remoteconfig

import android.content.Context
import android.util.Xml
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.IOException
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig internal constructor(internal val context: Context) {
    @Volatile
    private var defaults: Map<String, String> = emptyMap()
    /**
     * Fetched values live only in memory in this stub and are lost with the instance, unlike
     * Firebase, which keeps activated values on the device across app restarts.
     */
    @Volatile
    private var fetched: Map<String, String> = emptyMap()

    /**
     * Accepted as it is: fetches are not throttled.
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
            defaults = context.resources.getXml(resourceId).use(::readValues)
            task.finish(null, null)
        } catch (e: Exception) {
            task.finish(null, e)
        }
        return task
    }

    /**
     * Succeeds with whether the activated values changed; the file is read on each fetch.
     */
    fun fetchAndActivate(): Task<Boolean> {
        // The returned task is already complete in this stub, unlike Firebase, whose fetch runs in
        // the background and finishes the task later.
        val task = Task<Boolean>()
        val file = System.getProperty(SERVER_FILE)?.let(::File)
        if (file == null || !file.isFile) {
            task.finish(null, IOException("No Remote Config server answered"))
            return task
        }
        try {
            val values = file.reader().use { reader ->
                readValues(Xml.newPullParser().apply { setInput(reader) })
            }
            val changed = values != fetched
            fetched = values
            task.finish(changed, null)
        } catch (e: Exception) {
            task.finish(null, e)
        }
        return task
    }

    /**
     * The activated value, else the default value, or "" for an unknown key.
     */
    fun getString(key: String): String = fetched[key] ?: defaults[key] ?: ""

    private fun readValues(parser: XmlPullParser): Map<String, String> {
        val values = HashMap<String, String>()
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
                if (key != null && value != null) values[key] = value
            }
        }
        return values
    }

    private companion object {
        const val SERVER_FILE = "remoteconfig.server.file"
    }
}
