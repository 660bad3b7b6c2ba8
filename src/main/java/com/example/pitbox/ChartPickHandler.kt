package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// ChartPickHandler : double-tap (retour du zoom) + tap (sélection du point le plus proche,
// en tenant compte de la marge gauche et des axes droits visibles).
internal class ChartPickHandler(
    private val winStart: Long, private val winEnd: Long,
    private val win: MutableState<Pair<Long, Long>>, private val yv: MutableState<Pair<Float, Float>>,
    private val pts: List<Ctek.Rec>, private val hidden: MutableState<Set<String>>,
    private val picked: MutableState<Long?>
) : PointerInputEventHandler {
    /**
     * Plot width subtracts the left margin and one 46 dp right axis for each visible "pc" or "t"
     * series, with at least one axis even when both are hidden. Example at 1000 px and 2 px/dp
     * with both visible: 1000 − 92 − 184 = 724.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onDoubleTap = { win.value = winStart to winEnd; yv.value = 0f to 1f },
        onTap = { tap ->
            val w = size.width.toFloat(); val pl = 46.dp.toPx(); val pr = 46.dp.toPx()
            val pw = w - pl - pr * listOf("pc", "t").count { it !in hidden.value }.coerceAtLeast(1)
            CtekPlot.pick(pts, tap.x - pl, pw, win.value.first, win.value.second)
                ?.let { picked.value = pts[it].at }
        }
    )
}
