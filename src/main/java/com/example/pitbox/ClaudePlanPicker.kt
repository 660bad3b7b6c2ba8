/*
 * Handles a picked file by encoding it off the main thread and storing the result in fileState. If
 * encoding gives null, it sets errState to "file" and stops. Otherwise it passes every UI state to
 * ask, which runs the analysis.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encode le fichier choisi et lance l'analyse (appelé à la sélection du fichier). */
private suspend fun pickPlan(
    ctx: Context, uri: Uri,
    fileState: MutableState<Pair<String, String>?>,
    errState: MutableState<String?>,
    scope: CoroutineScope, busyState: MutableState<Boolean>,
    questionState: MutableState<Pair<String, List<String>>?>,
    dayId: String, found: SnapshotStateList<PlanItem>,
    keep: SnapshotStateList<Boolean>, askEndState: MutableState<Boolean>,
    showResultState: MutableState<Boolean>
) {
    // Encoding reads the content URI, so it runs on the IO dispatcher.
    fileState.value = withContext(Dispatchers.IO) { PlanReader.encode(ctx, uri) }
    if (fileState.value == null) {
        // Returning here means ask is never called without an encoded file.
        errState.value = "file"; return
    }
    ask(scope, fileState, busyState, errState, questionState, dayId, ctx, found, keep, askEndState, showResultState)
}
