package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Annule une version (CircuitShare.undo) : chaîne vide = succès (efface le message, marque le
// changement et relance le rafraîchissement), sinon message d'erreur ; null = hors-ligne.
internal suspend fun trackDialogUndo(
    ctx: Context,
    v: CircuitShare.Ver,
    msgDelegate: MutableState<String>,
    changedDelegate: MutableState<Boolean>,
    tickDelegate: MutableIntState,
) {
    val e = withContext(Dispatchers.IO) { CircuitShare.undo(v.id) }
    // Null shows the offline text; any other reply is shown as the error.
    msgDelegate.value = e ?: ctx.getString(R.string.cs_offline)
    // Only an empty reply counts as success, and it overwrites that message with an empty one.
    if (e == "") { msgDelegate.value = ""; changedDelegate.value = true; tickDelegate.intValue = tickDelegate.intValue + 1 }
}
