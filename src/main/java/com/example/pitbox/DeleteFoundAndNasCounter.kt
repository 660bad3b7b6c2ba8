package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ════════════════════════════════════════════════════════════════════════
 * Delete counter — sums the local Found deletes and the NAS Found
 * deletes on IO; a failing NAS delete counts as 0.
 * ════════════════════════════════════════════════════════════════════════ */
suspend fun countFoundAndNasDeletes(
    ctx: Context,
    f: Orphans.Found,
    nasFoundState: MutableState<Orphans.NasFound?>,
): Int = withContext(Dispatchers.IO) {
    // The local delete runs first and is not caught; if it throws, the NAS delete is never
    // attempted.
    Orphans.delete(ctx, f) +
        (nasFoundState.value
            ?.let {
                // Any non-null NAS result is passed on without checking its count.
                @Suppress("TooGenericExceptionCaught")
                try { Orphans.deleteNas(it) } catch (_: Throwable) { 0 }
            }
            ?: 0)
}
