package com.example.pitbox

/** Publie le rôle reçu vers l'état observé. */
internal suspend fun circuitShareSaveRole(v: String) {
    // Overwrites any earlier role; observers only see the latest.
    CircuitShare.roleState.value = v
}
