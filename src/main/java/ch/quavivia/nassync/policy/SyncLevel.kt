package ch.quavivia.nassync.policy

import ch.quavivia.nassync.address.NasAddress

/**
 * A sync is gated by the configured level plus the current network state.
 * With [plan], the online destination (when present) goes through the same gate.
 */
object SyncLevel {
    const val OFF = 0
    const val WIFI = 1
    const val WIFI_VPN = 2
    const val EVERYWHERE = 3

    /**
     * Reason blocking at this [level], or null if OK. Pure.
     * [manual] = launched by the user: level OFF must not block it, it is treated as Wi-Fi level
     * (keeps the VPN/Online gates).
     * [dest]: at level 2 without Wi-Fi, an online destination ([Dest.ONLINE]) is not blocked by a
     * missing VPN; the NAS destination ([Dest.NAS]) always needs the VPN.
     */
    fun blocked(level: Int, net: NetFacts, manual: Boolean = false, dest: Dest = Dest.NAS): Blocked? {
        val eff = if (manual && level == OFF) WIFI else level
        return when {
            eff <= OFF -> Blocked.OFF
            !net.connected -> Blocked.NO_NETWORK
            net.wifi || net.ethernet -> null
            else -> when (eff) {
                WIFI -> Blocked.NOT_WIFI
                WIFI_VPN -> if (net.vpn || dest == Dest.ONLINE) null else Blocked.NO_VPN
                else -> null
            }
        }
    }

    /**
     * Blocking reasons for the NAS destination and, if [online], the online one (otherwise OFF).
     * [force] runs at the highest level the [addresses] allow (see [effective]).
     */
    fun plan(
        level: Int,
        net: NetFacts,
        manual: Boolean,
        online: Boolean,
        force: Boolean = false,
        addresses: List<NasAddress> = emptyList(),
    ): Plan {
        val eff = if (force) effective(EVERYWHERE, addresses) else level
        return Plan(
            blocked(eff, net, manual, Dest.NAS),
            if (online) blocked(eff, net, manual, Dest.ONLINE) else Blocked.OFF,
        )
    }

    /**
     * Whether to show the "use mobile data" prompt.
     *
     * It asks only when cellular is the SOLE connectivity and the sync goes nowhere on it: connected,
     * cellular present, neither Wi-Fi nor Ethernet, and BOTH destinations refused NOT_WIFI (only the NAS
     * one when there is no online destination).
     *
     * `online` is passed in, so the function stays pure.
     */
    fun askMobile(level: Int, net: NetFacts, online: Boolean): Boolean {
        val p = plan(level, net, true, online)
        return net.connected && net.cellular && !net.wifi && !net.ethernet &&
            p.nas == Blocked.NOT_WIFI && (!online || p.online == Blocked.NOT_WIFI)
    }

    /**
     * Whether every non-empty address is HTTPS (true when none remain). Pure.
     */
    fun httpsEverywhere(addresses: List<NasAddress>): Boolean =
        addresses.filter { !it.isEmpty }.all { it.https }

    /**
     * Gate for a set of addresses: if ≥1 of them is HTTP-only, the level is capped to
     * [WIFI_VPN] (Wi-Fi+VPN) — only everywhere-https grants [EVERYWHERE]. Otherwise the
     * level is clamped to [OFF]..[EVERYWHERE]. Pure.
     */
    fun effective(level: Int, addresses: List<NasAddress>): Int =
        if (level >= EVERYWHERE && !httpsEverywhere(addresses)) WIFI_VPN else level.coerceIn(0, EVERYWHERE)
}
