package com.example.pitbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import ch.quavivia.nassync.work.Triggers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Surveillance réseau au niveau APP.
 *
 *  - Suit le réseau par défaut : changements de capacités et coupures.
 *  - Garde EN MÉMOIRE le dernier état pour ne réagir qu'à un vrai
 *    changement de réseau.
 *  - Qualifie le réseau (wifi, mobile, +vpn, eth) dans sa clé.
 */
object NetWatch {
    private var lastKey: String = ""
    private var debounce: Job? = null

    /** État en ligne observable par l'UI. */
    val online = androidx.compose.runtime.mutableStateOf(true)

    /** Identité comparable du réseau courant. */
    fun currentKey(ctx: Context): String {
        // An empty key means there is no ConnectivityManager, which is distinct from "none" (no
        // active network); both count as offline.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return ""
        val n = cm.activeNetwork ?: return "none"
        return keyOf(cm, n)
    }

    /** Identité comparable du réseau actif (id réseau + transports). */
    private fun keyOf(cm: ConnectivityManager, n: Network): String {
        val caps = cm.getNetworkCapabilities(n)
        val kinds = buildString {
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) append("wifi")
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) append("mobile")
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) append("+vpn")
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) append("eth")
        }
        // Transports are appended in a fixed order, so network 100 on wifi with a VPN gives
        // "100/wifi+vpn"; a new network id alone also counts as a change.
        return "$n/$kinds"
    }

    fun register(ctx: Context) {
        val app = ctx.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        // Seeded first so that the callback firing at registration with the current network is not
        // seen as a change.
        lastKey = currentKey(app)  // état initial
        online.value = lastKey != "none" && lastKey.isNotEmpty()
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // Seuls les changements de capacités et les pertes déclenchent une vérification.
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    changed(app)
                }
                override fun onLost(network: Network) { changed(app) }
            })
        } catch (e: Exception) {
            RunLog.w("reseau", "Surveillance du réseau impossible : ${e.javaClass.simpleName}")
        }
    }

    private fun changed(app: Context) {
        // Each callback restarts the 3 s wait, so a burst of events is checked once, against the
        // state after the last one.
        debounce?.cancel()
        debounce = PitBoxApp.scope.launch {
            delay(3000) // debounce
            val k = currentKey(app)
            online.value = k != "none" && k.isNotEmpty()
            if (k == lastKey) return@launch
            RunLog.d("reseau", "Réseau changé : $k")
            // Stored before the sync gates, so a change skipped while sync is paused or
            // unconfigured is not replayed later.
            lastKey = k
            // Réseau disponible : relance la file vidéo.
            if (k != "none") VideoNas.kick(app)
            if (k == "none" || !Prefs.wizardDone || !Prefs.nasConfigured || Prefs.syncPaused) return@launch
            Triggers.networkChanged(app)
        }
    }
}
