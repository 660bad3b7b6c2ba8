/*
 * Ends the session after the pause: automatic runs go through autoFinished, while manual ones drop
 * every endpoint and ignore any exception.
 */
package com.example.pitbox

import android.content.Context
import com.google.android.gms.nearby.Nearby
import kotlinx.coroutines.delay

internal class MaybeDoneBlock(private val app: Context) {
    suspend fun run() {
        // Attend deux secondes avant de clore la session.
        delay(2000)
        if (NearbySync.autoRun.value) NearbySync.autoFinished(app)
        else runCatching { Nearby.getConnectionsClient(app).stopAllEndpoints() }
    }
}
