package app.elvarix.phonexfer.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.elvarix.phonexfer.protocol.networkAllowed
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Network gate: decides from the transports of the active default network whether the app
 * may run, via the shared network policy.
 */
class NetworkGate(context: Context) {
    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun allowed(): Boolean {
        // No active network or no capabilities for it closes the gate; both nulls return false
        // rather than throw.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return networkAllowed(
            hasWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            hasCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
        )
    }

    companion object {
        /** The device's LAN IPv4. Prefer a wlan/ap/swlan-named interface; fall back to the first
         *  address that is neither loopback nor link-local. */
        fun localIpv4(): String? {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            val fallback = mutableListOf<String>()
            for (iface in ifaces) {
                // Down and loopback interfaces are skipped before any of their addresses are read.
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.lowercase()
                for (addr in iface.inetAddresses) {
                    if (addr !is Inet4Address) continue
                    if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
                    val ip = addr.hostAddress ?: continue
                    // A preferred-name match returns at once, so it wins over fallback addresses
                    // collected from earlier interfaces.
                    if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) return ip
                    fallback += ip
                }
            }
            // Null when no up interface had a usable IPv4 address.
            return fallback.firstOrNull()
        }
    }
}
