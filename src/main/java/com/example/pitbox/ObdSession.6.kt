package com.example.pitbox

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ObdChart(
    ls: List<Line>, from: Long, to: Long, lap: LongRange?, at: Long?, height: Dp,
    zoomed: Boolean = false, onView: (Long, Long) -> Unit = { _, _ -> },
    onReset: () -> Unit = {},
    focus: String? = null, pick: Long? = null, onPick: (Long) -> Unit = {},
    names: Map<String, String> = emptyMap()
) {
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val band = MaterialTheme.colorScheme.primary.copy(alpha = .12f)
    val mark = MaterialTheme.colorScheme.onSurface
    // The pointer handlers are keyed on Unit and never restart, so they read the range through
    // this State to see the latest from and to.
    val cur = rememberUpdatedState(from to to)
    // Y (value) viewport, kept in a State so the gesture handlers always see the latest value.
    val yvState = remember { mutableStateOf(ChartZoom.Vp()) }
    fun getYv(): ChartZoom.Vp = yvState.value
    fun setYv(vp: ChartZoom.Vp) { yvState.value = vp }
    // Latest values for the long-lived pointer handlers.
    val yvS = rememberUpdatedState(getYv())
    val isZoomed = rememberUpdatedState(zoomed || getYv().zoomed)
    ChartBox {
        Canvas(
            Modifier.fillMaxWidth().height(chartHeight(height)).clip(RoundedCornerShape(12.dp)).background(bg)
                // Double-tap resets the view; a single tap picks a time.
                .pointerInput(Unit) {
                    detectTapGestures(
                        onDoubleTap = { setYv(ChartZoom.newCursorState(cur.value, false).yv); onReset() },
                        onTap = { pos ->
                            val cs = ChartZoom.endCursor(pos.x, size.width, cur.value, false, yvState.value)
                            onPick(if (cs != null) cs.x else -1L)
                        })
                }
                // Pinch, pan and drag share one gesture handler.
                .pointerInput(Unit) {
                awaitEachGesture {
                    // Final pass with requireUnconsumed = false still sees a down that the tap
                    // detector has already consumed, so both handlers observe every touch.
                    val first = awaitFirstDown(requireUnconsumed = false, pass = androidx.compose.ui.input.pointer.PointerEventPass.Final)
                    var z = ChartZoom.newCursorState(cur.value, isZoomed.value)
                    var down = first
                    var moved = false
                    var pinched = false
                    var liveChange = false  // any vertical/pinch change
                    while (true) {
                        val e = awaitPointerEvent()
                        val changes = e.changes
                        // The gesture ends only when every pointer is up. The viewport is
                        // committed at most once there, after a pinch or vertical change.
                        if (!changes.any { it.pressed }) {
                            if (!moved) {
                                // no movement: pick at the touch position
                                val end = ChartZoom.endCursor(down.position.x, size.width, cur.value, isZoomed.value, yvS.value)
                                if (end != null) { z = end; onPick(end.x) }
                            } else if (pinched || liveChange) {
                                // commit the gesture's net viewport change once, at gesture end
                                z = ChartZoom.endCursor(down.position.x, size.width, cur.value, isZoomed.value, yvS.value) ?: z
                                setYv(z.yv)
                                onView(z.start, z.end)
                            } else {
                                val end = ChartZoom.endCursor(down.position.x, size.width, cur.value, isZoomed.value, yvS.value)
                                if (end != null) { z = end; onPick(end.x) }
                            }
                            break
                        }
                        // Averaged per-pointer deltas of this event.
                        val offX = changes.fold(0f) { a, c -> a + ChartZoom.cursorDeltaX(c.position.x, c.previousPosition.x, pinched, z.zoomed) } / changes.size
                        // Clamped so the cursor never leaves the chart, even when the finger does.
                        val screenX = (z.x + offX).coerceIn(0f, size.width.toFloat())
                        val offY = changes.fold(0f) { a, c -> a + (c.position.y - c.previousPosition.y) } / changes.size
                        // A vertical zoom needs two or more fingers moving mostly vertically past
                        // touch slop. Once started, it continues without the slop check.
                        val zc = changes.size > 1 && !pinched && offX * offX < offY * offY &&
                            (kotlin.math.abs(offY) > viewConfiguration.touchSlop || liveChange)
                        if (z.zoomed && !zc && !pinched) {
                            // X-panned view: the cursor follows the finger; the view is committed
                            // whenever the pan steps.
                            val pan = ChartZoom.onPanX(z, offX, changes.size > 1)
                            z = ChartZoom.endCursor(screenX, size.width, cur.value, isZoomed.value, yvS.value) ?: z
                            onPick(z.x)
                            if (pan != 0) { setYv(z.yv); onView(z.start, z.end) }
                        } else {
                            // Lifting back to one finger clears both flags, so the next move is
                            // treated as a drag again.
                            if (changes.size > 1 || liveChange) { pinched = changes.size > 1; liveChange = pinched }
                            // Uses the current screenX, not the stale `down`, so picks stay monotonic.
                            val a = ChartZoom.applyDrag(z, screenX, offX, offY, size.width.toFloat(), zc, z.yZoomed)
                            setYv(a.yv)
                            // Keeps moved, pngOf and pngFor from the running gesture state instead
                            // of the values applyDrag returns.
                            z = a.copy(moved = z.moved, pngOf = z.pngOf, pngFor = z.pngFor)
                            onPick(z.x)
                            moved = moved || changes.any { kotlin.math.abs(it.positionChange().x) + kotlin.math.abs(it.positionChange().y) > viewConfiguration.touchSlop }
                            changes.forEach { it.consume() }
                        }
                        // The end-of-gesture pick uses this pointer's last position.
                        down = changes.first()
                    }
                }
            }
        ) {
            // At least 1 so that equal from and to do not divide by zero.
            val sp = (to - from).coerceAtLeast(1L).toFloat()
            val yv = getYv()
            // With from = 1000, to = 3000 and a width of 400, t = 2000 maps to x = 200.
            fun xOf(t: Long): Float = (t - from) / sp * size.width

            // Lap window as a tinted band
            if (lap != null) {
                val l = xOf(lap.first)
                // lap.last is inclusive, so the band reaches the last timestamp of the lap.
                val r = xOf(lap.last)
                drawRect(band, topLeft = Offset(l, 0f), size = Size(r - l, size.height))
            }

            // Other lines are dimmed while one has the focus
            ls.forEach { line ->
                if (line.v.size < 2) return@forEach
                val path = Path()
                line.v.forEachIndexed { i, value ->
                    val x = i * size.width / (line.v.size - 1)
                    // Values are drawn as fractions of the height, with 0 at the bottom. For
                    // example, 0.25 on a 200px chart gives y = 150.
                    val y = size.height * (1f - value.toFloat())
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                val alpha = if (focus == null || focus == line.label) 1f else .3f
                drawPath(path, mark.copy(alpha = alpha), style = Stroke(width = if (yv.zoomed) 2f else 1.5f))
            }

            if (at != null) {
                val x = xOf(at)
                drawLine(mark, Offset(x, 0f), Offset(x, size.height))
            }
            if (pick != null) {
                val x = xOf(pick)
                drawLine(mark.copy(alpha = .5f), Offset(x, 0f), Offset(x, size.height))
            }

            if (focus != null) {
                val paint = Paint().apply { color = mark.toArgb(); textSize = 12.sp.toPx(); isAntiAlias = true }
                // Falls back to the raw key when names has no label. The y position is the text
                // baseline, so it is offset by the text size.
                drawContext.canvas.nativeCanvas.drawText(names[focus] ?: focus, 8.dp.toPx(), paint.textSize + 4.dp.toPx(), paint)
            }
        }
    }
}
