package ch.quavivia.nassync.address

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Une adresse du NAS : IP ou nom, HTTP ou HTTPS, port (5005/5006 par défaut,
 * ou choisi) et son rôle.
 */
data class NasAddress(
    val host: String = "",
    val ipMode: Boolean = true,
    val https: Boolean = true,
    val port: Int = 0,
    val customPort: Boolean = false,
    val role: AddrRole = AddrRole.HOME,
) {
    /** L'hôte sans schéma ni « / » final ; en mode IP, les octets sans zéros de tête. */
    fun cleanHost(): String {
        val h = host.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
        if (!ipMode) return h
        val o = h.split('.')
        return if (o.size == 4 && o.all { it.toIntOrNull() != null }) o.joinToString(".") { it.toInt().toString() } else h
    }

    /** Port choisi, sinon celui par défaut du schéma. */
    val effectivePort: Int
        get() = if (customPort && port in 1..65535) port else if (https) 5006 else 5005

    val isEmpty: Boolean get() = cleanHost().isEmpty()

    /** En HTTP vers l'extérieur : refusée tant qu'elle n'est pas en HTTPS. */
    val needsHttps: Boolean
        get() = !isEmpty && !https && (role == AddrRole.OUTSIDE || !HttpRule.isPrivateHost(cleanHost()))

    /** `http(s)://hôte:port`, ou "" si l'adresse est incomplète. */
    fun url(): String {
        val h = cleanHost()
        if (h.isEmpty() || (ipMode && !isValidIp(h))) return ""
        return "${if (https) "https" else "http"}://$h:$effectivePort"
    }

    /** L'adresse suivie du dossier. */
    fun urlWith(folder: String): String {
        val f = folder.trim().trim('/')
        return if (f.isEmpty()) url() else "${url()}/$f"
    }

    /** Change le schéma ; un port par défaut suit la case, un port choisi reste. */
    fun withHttps(on: Boolean): NasAddress = copy(
        https = on,
        port = when {
            on && port == 5005 -> 5006
            !on && port == 5006 -> 5005
            else -> port
        },
    )

    companion object {
        private val ipv4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

        fun isValidIp(s: String): Boolean =
            ipv4.matchEntire(s.trim())?.groupValues?.drop(1)?.all { it.toInt() <= 255 } == true

        /** Lit une ancienne URL : l'adresse et le chemin qui la suit ; null si illisible. */
        fun parse(url: String): Pair<NasAddress, String>? {
            val u = url.trim().toHttpUrlOrNull() ?: return null
            val def = if (u.isHttps) 5006 else 5005
            val a = NasAddress(
                host = u.host, ipMode = isValidIp(u.host), https = u.isHttps,
                port = u.port, customPort = u.port != def,
            )
            return a to u.encodedPath.trim('/')
        }

        /** Saisie du port : chiffres seulement, 5 au plus. */
        fun formatPortInput(s: String): String = s.filter { it.isDigit() }.take(5)

        /**
         * Saisie dans la case [i] d'une IP : 3 chiffres au plus ; un point, une virgule ou la
         * troisième chiffre passe à la case suivante. Rend les cases et la case à focaliser.
         */
        fun ipBoxInput(parts: List<String>, i: Int, v: String): Pair<List<String>, Int?> {
            val jump = v.contains('.') || v.contains(',')
            val n = v.filter { it.isDigit() }.take(3)
            val out = parts.toMutableList().also { it[i] = n }
            return out to (if ((jump || n.length == 3) && i < 3) i + 1 else null)
        }
    }
}
