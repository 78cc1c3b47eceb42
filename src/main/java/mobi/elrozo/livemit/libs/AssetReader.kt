/*
 * Opens a named asset, reads it whole, Base64-decodes it, AES-decrypts it with the key and reads
 * the result as UTF-8 text.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import mobi.elrozo.toolkit.extends_.decodeBase64
import mobi.elrozo.toolkit.extends_.decryptAes

/**
 * Reads the app's encrypted assets: Base64 of AES under [key] (see README).
 */
object AssetReader {
    fun read(context: Context, asset: String, key: String): String {
        val bytes = context.assets.open(asset).use { it.readBytes() }
        return bytes.decodeBase64().decryptAes(key).toString(Charsets.UTF_8)
    }
}
