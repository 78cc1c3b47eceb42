/*
 * Renames the profile after the country, registers it with ProfileManager as the temporary
 * profile, then starts OpenVPNService with its UUID as an extra. The service receives only the
 * UUID, so registration has to come first.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import android.content.Intent
import mobi.elrozo.livemit.proxy.core.OpenVPNService
import mobi.elrozo.livemit.proxy.core.ProfileManager
import mobi.elrozo.livemit.proxy.core.VpnProfile

/**
 * Starts the VPN service with a parsed profile; the country names the connection.
 */
object VpnLauncher {
    fun launch(profile: VpnProfile, context: Context, country: String) {
        profile.name = country
        ProfileManager.setTemporaryProfile(context, profile)
        context.startService(Intent(context, OpenVPNService::class.java).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid))
    }
}
