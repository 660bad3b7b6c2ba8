package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vérifie la version partagée en IO : si la vérification aboutit, marque
 * le changement et relance l'affichage, sinon signale l'absence de réseau.
 */
suspend fun trackDialogCheck(
    ctx: Context,
    v: CircuitShare.Ver,
    changed: MutableState<Boolean>,
    tick: MutableIntState,
    msg: MutableState<String>,
) {
    // The check runs on the IO dispatcher; the state writes below happen back in the caller's
    // context.
    if (withContext(Dispatchers.IO) { checkOnline(v) }) {
        changed.value = true
        // Bumping the counter forces a redraw even when the changed flag was already true.
        tick.intValue++
    } else msg.value = ctx.getString(R.string.cs_offline)
}
