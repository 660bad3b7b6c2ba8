/*
 * Runs a one-shot connectivity check against each configured NAS address on the IO dispatcher and
 * publishes the outcome as localized text lines that a Compose screen displays. start reports the
 * active network's transport, then runs testUrl for each URL in turn. testUrl goes through DNS,
 * TCP, TLS for https only, and an HTTP probe, and stops at the first step that fails. Each step
 * reports its elapsed milliseconds. The lines list and running flag are shared observable state:
 * lines is changed only on the main thread, and running is reset on both the early-exit and the
 * completed path.
 */
package com.example.pitbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * On-device connectivity diagnostics: DNS, TCP, TLS and HTTP checks for the configured
 * NAS addresses. Each result line is logged and appended to [lines].
 */
object NetDiag {
    /**
     * Observable list read by the screen; start clears it and add appends to it, so entries keep
     * the order in which the steps ran.
     */
    val lines = mutableStateListOf<String>()
    /**
     * True while a run is in progress; a call to start during a run returns without doing
     * anything.
     */
    val running = mutableStateOf(false)

    fun start() {
        if (running.value) return
        // Set before the coroutine launches, so a repeated start that comes after this point is
        // ignored.
        running.value = true
        lines.clear()
        PitBoxApp.scope.launch(Dispatchers.IO) {
            val cfg = Prefs.nasConfig()
            val t = PitBoxApp.text()

            // 1. Does Android have ANY network at all?
            val cm = PitBoxApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            val caps = active?.let { cm.getNetworkCapabilities(it) }
            // With no active network or no capabilities for it there is nothing to test, so the
            // run ends here and clears the flag so that start can be called again.
            if (active == null || caps == null) {
                add(t.getString(R.string.diag_no_active))
                running.value = false
                return@launch
            }
            // The first matching transport wins, so capabilities that list both Wi-Fi and VPN are
            // reported as Wi-Fi.
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                else -> "?"
            }
            add(t.getString(R.string.diag_transport, transport))

            // 2. DNS + TCP + TLS + HTTP for each configured URL.
            for (i in cfg.urls.indices) testUrl(i + 1, cfg.urls[i], cfg)

            add(t.getString(R.string.diag_done))
            running.value = false
        }
    }

    private suspend fun add(s: String) {
        RunLog.i("diag", s)
        // The line is logged on the calling IO thread, but the observable list is changed only on
        // the main thread.
        withContext(Dispatchers.Main) { lines.add(s) }
    }

    /**
     * Converts a System.nanoTime start mark into whole elapsed milliseconds, truncating; for
     * example, 2,750,000 ns gives 2.
     */
    private fun ms(t: Long) = (System.nanoTime() - t) / 1_000_000

    private suspend fun testUrl(n: Int, url: String, cfg: NasConfig) {
        val t = PitBoxApp.text()
        add(t.getString(R.string.diag_address, n, url))
        // Surrounding whitespace is removed before parsing; an unparseable string ends this
        // address's test after a single message.
        val u = url.trim().toHttpUrlOrNull()
        if (u == null) { add(t.getString(R.string.diag_bad_address)); return }

        // DNS
        var t0 = System.nanoTime()
        val addrs = try {
            // Every resolved address is listed, but the TCP and TLS steps connect only to the
            // first one.
            InetAddress.getAllByName(u.host).toList()
        } catch (e: Exception) {
            add(t.getString(R.string.diag_dns_fail, e.javaClass.simpleName, ms(t0))); return
        }
        add(t.getString(R.string.diag_dns_ok, addrs.joinToString { it.hostAddress ?: "?" }, ms(t0)))

        // TCP
        t0 = System.nanoTime()
        try {
            // u.port is the explicit port or the scheme's default from HttpUrl. The connect
            // timeout is 5 seconds, and the socket is closed right away because only reachability
            // is measured.
            Socket().use { it.connect(InetSocketAddress(addrs.first(), u.port), 5000) }
            add(t.getString(R.string.diag_tcp_ok, u.port, ms(t0)))
        } catch (e: Exception) {
            add(t.getString(R.string.diag_tcp_fail, u.port, e.javaClass.simpleName, ms(t0))); return
        }

        if (u.isHttps) {
            // TLS — plain handshake with SNI; report what we saw.
            // Captures the presented cert so it can be compared against the pin.
            t0 = System.nanoTime()
            try {
                var leaf: java.security.cert.X509Certificate? = null
                // Records the first certificate of the server's chain and does not throw, so the
                // handshake goes ahead and the pin comparison below decides the reported status.
                val reader = object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                        leaf = chain.firstOrNull()
                    }
                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
                val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(reader), null) }
                (ctx.socketFactory.createSocket() as SSLSocket).use { s ->
                    if (!u.host.first().isDigit() && ':' !in u.host) {
                        // Hosts starting with a digit or containing a colon are treated as IP
                        // literals, which SNI cannot carry, so they get no server name.
                        val p = s.sslParameters
                        p.serverNames = listOf(SNIHostName(u.host))
                        s.sslParameters = p
                    }
                    // Connects to the same first address as the TCP step, while SNI still names
                    // the host.
                    s.connect(InetSocketAddress(addrs.first(), u.port), 5000)
                    // Set before startHandshake, so the 8-second read timeout also bounds the
                    // handshake.
                    s.soTimeout = 8000
                    s.startHandshake()
                }
                val fp = leaf?.let { NasClient.fingerprint(it) }.orEmpty()
                val known = when {
                    // An empty pin means none is configured, so it is reported as such rather than
                    // compared.
                    cfg.pinnedSha256.isEmpty() -> t.getString(R.string.diag_tls_nopin)
                    // Case-insensitive, so a pin stored in upper- or lower-case hex still matches.
                    fp.equals(cfg.pinnedSha256, ignoreCase = true) -> t.getString(R.string.diag_tls_match)
                    else -> t.getString(R.string.diag_tls_mismatch)
                }
                add(t.getString(R.string.diag_tls_ok, ms(t0), known))
            } catch (e: Exception) {
                add(t.getString(R.string.diag_tls_fail, e.javaClass.simpleName, ms(t0))); return
            }
        }

        // HTTP probe through the NAS client.
        t0 = System.nanoTime()
        // Timing covers both building the NasClient and the testOne call; only r.key is reported.
        val r = NasClient(cfg).testOne(url)
        add(t.getString(R.string.diag_http, r.key, ms(t0)))
    }
}

/** Expert page: the step-by-step network diagnostic of the NAS (NetDiag). */
@Composable
fun DiagScreen(onBack: () -> Unit) {
    // Header with the back action above a column that holds the diagnostic content.
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.diag_title), onBack)
        ScreenColumn { ComposableSingletonsScreens.diagnosticsScreenContent(this) }
    }
}
