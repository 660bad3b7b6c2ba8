package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap = sceglie un istante nella finestra [f,t] (onPick, in proporzione alla larghezza);
 * double-tap = reset dello zoom verticale e poi onReset.
 */
internal class ObdChartTapZoomHandler(
    private val onReset: () -> Unit,
    private val yvState: MutableState<ChartZoom.Vp>,
    private val cur: State<Pair<Long, Long>>,
    private val onPick: (Long) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Width is floored at 1 so an unmeasured layout can't divide by zero. For example, width
        // 1000, x 250 and window [1000, 5000] give 0.25 × 4000 + 1000 = 2000.
        detectTapGestures(
            onDoubleTap = { yvState.value = ChartZoom.Vp(); onReset() },
            onTap = { off ->
                val (f, t) = cur.value
                onPick(((off.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f) * (t - f)).toLong() + f)
            },
        )
    }
}
