/*
 * Reads a typed Serializable extra on any API level: from API 33 the platform's type-checked call,
 * and below it the untyped call followed by an isInstance check and cast.
 */
package mobi.elrozo.livemit.libs

import android.content.Intent
import android.os.Build
import java.io.Serializable

/**
 * Reads a Serializable extra of type [clazz]; null when it is missing or of another type.
 */
fun <T : Serializable> Intent.getSerializableCompat(key: String, clazz: Class<T>): T? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getSerializableExtra(key, clazz)
    }
    @Suppress("DEPRECATION")
    val value = getSerializableExtra(key)
    return if (clazz.isInstance(value)) clazz.cast(value) else null
}
