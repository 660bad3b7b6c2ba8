package com.example.pitbox

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import kotlin.text.substringBefore

internal class SearchCallback(
    private val manual: Boolean, private val c: ConnectionsClient,
    private val app: Context,
) : EndpointDiscoveryCallback() {

    override fun onEndpointFound(id: String, info: com.google.android.gms.nearby.connection
        .DiscoveredEndpointInfo) {
        if (manual) {
            RunLog.i("synchro directe", "Appareil trouvé : ${info.endpointName}")
            // Un seul des deux appareils lance la demande.
            if (NearbySync.iCall(NearbySync.myName, info.endpointName)) {
                c.requestConnection(NearbySync.myName, id, NearbySync.life(app, true))
                    .addOnFailureListener { NearbySync.fail("demande", it) }
            }
            return
        }
        // Réponse auto : on n'appelle que les appareils déjà appairés…
        if (NearbySync.idOf(info.endpointName) !in NearbySync.known()) return
        // …et seulement si l'autre est en synchro manuelle et qu'aucune synchro auto ne tourne.
        if (!NearbySync.isManual(info.endpointName) || NearbySync.autoRun.value) {
            // Sinon, on le note parmi les appareils proches.
            NearbySync.near[id] = info.endpointName to System.currentTimeMillis() ;return
        }
        RunLog.i("synchro directe",
            "Synchro demandée par ${info.endpointName.substringBefore("·")} : réponse automatique")
        NearbySync.autoRun.value = true
        NearbySync.reset()
        NearbySync.state.value = "connected"
        NearbySync.watchdog(app)
        if (NearbySync.iCall(NearbySync.myName, info.endpointName)) {
            c.requestConnection(NearbySync.myName, id, NearbySync.life(app, false))
                .addOnFailureListener {
                    // La demande a échoué : on sort de la synchro auto.
                    RunLog.d("synchro directe",
                        "Réponse automatique impossible (${it.message})")
                    NearbySync.autoRun.value = false
                    NearbySync.state.value = ""
                }
        } // sinon, c'est l'autre qui nous appelle
    }
    override fun onEndpointLost(id: String) { NearbySync.near.remove(id) }
}
