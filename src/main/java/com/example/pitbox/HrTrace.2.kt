package com.example.pitbox

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun HrCurve(trace: List<Pair<Long, Int>>, at: Long? = null, onPick: ((Long) -> Unit)? = null) {
    if (trace.size < 2) return
    val lineColor = Color(0xFFE53935)
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val t0p = trace.first().first
    val t1p = trace.last().first
    // Keyed on trace, so a new trace resets the viewport.
    var vpState = remember(trace) { mutableStateOf(ChartZoom.Vp()) }
    // Pointer handlers are keyed on trace only, so they read the viewport through this holder
    // instead of restarting.
    val vpS = rememberUpdatedState(vpState.value)

    androidx.compose.runtime.LaunchedEffect(at) {
        vpState.value = ChartZoom.follow(vpState.value, HrTrace.atX(trace, at)?.first)
    }
    ChartFull {
        ChartBox {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(chartHeight(110.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .pointerInput(trace) {
                        // A tap maps x to a time by clamping x/width to 0..1, then applying
                        // viewport offset x0 and width w. Width 200, tap at 100, x0 0.25, w 0.5
                        // gives 0.5, the middle of the trace.
                        detectTapGestures(
                            onTap = { o -> onPick?.invoke(t0p + ((vpS.value.x0 + (o.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f) * vpS.value.w) * (t1p - t0p)).toLong()) },
                            onDoubleTap = { vpState.value = ChartZoom.Vp() }
                        )
                    }
                    .chartZoom(trace, false, { vpS.value }, { vpState.value = it })
                    .let { if (onPick == null) it else it.pointerInput(trace) {
                        detectHorizontalDragGestures { ch, _ ->
                            if (!vpS.value.zoomed) {
                                // Consumed only when not zoomed; a zoomed drag is left unconsumed
                                // for the other gesture handlers.
                                ch.consume()
                                onPick?.invoke(t0p + ((vpS.value.x0 + (ch.position.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f) * vpS.value.w) * (t1p - t0p)).toLong())
                            }
                        }
                    } }
            ) {
                val t0 = trace.first().first
                // Coerced to at least 1 so a trace whose first and last timestamps are equal does
                // not divide by zero.
                val span = (trace.last().first - t0).coerceAtLeast(1L).toFloat()
                val maxBpm = trace.maxOf { it.second }
                val minBpm = trace.minOf { it.second }
                val vp = vpState.value
                // Five bpm of padding each side, so 60..150 plots as 55..155 and the extremes stay
                // off the edges.
                val ylo = minBpm - 5f
                val yhi = maxBpm + 5f
                val (lo, hi) = ChartZoom.yRange(ylo, yhi, vp)
                val path = Path()
                trace.forEachIndexed { i, (t, bpm) ->
                    val x = vp.sx((t - t0) / span) * size.width
                    // Screen y grows downward, so the fraction is inverted to put higher bpm
                    // nearer the top.
                    val y = size.height * (1f - ((bpm - lo) / (hi - lo)))
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, lineColor, style = Stroke(width = 3f))
                val bpmLabelY = size.height * (1f - ((maxBpm - lo) / (hi - lo)))
                // 40% opacity
                drawLine(lineColor.copy(alpha = 0.4f), Offset(0f, bpmLabelY), Offset(size.width, bpmLabelY), strokeWidth = 1.5f)
                // Cursor + value bubble at the selected time
                val s = HrTrace.atX(trace, at)
                if (s != null) {
                    val sx = vp.sx(s.first) * size.width
                    val sy = size.height * (1f - ((s.second - lo) / (hi - lo)))
                    drawLine(Color(0xFF1E88E5), Offset(sx, 0f), Offset(sx, size.height), strokeWidth = 3f)
                    // The larger white circle under the colored one draws a 2px outline.
                    drawCircle(Color.White, 7f, Offset(sx, sy))
                    drawCircle(lineColor, 5f, Offset(sx, sy))
                    valueBubble(sx, listOf(Triple("${s.second} bpm", lineColor, sy)))
                }
            }
        }
    }
}
