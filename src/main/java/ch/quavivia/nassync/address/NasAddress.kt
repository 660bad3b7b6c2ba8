package ch.quavivia.nassync.address

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * One NAS address: IP or name, HTTP or HTTPS, port (5005/5006 by default, or a
 * chosen one) and its role.
 */
data class NasAddress(
    val host: String = "",
    val ipMode: Boolean = true,
    val https: Boolean = true,
    val port: Int = 0,
    val customPort: Boolean = false,
    val role: AddrRole = AddrRole.HOME,
) {
    /** The host without scheme or trailing "/"; in IP mode the octets lose leading zeros. */
    fun cleanHost(): String {
        val h = host.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
        if (!ipMode) return h
        val o = h.split('.')
        return if (o.size == 4 && o.all { it.toIntOrNull() != null }) o.joinToString(".") { it.toInt().toString() } else h
    }

    /** The chosen port, else the scheme's default. */
    val effectivePort: Int
        get() = if (customPort && port in 1..65535) port else if (https) 5006 else 5005

    val isEmpty: Boolean get() = cleanHost().isEmpty()

    /** Plain HTTP to a public host: refused until it uses HTTPS. */
    val needsHttps: Boolean
        get() = !isEmpty && !https && (role == AddrRole.OUTSIDE || !HttpRule.isPrivateHost(cleanHost()))

    /** `http(s)://host:port`, or "" while the address is incomplete. */
    fun url(): String {
        val h = cleanHost()
        if (h.isEmpty() || (ipMode && !isValidIp(h))) return ""
        return "${if (https) "https" else "http"}://$h:$effectivePort"
    }

    /** The address followed by the folder. */
    fun urlWith(folder: String): String {
        val f = folder.trim().trim('/')
        return if (f.isEmpty()) url() else "${url()}/$f"
    }

    /** Switches the scheme; a default port follows it, a chosen port stays. */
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

        /** Reads an old URL: the address and the path after it; null when unreadable. */
        fun parse(url: String): Pair<NasAddress, String>? {
            val u = url.trim().toHttpUrlOrNull() ?: return null
            val def = if (u.isHttps) 5006 else 5005
            val a = NasAddress(
                host = u.host, ipMode = isValidIp(u.host), https = u.isHttps,
                port = u.port, customPort = u.port != def,
            )
            return a to u.encodedPath.trim('/')
        }

        /** Port input: digits only, at most 5. */
        fun formatPortInput(s: String): String = s.filter { it.isDigit() }.take(5)

        /**
         * Input into octet box [i]: at most 3 digits; a dot, a comma or the third digit moves on
         * to the next box. Returns the boxes and the box to focus (null = stay).
         */
        fun ipBoxInput(parts: List<String>, i: Int, v: String): Pair<List<String>, Int?> {
            val jump = v.contains('.') || v.contains(',')
            val n = v.filter { it.isDigit() }.take(3)
            val out = parts.toMutableList().also { it[i] = n }
            return out to (if ((jump || n.length == 3) && i < 3) i + 1 else null)
        }
    }
}
