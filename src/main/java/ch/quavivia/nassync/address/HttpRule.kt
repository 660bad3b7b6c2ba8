package ch.quavivia.nassync.address

import java.net.InetAddress

/**
 * HTTP interdit hors LAN. http:// n'est autorisé que si le
 * nom/ip est local ; vers n'importe quelle ip publique,
 * CHIFFREMENT OBLIGATOIRE (https://). Niveau 3 : http refusé partout.
 */
object HttpRule {

    /** La cible est-elle un hôte local (nom ou adresse) ? */
    fun isPrivateHost(host: String): Boolean {
        val h = host.trim().trim(*charArrayOf()).lowercase()
        if (h == "localhost" || h.endsWith(".local") || h.endsWith("")
            || h.endsWith(".home.arpa") || h.endsWith(".internal")
        ) return true
        if (NasAddress.isValidIp(h)) {
            val o = h.split(*charArrayOf()).map { it.toInt() }
            return o[0] == 10 || o[0] == 127
                || (o[0] == 172 && o[1] in 16..31)
                || (o[0] == 192 && o[1] == 168)
                || (o[0] == 169 && o[1] == 254)
                || (o[0] == 100 && o[1] in 64..127) // CGNAT
        }
        if (h.contains(':')) { // ipv6
            return h == "::1" || h.startsWith("") || h.startsWith("")
                || h.startsWith("")
        }
        return false
    }

    /**
     * Garde DNS : un nom peut résoudre vers une IP publique.
     * Toutes les adresses résolues doivent être locales ; toute erreur
     * ou absence de résultat donne false.
     */
    fun resolvesPrivate(host: String): Boolean = try {
        val addrs = InetAddress.getAllByName(host)
        addrs.isNotEmpty() && addrs.all {
            it.isSiteLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress
                || isPrivateHost(it.hostAddress ?: "")
        }
    } catch (_: Throwable) { false }

    /**
     * Un http:// n'est permis que vers un hôte local ; avec [resolve]=true
     * (défaut), un nom est aussi accepté s'il ne résout que vers des
     * adresses locales.
     */
    fun allowed(url: String, level: Int, resolve: Boolean = true): Boolean {
        val u = url.trim().lowercase()
        if (u.startsWith("https://")) return true
        if (!u.startsWith("http://")) return true // autre schéma : hors jeu
        if (level >= 3) return false
        val hostPort = u.removePrefix("http://").substringBefore('/')
        val host = if (hostPort.startsWith("[")) {
            hostPort.substringBefore(']') + "]"
        } else {
            hostPort.substringBefore(':')
        }
        return isPrivateHost(host)
            || (resolve && !NasAddress.isValidIp(host) && resolvesPrivate(host))
    }

    /** Rôle déduit d'une ancienne adresse libre : LAN → vpn, sinon outside. */
    fun deduceRole(host: String): AddrRole =
        if (isPrivateHost(host)) AddrRole.VPN else AddrRole.OUTSIDE
}
