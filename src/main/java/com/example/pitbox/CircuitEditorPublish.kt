/*
 * Submits the editor's current corners, start, direction and note as a proposal against the online
 * circuit's skey and ver, tagged with from.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Envoie la proposition (CircuitShare.propose) hors du fil principal ; « pending » -> message
// « en attente », sinon « publié ». null = hors-ligne -> message d'erreur. Busy relâché dans tous les cas.
private suspend fun circuitEditorPublish(
    ctx: Context,
    onDone: (String) -> Unit,
    pub: CircuitShare.Online,
    from: Int,
    listDelegate: MutableState<List<CircuitCorners.Fc>>,
    startDelegate: MutableState<List<Double>?>,
    dirDelegate: MutableState<String?>,
    noteDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    errDelegate: MutableState<String>,
) {
    // The network call runs on the IO dispatcher so the caller's thread is not blocked, and this
    // function suspends until it returns.
    val res = withContext(Dispatchers.IO) {
        CircuitShare.propose(
            null,
            pub.skey,
            pub.ver,
            listDelegate.value,
            startDelegate.value,
            dirDelegate.value,
            emptyList(),
            noteDelegate.value,
            from,
        )
    }
    // Cleared only after propose returns, so the screen stays busy for the whole request.
    busyDelegate.value = false
    if (res == null) { errDelegate.value = ctx.getString(R.string.cs_offline); return }
    onDone(ctx.getString(if (res == "pending") R.string.cs_sent_pending else R.string.cs_sent_published))
}
