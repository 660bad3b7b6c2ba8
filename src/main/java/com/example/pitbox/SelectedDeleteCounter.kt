package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ════════════════════════════════════════════════════════════════════════
 * Delete-selected counter — sums local + NAS deletes for the currently-
 * selected orphan rows on IO.
 * ════════════════════════════════════════════════════════════════════════ */
suspend fun countSelectedDeletes(
    ctx: Context,
    sel:    Orphans.Found,
    selNas: Orphans.NasFound?,
): Int = withContext(Dispatchers.IO) {
    val localDone = Orphans.delete(ctx, sel)
    // The NAS delete is skipped when the count is zero; a thrown failure counts as 0, but a local
    // delete failure propagates.
    val nasDone   = selNas
        ?.takeIf { it.count > 0 }
        ?.let { runCatching { Orphans.deleteNas(it) }.getOrDefault(0) }
        ?: 0
    localDone + nasDone
}
