/*
 * Drives a Nearby connection through its lifecycle: it accepts or rejects requests, marks the
 * session connected, sends a hello once linked, and settles the final state on disconnect. In
 * automatic mode only endpoints in the known set get through, and a manual connection that
 * succeeds adds the peer to that set.
 */
package com.example.pitbox

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import kotlin.text.substringBefore

internal class LifecycleCallback(
    private val app: Context, private val manual: Boolean,
) : ConnectionLifecycleCallback() {

    override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
        val c = Nearby.getConnectionsClient(app)
        // Automatic callbacks reject unpaired endpoints before touching any shared state.
        if (!manual && NearbySync.idOf(info.endpointName) !in NearbySync.known()) {
            c.rejectConnection(id)
            return
        }
        // An auto session already started by discovery keeps its state, so reset is not run twice.
        if (!manual && !NearbySync.autoRun.value) {
            NearbySync.autoRun.value = true
            NearbySync.reset()
            NearbySync.state.value = "connected"
            NearbySync.watchdog(app)
        }
        // peerId is stored here because onConnectionResult reads it later to record the pairing.
        NearbySync.peerId = NearbySync.idOf(info.endpointName)
        c.acceptConnection(id, NearbySync.payloads(app, id))
        // The shown peer name is the endpoint name up to "·".
        NearbySync.peer.value = info.endpointName.substringBefore("·")
    }

    override fun onConnectionResult(id: String, r: ConnectionResolution) {
        if (!r.status.isSuccess) {
            RunLog.w("synchro directe", "Connexion refusée (${r.status.statusCode})")
            return
        }
        Nearby.getConnectionsClient(app).apply {
            // Once linked, advertising and discovery stop so no further endpoints connect.
            stopAdvertising(); stopDiscovery()
        }
        NearbySync.state.value = "connected"
        Prefs.sp.edit().putLong("ns_used_at", System.currentTimeMillis()).apply()
        if (!NearbySync.autoRun.value) NearbySync.addKnown(NearbySync.peerId)   // appariement confirmé (manuel)
        RunLog.i("synchro directe", "Connecté à ${NearbySync.peer.value}")
        NearbySync.sendJson(app, id, NearbySync.hello(app))
    }

    override fun onDisconnected(id: String) {
        RunLog.i("synchro directe",
            "Déconnecté (${NearbySync.got.value} fichier(s) reçu(s), ${NearbySync.sent.value} envoyé(s))")
        if (NearbySync.state.value == "connected") {
            // Only a session still marked connected is settled, with recvDone choosing between
            // done and error.
            NearbySync.state.value = if (NearbySync.recvDone()) "done" else "error"
        }
        if (NearbySync.autoRun.value) NearbySync.autoFinished(app)
    }
}
