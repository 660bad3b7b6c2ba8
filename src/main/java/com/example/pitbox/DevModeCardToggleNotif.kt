/*
 * Sets the notification flag on the IO dispatcher and copies it into state only when the call
 * reports success.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun devModeCardToggleNotif(
    v: Boolean,
    err: Map<String, String>,
    notif: MutableState<Boolean>,
    msg: MutableState<String>
) {
    val ok: Boolean =
        withContext(Dispatchers.IO, { DevMode.setNotif(v) })
    // On failure the shown flag keeps its old value.
    if (ok) notif.value = v else msg.value = err.get("offline") ?: ""
}
