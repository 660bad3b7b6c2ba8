package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun watchdogTimer(app: Context): Unit = with(NearbySync) {
    // A manual sync, or one that already has a peer, is left running.
    delay(90_000)
    // Toujours aucun appareil connecté : la synchro auto est abandonnée
    if (autoRun.value && peer.value.isEmpty()) {
        RunLog.d("synchro directe", "Synchro auto : pas de connexion, abandon")
        autoFinished(app)
    }
}
