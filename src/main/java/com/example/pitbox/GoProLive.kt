package com.example.pitbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Aperçu de la caméra en direct. On se joint au Wi-Fi de la caméra pendant la session, on coupe puis
 * relance son flux, que le lecteur lit ensuite en direct. L'état est observable (l'écran d'accueil
 * affiche le flux) et un compteur totalise les octets reçus par le lecteur.
 */
object GoProLive {

    /** Adresse de la caméra sur son propre Wi-Fi. */
    private val HOST = ServerAddress.of("http://10.5.5.9:8080")

    /** État du flux, vu par l'écran d'accueil : "" rien, "join" en cours, "on" en direct, sinon "error". */
    val state: MutableState<String> = mutableStateOf("")

    /** Octets reçus par le lecteur. */
    val bytes = AtomicLong(0)

    /** Dernier code du lancement du flux, 200 quand il est bien parti, 0 sans réponse. */
    @Volatile var startCode = 0

    private var net: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Compte les octets reçus. Passif, ne change rien au flux. */
    val counter = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            // Transfer callbacks may come from loader threads, hence the atomic add.
            bytes.addAndGet(bytesTransferred.toLong())
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    /** Se joint au Wi-Fi de la caméra et lance le flux. Renvoie vrai s'il est parti. */
    suspend fun start(ctx: Context): Boolean {
        if (state.value == "on") return true
        state.value = "join"
        try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // Une copie des médias tient le Wi-Fi de la caméra : on lui demande de céder la place,
            // on attend au plus 20 s qu'elle ait lâché, puis on se joint au Wi-Fi et on lance le flux.
            if (GoProMedia.wifiBusy) {
                RunLog.i("gopro", "Aperçu GoPro : copie Wi-Fi en cours, mise en pause (reprise à la fin de la session)")
                GoProMedia.yieldLive = true
                // Polls every 300 ms for up to 20 s, then goes on even if the copy still holds the
                // Wi-Fi.
                withTimeoutOrNull(20_000) { while (GoProMedia.wifiBusy) delay(300) }
            }
            val n = GoProNet.join(ctx, "aperçu")
                ?: throw IllegalStateException("Wi-Fi de la caméra : ${GoProNet.lastError}")
            net = n
            // L'aperçu a besoin que l'appli atteigne le Wi-Fi de la caméra : on lie le processus.
            cm?.bindProcessToNetwork(n)
            // On coupe le flux puis on le relance (port par défaut, sinon 8554), sur le réseau de la caméra.
            val (stopCode, code) = withContext(Dispatchers.IO) {
                val s = get(n, "/gopro/camera/stream/stop")
                var c = get(n, "/gopro/camera/stream/start")
                // The 8554 retry runs only when the first start is not 200; if the retry gets no
                // response, the first code is kept, which may itself be null.
                if (c != 200) c = get(n, "/gopro/camera/stream/start?port=8554") ?: c
                s to c
            }
            startCode = code ?: 0
            RunLog.i("gopro", "Aperçu GoPro : Wi-Fi rejoint, arrêt du flux ${stopCode ?: "sans réponse"}, départ du flux ${code ?: "sans réponse"}")
            state.value = "on"
            RunLog.i("gopro", "Aperçu GoPro en direct lancé")
            return true
        } catch (e: Throwable) {
            // Cancellation is rethrown after teardown so the caller's coroutine still ends
            // cancelled, while the camera Wi-Fi and process binding are released first.
            if (e is CancellationException) {
                stop(ctx)   // on libère le Wi-Fi de la caméra même si la session s'arrête
                throw e
            }
            RunLog.w("gopro", "Aperçu GoPro impossible : ${e.javaClass.simpleName} ${e.message.orEmpty()}")
            stop(ctx)
            state.value = "error"
            return false
        }
    }

    /** Une requête HTTP GET sur le réseau de la caméra ; renvoie le code de réponse, ou null. */
    private fun get(n: Network, path: String): Int? = try {
        val conn = n.openConnection(URL("$HOST$path")) as HttpURLConnection
        conn.connectTimeout = 5000; conn.readTimeout = 5000
        // Reading the response code opens the connection; any failure, including a 5 s timeout,
        // gives null.
        val code = conn.responseCode
        conn.disconnect()
        code
    } catch (_: Throwable) { null }

    /** Coupe le flux et revient au Wi-Fi d'avant. */
    fun stop(ctx: Context) {
        val n = net
        if (n != null) {
            // Coupe le flux en arrière-plan.
            // The request goes through the captured Network, so it does not depend on the process
            // binding removed just below, and it runs on its own thread because stop is not
            // suspending.
            Thread { get(n, "/gopro/camera/stream/stop") }.start()
        }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // A failure here is ignored so the rest of the teardown still runs.
        try { cm?.bindProcessToNetwork(null) } catch (_: Throwable) {}
        networkCallback = null
        net = null
        GoProNet.leave(ctx, "aperçu")
        // An "error" set by a failed start is kept; any other state goes back to "".
        if (state.value != "error") state.value = ""
        GoProMedia.yieldLive = false
        // Relance la récupération des médias trois secondes plus tard.
        val app = ctx.applicationContext
        // The application context is used so the delayed task holds no activity.
        PitBoxApp.scope.launch { kotlinx.coroutines.delay(3000); GoProFetch.next(app) }
    }
}
