/*
 * Turns an MMKV key into a Kotlin property delegate: each read decodes the key with the given
 * default and each write encodes at once, so nothing is cached in the property itself.
 */
package mobi.elrozo.livemit.libs

import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property stored in this MMKV under key; every read and write goes to the store. */
fun MMKV.longDelegate(key: String, default: Long = 0L): ReadWriteProperty<Any?, Long> =
    object : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Long = decodeLong(key, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            encode(key, value)
        }
    }

fun MMKV.stringDelegate(key: String, default: String): ReadWriteProperty<Any?, String> =
    object : ReadWriteProperty<Any?, String> {
        // The elvis returns default if the store yields null, which keeps the property non-null.
        override fun getValue(thisRef: Any?, property: KProperty<*>): String =
            decodeString(key, default) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            encode(key, value)
        }
    }
