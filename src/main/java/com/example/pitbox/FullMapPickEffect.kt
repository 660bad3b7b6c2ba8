package com.example.pitbox

import androidx.compose.runtime.MutableState

// When the lap list changes, re-pick the lap at the carried fraction
// (`carry[0]`) of the new list; `carry[1]` remembers the last list seen.
internal fun fullMapPickEffect(
    carry: Array<Any?>,
    idx: List<Int>,
    onPick: ((Int) -> Unit)?,
    picked: MutableState<Int?>,
    smooth: MutableState<Float?>,
) {
    val back = carry[0] as? Float
    // Runs only when a different list instance arrives (not on the first call) with at least two
    // laps; an equal but new list still re-picks.
    if (carry[1] != null && carry[1] !== idx && back != null && idx.size >= 2) {
        val lap = idx[MapPlay.rankFromFraction(back, idx.size)]
        picked.value = lap
        // Clearing the fraction makes the cursor snap to the picked lap.
        smooth.value = null
        onPick?.invoke(lap)
    }
    carry[1] = idx
}
