package ch.quavivia.nassync.policy

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * VPN apps to suggest in onboarding/Settings: a known catalog, installed ones
 * detected via their package ([android.content.pm.PackageManager.getLaunchIntentForPackage]).
 * [open] opens the app if installed, otherwise Settings > VPN.
 */
object Vpn {
    /** Known Android clients (name to package). */
    val KNOWN_APPS = listOf(
        "OpenVPN pour Android" to "de.blinkt.openvpn",
        "OpenVPN Connect" to "net.openvpn.openvpn",
        "WireGuard" to "com.wireguard.android",
        "Tailscale" to "com.tailscale.ipn",
    )

    /** The subset of [KNOWN_APPS] installed on this device. */
    fun installed(ctx: Context): List<Pair<String, String>> =
        KNOWN_APPS.filter { ctx.packageManager.getLaunchIntentForPackage(it.second) != null }

    /** Open the [pkg] app; if absent (or empty [pkg]), fall back to Settings > VPN. */
    fun open(ctx: Context, pkg: String) {
        val app = if (pkg.isNotEmpty()) ctx.packageManager.getLaunchIntentForPackage(pkg) else null
        val intent = (app ?: Intent(Settings.ACTION_VPN_SETTINGS)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            // Last resort: generic wireless parameters.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_WIRELESS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
