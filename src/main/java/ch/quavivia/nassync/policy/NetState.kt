package ch.quavivia.nassync.policy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Reads the current network facts from the system. */
object NetState {
    fun facts(ctx: Context): NetFacts {
        // A missing service, network or capabilities, or a network without internet capability,
        // all report offline with every transport false.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return NetFacts(false)
        val net = cm.activeNetwork ?: return NetFacts(false)
        val c = cm.getNetworkCapabilities(net) ?: return NetFacts(false)
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return NetFacts(false)
        val vpn = c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        // A VPN (e.g. Tailscale) rides ON TOP of the real underlying network, and its capabilities
        // may advertise only the VPN transport -- so an active VPN would otherwise hide the
        // wifi/cellular transport. Fall back to scanning all networks: if a VPN is up, the
        // underlying kind still shows.
        val wifi = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            (vpn && cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true })
        // Under a VPN, other networks are scanned for cellular only when no wifi turned up, so a
        // VPN over both reads as wifi only.
        val cell = c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            (vpn && !wifi && cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true })
        return NetFacts(
            connected = true,
            wifi = wifi,
            cellular = cell,
            vpn = vpn,
            ethernet = c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
        )
    }
}
