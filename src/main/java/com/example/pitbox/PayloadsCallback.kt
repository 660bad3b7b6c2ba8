/*
 * Routes the Nearby payloads of one connection. Byte payloads are parsed as UTF-8 JSON messages,
 * and file payloads wait in received until their transfer ends. Updates for outgoing ids in
 * outPending either raise sent or log a failure. Updates for incoming files move them to complete
 * and call handle, show progress, or drop them and shrink waiting. Every terminal outcome calls
 * maybeDone.
 */
package com.example.pitbox

import android.content.Context
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import org.json.JSONObject
import kotlin.text.Charsets

internal class PayloadsCallback(
    private val app: Context, private val id: String,
) : PayloadCallback() {

    override fun onPayloadReceived(eid: String, p: Payload) {
        when (p.type) {
            Payload.Type.BYTES -> runCatching {
                // Null bytes or malformed JSON throw inside runCatching and are only logged.
                NearbySync.onMessage(app, id, JSONObject(String(p.asBytes()!!, Charsets.UTF_8)))
            }.onFailure { RunLog.w("synchro directe", "Message illisible : ${it.message}") }
            // The file is not usable yet; it stays here, keyed by payload id, until a SUCCESS
            // update arrives.
            Payload.Type.FILE -> NearbySync.received[p.id] = p
        }
    }

    override fun onPayloadTransferUpdate(eid: String, u: PayloadTransferUpdate) {
        if (u.payloadId in NearbySync.outPending) {
            when (u.status) {
                PayloadTransferUpdate.Status.SUCCESS -> {
                    NearbySync.outPending.remove(u.payloadId)
                    NearbySync.sent.value += 1
                    NearbySync.maybeDone()
                }
                PayloadTransferUpdate.Status.IN_PROGRESS -> {}
                else -> {
                    NearbySync.outPending.remove(u.payloadId)
                    RunLog.w("synchro directe", "Un fichier n'est pas parti")
                    NearbySync.maybeDone()
                }
            }
            // Outgoing ids stop here, so they never reach the incoming checks below.
            return
        }
        if (u.payloadId !in NearbySync.received) return
        when (u.status) {
            PayloadTransferUpdate.Status.SUCCESS -> {
                // The payload moves to complete before handle runs, so handle can find it by id.
                NearbySync.complete[u.payloadId] = NearbySync.received.remove(u.payloadId)!!
                NearbySync.handle(app, id, u.payloadId)
            }
            PayloadTransferUpdate.Status.IN_PROGRESS -> if (u.totalBytes > 0) {
                // Les envois "big" n'affichent pas de progression.
                if (NearbySync.metas[u.payloadId]?.optString("t") != "big") {
                    NearbySync.curName.value = NearbySync.label(NearbySync.metas[u.payloadId])
                    // Progress is the fraction of bytes received: 512 of 2048 gives 0.25, and the
                    // totalBytes > 0 check keeps an unknown or zero total out of the division.
                    NearbySync.curProg.floatValue = u.bytesTransferred.toFloat() / u.totalBytes
                }
            }
            else -> {
                NearbySync.received.remove(u.payloadId)
                val m = NearbySync.metas.remove(u.payloadId)
                // Big payloads are not counted in waiting, matching the progress check above, so
                // only the other failures decrement it.
                if (m?.optString("t") != "big") NearbySync.waiting--
                RunLog.w("synchro directe", "Fichier pas reçu : ${NearbySync.label(m)}")
                NearbySync.maybeDone()
            }
        }
    }
}
