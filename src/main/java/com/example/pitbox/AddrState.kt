/*
 * Holds observable editing state for one endpoint address row: four IPv4 octets or a free host
 * name, plus port and scheme. The constructor prefills the fields by parsing a URL. url() rebuilds
 * and validates the address, returning an empty string when it is incomplete, and toggleHttps
 * keeps the default port matched to the scheme.
 */
package com.example.pitbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Sub-state for one endpoint address row. */
class AddrState(url: String) {
    var ipMode by mutableStateOf(true)
    val ip = mutableStateListOf("", "", "", "")
    var host by mutableStateOf("")
    var port by mutableStateOf("5006")
    var https by mutableStateOf(true)

    init {
        // Unparseable input keeps the defaults: IP mode, empty octets, port "5006" and https on.
        val u = url.trim().toHttpUrlOrNull()
        if (u != null) {
            https = u.isHttps
            port = u.port.toString()
            val m = ipv4.matchEntire(u.host)
            if (m != null) {
                ipMode = true
                for (i in 0..3) ip[i] = m.groupValues[i + 1]
            } else {
                ipMode = false
                host = u.host
            }
        }
    }

    fun isEmpty() = if (ipMode) ip.all { it.isEmpty() } else host.isBlank()

    /** Validated `http(s)://host:port` URL, or "" if incomplete. */
    fun url(): String {
        val h = if (ipMode) {
            // A non-numeric octet maps to 999, so it fails the range check.
            if (ip.any { it.isEmpty() || (it.toIntOrNull() ?: 999) > 255 }) return ""
            // Leading zeros are dropped, so "010" becomes "10".
            ip.joinToString(".") { it.toInt().toString() }
        } else {
            // Pasted scheme prefixes are stripped so that they are not doubled.
            host.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
        }
        if (h.isEmpty()) return ""                 // never build "https://:port" when host is empty
        val p = port.toIntOrNull()
        if (p == null || p !in 1..65535) return ""
        return "${if (https) "https" else "http"}://$h:$p"
    }

    fun toggleHttps(on: Boolean) {
        // Keep the default port in sync with the toggle.
        if (on && port == "5005") port = "5006"
        // Only the untouched default flips, so a custom port is kept.
        if (!on && port == "5006") port = "5005"
        https = on
    }
}
