package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ════════════════════════════════════════════════════════════════════════
 * Delete-selected action — IO delete count + state reset + Android-11+
 * MediaStore delete request for the selected media items.
 * ════════════════════════════════════════════════════════════════════════ */
suspend fun deleteSelected(
    selOld:       List<android.net.Uri>,
    ctx:          Context,
    sel:          Orphans.Found,
    selNas:       Orphans.NasFound?,
    doneState:    MutableState<Int?>,
    foundState:   MutableState<Orphans.Found?>,
    nasFoundState:MutableState<Orphans.NasFound?>,
    busyState:    MutableState<Boolean>,
    delOldSel:    androidx.activity.compose.ManagedActivityResultLauncher<
                      androidx.activity.result.IntentSenderRequest,
                      androidx.activity.result.ActivityResult>,
) {
    // Run the deletions off the main thread; the state updates below
    // happen after the IO block returns.
    val totalDeleted = withContext(Dispatchers.IO) {
        // If this throws, the function exits before the state resets below, so busyState keeps its
        // value.
        val localDone = Orphans.delete(ctx, sel)
        // NAS delete runs only for a non-empty selection; any thrown failure counts as 0 deleted.
        val nasDone   = selNas
            ?.takeIf { it.count > 0 }
            ?.let { runCatching { Orphans.deleteNas(it) }.getOrDefault(0) }
            ?: 0
        localDone + nasDone
    }
    doneState.value     = totalDeleted
    foundState.value    = null    // clear the scan results
    nasFoundState.value = null
    // Busy is cleared before the confirmation is launched, so the UI does not wait on the user's
    // choice.
    busyState.value     = false

    // Android 11+: ask the user to confirm deleting the selected media
    // items through MediaStore.createDeleteRequest; failures are ignored.
    if (selOld.isNotEmpty() && android.os.Build.VERSION.SDK_INT >= 30) {
        runCatching {
            val intent = android.provider.MediaStore.createDeleteRequest(
                ctx.contentResolver, selOld)
            // launch only shows the system prompt; the outcome arrives later through delOldSel's
            // callback, after this function has returned.
            delOldSel.launch(
                androidx.activity.result.IntentSenderRequest
                    .Builder(intent.intentSender).build()
            )
        }
    }
}
