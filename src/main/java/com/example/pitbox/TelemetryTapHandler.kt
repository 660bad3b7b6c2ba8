/*
 * Places the chart cursor on a single tap and resets the zoom viewport to a default Vp on a double
 * tap. The tap position goes through pickChartCursor with the same window, time and index inputs
 * as drag scrubbing.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer-input handler that places the chart cursor on tap, and resets zoom on double-tap.
private class TelemetryTapHandler(
private val vp: MutableState<ChartZoom.Vp>,
private val onCursor: (Int) -> Unit,
private val winS: State<Pair<Float, Float>>,
private val tA: Long,
private val spanAll: Float,
private val idx: List<Int>,
private val t: Telemetry
) : PointerInputEventHandler {
override suspend fun PointerInputScope.invoke() {
// Because onDoubleTap is set, detectTapGestures waits to rule out a second tap before it calls
// onTap.
detectTapGestures(
onDoubleTap = { vp.value = ChartZoom.Vp() },
onTap = { o -> onCursor(pickChartCursor(winS, tA, spanAll, idx, t, o.x, size.width.toFloat())) }
)
}
}
