/*
 * Turns a horizontal drag into a step between dashboard sets, summing drag distance while moving
 * and judging it once the drag ends.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Glisser gauche/droite pour changer de set. */
internal class DashboardSwipeHandler(private val allSets: List<Pair<String, Dash.Set>>, private val shape: String, private val useShape: String, private val chosen: String?, private val chosenP: MutableState<String?>, private val chosenS: MutableState<String?>, private val chosenL: MutableState<String?>) {
    suspend fun PointerInputScope.invoke() {
        // Fewer than two sets leaves nothing to switch to, so no detector is installed.
        if (allSets.size < 2) return
        var acc = 0f
        // Converting from dp keeps the required distance the same physical length on every screen
        // density.
        val thresh = 70.dp.toPx()
        // Resetting acc at each drag start keeps leftover distance from an earlier drag out; a
        // null from Dash.swipeStep means no step.
        detectHorizontalDragGestures(onDragStart = { acc = 0f }, onHorizontalDrag = { _, d -> acc += d }, onDragEnd = {
            val dir = Dash.swipeStep(acc, thresh) ?: return@detectHorizontalDragGestures
            stepDashboard(shape, useShape, chosen, chosenP, chosenS, chosenL, dir, "glissé")
        })
    }
}
