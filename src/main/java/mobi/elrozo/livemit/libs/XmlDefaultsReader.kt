/*
 * Pulls key and value pairs from a compiled XML resource by tracking the current tag and the
 * pending key and value, and commits a pair when an entry closes. Keys are trimmed and values kept
 * as written. An entry lacking either part is skipped, and a repeated key keeps its last value.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/**
 * Reads a defaults XML resource: `<defaultsMap><entry><key/><value/></entry>...</defaultsMap>`.
 */
object XmlDefaultsReader {
    fun initDefaults(context: Context, xmlResId: Int): Map<String, String> {
        val defaults = HashMap<String, String>()
        val parser = context.resources.getXml(xmlResId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null && value != null) defaults[key] = value
                    if (parser.name == "entry") {
                        key = null
                        value = null
                    }
                    // Clearing tag at every end tag keeps the whitespace between elements from
                    // overwriting key or value.
                    tag = null
                }
            }
        }
        parser.close()
        return defaults
    }
}
