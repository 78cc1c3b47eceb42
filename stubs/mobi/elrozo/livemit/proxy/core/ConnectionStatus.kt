// Stand-in for the OpenVPN client's connection levels: an OpenVPN client and its tunnel device
// can't run here. LEVEL_CONNECTED is what the stand-in service reports once "connected".
package mobi.elrozo.livemit.proxy.core

/**
 * Only three of the OpenVPN client's levels; its others, such as auth failed, are absent.
 */
enum class ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
