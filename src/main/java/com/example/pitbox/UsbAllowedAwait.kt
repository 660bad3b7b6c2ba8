package com.example.pitbox

import kotlinx.coroutines.CompletableDeferred

/** Attend la réponse de l'utilisateur à la demande d'autorisation USB. */
private class UsbAllowedAwait(private val deferred: CompletableDeferred<Boolean>) {
    /**
     * Suspends until the deferred is completed; no timeout applies here.
     */
    suspend fun run() = deferred.await()
}
