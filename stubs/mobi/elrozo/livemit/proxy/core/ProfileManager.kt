// Stand-in for the OpenVPN client's profile store: an OpenVPN client and its tunnel device can't run
// here. It keeps, in memory, the profile handed to the next start and the profile now connected.
package mobi.elrozo.livemit.proxy.core

import android.content.Context

object ProfileManager {
    @Volatile
    private var temporaryProfile: VpnProfile? = null

    /** What a restart of the service by the system connects again; null once the app disconnects. */
    @Volatile
    internal var connectedProfile: VpnProfile? = null

    @Suppress("UNUSED_PARAMETER")
    fun setTemporaryProfile(context: Context, profile: VpnProfile) {
        temporaryProfile = profile
    }

    internal fun get(uuid: String): VpnProfile? = temporaryProfile?.takeIf { it.uuid == uuid }

    @Suppress("UNUSED_PARAMETER")
    fun setConntectedVpnProfileDisconnected(context: Context) {
        // Kept only in memory here, so a new process has no profile to reconnect, unlike the
        // OpenVPN client, which stores it in preferences.
        connectedProfile = null
    }
}
