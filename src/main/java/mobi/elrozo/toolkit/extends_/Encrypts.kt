/*
 * Byte and string helpers: Base64 decoding without line wrapping, AES decryption keyed by a
 * string's bytes, uppercase hex encoding, and an MD5 digest rendered as hex.
 */
package mobi.elrozo.toolkit.extends_

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

fun ByteArray.decodeBase64(): ByteArray {
    return Base64.decode(this, Base64.NO_WRAP)
}

fun ByteArray.decryptAes(key: String): ByteArray {
    return Cipher.getInstance("AES").apply {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
    }.doFinal(this)
}

fun ByteArray.toHex(): String {
    // Each byte becomes two uppercase hex digits, so 0x0A gives "0A".
    return joinToString("") { "%02X".format(it) }
}

fun String.md5Hex(): String {
    return MessageDigest.getInstance("MD5").digest(toByteArray()).toHex()
}
