package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState

/* ────────────────────────────────────────────────────────────────────────────
 *  Build the current list of orphan items from the local and NAS scan
 *  results held in the given Compose states.
 * ──────────────────────────────────────────────────────────────────────────── */
suspend fun buildOrphanItems(
    ctx: Context,
    foundState: MutableState<Orphans.Found?>,
    nasFoundState: MutableState<Orphans.NasFound?>,
): List<OrphanItems.Item> = OrphanItems.build(
    ctx,
    foundState.value,
    nasFoundState.value,
)
