package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// ChartTapHandler : réinitialisation du zoom (double-tap) et sélection du point le plus proche (tap).
internal class ChartTapHandler(
    private val winStart: Long, private val winEnd: Long,
    private val win: MutableState<Pair<Long, Long>>, private val yv: MutableState<Pair<Float, Float>>,
    private val pts: List<Ctek.Rec>, private val picked: MutableState<Long?>
) : PointerInputEventHandler {
    /**
     * Tap x is measured against the full width with no margins. A null pick leaves the previous
     * selection. A double tap restores the initial window and the full 0..1 vertical range.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        // Double-appui = réinitialiser le zoom et le cadrage vertical d'un graphe.
        onDoubleTap = { win.value = winStart to winEnd; yv.value = 0f to 1f },
        onTap = { tap -> CtekPlot.pick(pts, tap.x, size.width.toFloat(), win.value.first, win.value.second)?.let { picked.value = pts[it].at } }
    )
}
