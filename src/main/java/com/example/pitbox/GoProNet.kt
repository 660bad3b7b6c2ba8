package com.example.pitbox

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connexion au Wi-Fi de la caméra, partagée entre plusieurs consommateurs.
 *
 * Contrat :
 *  - un seul Wi-Fi de caméra à la fois ([mutex]) ;
 *  - référence comptée par consommateur ([users]) : le Wi-Fi est éteint et le réseau de la
 *    caméra libéré dès que PERSONNE ne l'utilise.
 */
object GoProNet {
    private val mutex = Mutex()
    private val users = LinkedHashSet<String>()

    /** Réseau Wi-Fi de la caméra, ou null si pas rejoint. */
    @Volatile private var net: Network? = null

    /** Cause du dernier échec, vide après une connexion réussie. */
    @Volatile var lastError: String = ""

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Consommateurs actuellement connectés. */
    fun users(): Set<String> = synchronized(users) { users.toSet() }

    /**
     * Rejoint (ou réutilise) le Wi-Fi de la caméra au nom de [who]. Renvoie null si ça échoue,
     * avec la cause dans [lastError].
     */
    suspend fun join(ctx: Context, who: String): Network? {
        mutex.withLock {
            // Reuse path: the caller is only added to users; no new request is made while the
            // mutex is held.
            net?.let { synchronized(users) { users.add(who) }; RunLog.d("gopro", "Wi-Fi de la GoPro réutilisé ($who)"); return it }

            val creds = GoProBle.wifiCredentials()
            if (creds == null) {
                lastError = "nom et mot de passe du Wi-Fi de la caméra illisibles (GoPro connectée en Bluetooth ?)"
                RunLog.w("gopro", "Wi-Fi de la GoPro ($who) : $lastError")
                return null
            }
            val appCtx = ctx.applicationContext
            val cm = appCtx.getSystemService(ConnectivityManager::class.java) ?: return null
            val suggestion = WifiNetworkSpecifier.Builder()
                .setSsid(creds.first)
                .setWpa2Passphrase(creds.second)
                .build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(suggestion)
                .build()

            var wasUnavailable = false
            // Deux tentatives : le Wi-Fi de la caméra est rallumé avant chacune, avec une pause et
            // un délai d'attente plus longs à la seconde.
            for (attempt in 1..2) {
                GoProBle.wifi(true)
                delay(if (attempt == 1) 3_000L else 6_000L)

                val gate = CompletableDeferred<Network?>()
                // Reset on each attempt, so the failure message reflects only the last attempt.
                wasUnavailable = false
                val timeoutMs = if (attempt == 1) 45_000 else 60_000
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) { gate.complete(network) }
                    override fun onUnavailable() { wasUnavailable = true; gate.complete(null) }
                    override fun onLost(network: Network) {
                        // Only the network being tracked clears net, so the next join requests it
                        // again.
                        if (network == net) {
                            net = null
                            RunLog.w("gopro", "Wi-Fi de la GoPro perdu (utilisé par : ${users().joinToString()})")
                        }
                    }
                }
                // The outer timeout is 5 s longer than the request's own (50 s vs 45 s, then 65 s
                // vs 60 s), so onUnavailable can fire first and set wasUnavailable, telling a
                // refusal apart from silence.
                cm.requestNetwork(request, cb, timeoutMs)
                val found = withTimeoutOrNull(timeoutMs + 5_000L) { gate.await() }
                if (found != null) {
                    net = found
                    networkCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
                    networkCallback = cb
                    synchronized(users) { users.add(who) }
                    lastError = ""
                    RunLog.i("gopro", "Wi-Fi de la GoPro rejoint ($who)")
                    return found
                }
                // Unregistering stops a pending request from lingering. On success the callback is
                // kept in networkCallback instead, because unregistering it would release the
                // network.
                runCatching { cm.unregisterNetworkCallback(cb) }
                if (attempt == 1) RunLog.i("gopro", "Wi-Fi de la GoPro ($who) : pas rejoint au 1er essai, on réessaie (Wi-Fi de la caméra rallumé)")
            }

            // Autopsie : pourquoi ça n'a jamais complété ?
            val wifiOn = runCatching { appCtx.getSystemService(WifiManager::class.java)?.isWifiEnabled }.getOrNull()
            val locOn = runCatching { appCtx.getSystemService(LocationManager::class.java)?.isLocationEnabled }.getOrNull()
            lastError = reason(wasUnavailable, wifiOn, locOn, users())
            RunLog.w("gopro", "Wi-Fi de la GoPro ($who) : $lastError")
            // Camera Wi-Fi is switched off only when no other consumer is registered.
            if (users().isEmpty()) GoProBle.wifi(false)
            return null
        }
    }

    /**
     * Message de cause de l'échec : la réponse du téléphone, puis son Wi-Fi ou sa localisation
     * coupés, puis les consommateurs qui utilisent déjà le réseau.
     */
    fun reason(unavailable: Boolean, wifiOn: Boolean?, locationOn: Boolean?, others: Set<String>): String {
        val sb = StringBuilder()
        sb.append(if (unavailable) "le téléphone n'a pas trouvé ou a refusé le réseau de la caméra"
                  else "pas de réponse du téléphone")
        // Only an explicit false adds a hint; null (state unreadable) adds nothing.
        if (wifiOn == false) sb.append(" ; Wi-Fi du téléphone coupé")
        if (locationOn == false) sb.append(" ; localisation du téléphone coupée (Android en a besoin pour chercher le réseau)")
        if (others.isNotEmpty()) sb.append(" ; déjà utilisé par : ${others.joinToString()}")
        return sb.toString()
    }

    /** [who] n'a plus besoin du réseau. Libère tout quand on est le dernier. */
    fun leave(ctx: Context, who: String) {
        // Removal and the emptiness check share one lock. A name never added still triggers the
        // full release if the set is already empty.
        val empty = synchronized(users) { users.remove(who); users.isEmpty() }
        if (!empty) return
        val cm = ctx.applicationContext.getSystemService(ConnectivityManager::class.java)
        networkCallback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        networkCallback = null
        net = null
        GoProBle.wifi(false)
        RunLog.d("gopro", "Wi-Fi de la GoPro libéré ($who)")
    }
}
