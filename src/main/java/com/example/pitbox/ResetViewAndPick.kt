package com.example.pitbox

import androidx.compose.runtime.MutableState

/** Resets the view to the full bounds and clears the pick. */
internal suspend inline fun resetViewAndPick(bounds: Pair<Long, Long>, view: MutableState<Pair<Long, Long>>, pick: MutableState<Long?>) {
    // Both are reset together, so no old pick outlives the view.
    view.value = bounds
    pick.value = null
}
