/*
 * Turns a one-finger, mostly horizontal drag into cursor moves. Each gesture is followed event by
 * event until every pointer lifts, and each qualifying move maps the pressed pointer's x through
 * pickChartCursor and passes the result to onCursor.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

// Pointer-input handler for drag-to-scrub: when the chart is neither filled nor zoomed,
// a single-finger, mostly horizontal drag moves the cursor and consumes the event.
private class TelemetryGestureHandler(
private val fill: Boolean,
private val vpS: State<ChartZoom.Vp>,
private val onCursor: (Int) -> Unit,
private val winS: State<Pair<Float, Float>>,
private val tA: Long,
private val spanAll: Float,
private val idx: List<Int>,
private val t: Telemetry
) : PointerInputEventHandler {
override suspend fun PointerInputScope.invoke() {
awaitEachGesture {
// requireUnconsumed = false lets scrubbing start even when another handler has already consumed
// the down event.
awaitFirstDown(requireUnconsumed = false)
while (true) {
val ev = awaitPointerEvent()
// Ends the gesture once no pointer is still pressed.
if (ev.changes.none { it.pressed }) break
// Scrubbing is skipped while fill is set, while the viewport is zoomed, or while two or more
// fingers are down.
if (!fill && !vpS.value.zoomed && ev.changes.count { it.pressed } < 2) {
val pan = ev.calculatePan()
// Ties count as vertical: a pan of (3, 5) or (4, 4) is ignored, and (6, 2) scrubs.
if (abs(pan.x) > abs(pan.y)) {
val pos = ev.changes.first { it.pressed }.position
// Width is floored at 1 so pickChartCursor never receives a zero width.
onCursor(pickChartCursor(winS, tA, spanAll, idx, t, pos.x, size.width.toFloat().coerceAtLeast(1f)))
// Marks every change as consumed so other pointer handlers treat this move as handled.
ev.changes.forEach { it.consume() }
}
}
}
}
}
}
