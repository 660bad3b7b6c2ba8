/*
 * Refreshes circuit lists held in Compose state, with extra fetches chosen by role: pending alerts
 * for "dev", own versions for "conf" or "essai".
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState

// Rafraîchissement depuis le réseau.
internal suspend fun circuitsDevRefresh(
    role: String,
    failedDelegate: MutableState<Boolean>,
    tracksDelegate: MutableState<List<CircuitShare.Track>?>,
    alertsDelegate: MutableState<List<CircuitShare.Ver>?>,
    mineDelegate: MutableState<List<CircuitShare.Ver>?>,
) {
    // Liste en ligne d'abord ; null signale l'échec (hors-ligne).
    val r = CircuitShare.list()
    failedDelegate.value = r == null
    tracksDelegate.value = r
    if (role == "dev") {
                val p = CircuitShare.pending()
                alertsDelegate.value =
                    p?.also { CircuitShare.todo.intValue = it.size }
    }
    if (role in setOf("conf", "essai")) mineDelegate.value = CircuitShare.mine()
}
