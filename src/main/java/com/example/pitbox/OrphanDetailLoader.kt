package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ════════════════════════════════════════════════════════════════════════
 * Detail loader — builds the OrphanItems rows inside `Dispatchers.IO`
 * and stores the result in the detail state.
 * ════════════════════════════════════════════════════════════════════════ */
suspend fun loadOrphanDetail(
    ctx: Context,
    foundState:    MutableState<Orphans.Found?>,
    nasFoundState: MutableState<Orphans.NasFound?>,
    detailState:   MutableState<List<OrphanItems.Item>>,
) {
    // The state values are read inside the IO block, so whatever scan results are current when it
    // runs are what get built.
    val items = withContext(Dispatchers.IO) {
        buildOrphanItems(ctx, foundState, nasFoundState)
    }
    // Written after withContext returns, on the caller's dispatcher.
    detailState.value = items
}
