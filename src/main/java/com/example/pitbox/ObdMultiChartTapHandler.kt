/*
 * Turns taps on the multi-curve chart into state writes: a double tap restores the default
 * viewport, and a single tap stores the tapped viewport position in pickState, read from vpS at
 * tap time.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap = reset zoom multi-curva; tap = punto scelto nella finestra visibile
 *  (x0 + proporzione della larghezza * w). */
internal class ObdMultiChartTapHandler(
    private val vpState: MutableState<ChartZoom.Vp>,
    private val vpS: State<ChartZoom.Vp>,
    private val pickState: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap's width fraction is clamped to 0..1, and the width is floored at 1 px. Example:
        // width 1000, x=250, x0=0.2, w=0.4 gives 0.3.
        detectTapGestures(
            onDoubleTap = { vpState.value = ChartZoom.Vp() },
            onTap = { off ->
                val vv = vpS.value
                pickState.value = vv.x0 +
                    (off.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f) * vv.w
            },
        )
    }
}
