/*
 * Counts found and NAS deletions on the IO dispatcher, then publishes the count, clears the
 * pending found and NAS results, and ends the busy state.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ============================================================
 *  SCAN NAS EN ARRIERE-PLAN
 * ============================================================ */

private suspend fun loadOrphans(
    ctx: Context,
    f: Orphans.Found,
    nasFound: MutableState<Orphans.NasFound?>,
    done: androidx.compose.runtime.MutableState<Int>,
    found: androidx.compose.runtime.MutableState<Orphans.Found?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Only this call leaves the caller's dispatcher; the state writes below run back on it.
    val count = withContext(Dispatchers.IO) { countFoundAndNasDeletes(ctx, f, nasFound) }
    done.value = count; found.value = null; nasFound.value = null
    busy.value = false
}
