// Stand-in for the OpenVPN client's profile: an OpenVPN client and its tunnel device can't run here.
// It holds what ConfigParser read from the config text.
package mobi.elrozo.livemit.proxy.core

import android.content.Context
import java.util.UUID

class VpnProfile internal constructor(
    val remoteHost: String?,
    val remotePort: Int,
    /** Inline blocks such as <ca>...</ca>, by tag. */
    val inlineBlocks: Map<String, String>
) {
    val uuid: String = UUID.randomUUID().toString()
    var name: String = remoteHost ?: ""

    /**
     * A string resource id, looked up in the app by name: no_error_found for a complete profile.
     */
    fun checkProfile(context: Context): Int {
        val answer = when {
            remoteHost.isNullOrBlank() -> "vpn_no_remote"
            inlineBlocks["ca"].isNullOrBlank() -> "vpn_no_ca"
            inlineBlocks.containsKey("cert") != inlineBlocks.containsKey("key") -> "vpn_cert_without_key"
            else -> "no_error_found"
        }
        return context.resources.getIdentifier(answer, "string", context.packageName)
    }
}
