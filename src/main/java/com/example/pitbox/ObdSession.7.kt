package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import kotlin.math.min

// Chart canvas: the lap band, each line's scaled path, the cursor markers and the value bubble.
private fun DrawScope.drawObdFrame(
    to: Long,
    from: Long,
    lap: LongRange?,
    band: Color,
    ls: List<Line>,
    at: Long?,
    mark: Color,
    pick: Long?,
    focus: String?,
    yv: MutableState<ChartZoom.Vp>,
    names: Map<String, String>,
) {
    // At least 1, so a zero-width window does not divide by zero.
    val span = (to - from).coerceAtLeast(1L).toFloat()
    fun x(t: Long): Float = (t - from) / span * size.width

    // Lap band, clipped to the visible window and at least 2px wide
    if (lap != null && lap.last > from && lap.first < to) {
        val x0 = x(lap.first.coerceAtLeast(from))
        val x1 = x(lap.last.coerceAtMost(to))
        drawRect(band, Offset(x0, 0f), Size((x1 - x0).coerceAtLeast(2f), size.height))
    }

    val pad = 6f
    // Per-line y range, reused for the bubble positions
    val scale = HashMap<String, Pair<Float, Float>>()
    for (line in ls) {
        // One extra sample on each side, clamped to the array, so the path runs on past both
        // window edges.
        val lo = (ObdZoom.firstAtOrAfter(line.t, from) - 1).coerceAtLeast(0)
        val hi = (ObdZoom.firstAtOrAfter(line.t, to) + 1).coerceAtMost(line.t.size)
        // A path needs two points. Lines skipped here get no scale entry, so their bubble row has
        // a null y.
        if (hi - lo < 2) continue
        var mn = Float.MAX_VALUE
        var mx = -Float.MAX_VALUE
        for (i in lo until hi) {
            mn = min(mn, line.v[i])
            mx = max(mx, line.v[i])
        }
        // Flat signal: open up the range so it is drawn mid-height
        if (mx - mn < 0.001f) {
            mn -= 1f
            mx += 1f
        }
        val (y0, y1) = ChartZoom.yRange(mn, mx, yv.value)
        scale[line.key] = y0 to y1
        val path = Path()
        // Skip samples so that there are at most about two per pixel
        val step = ((hi - lo) / (size.width * 2f).coerceAtLeast(1f)).toInt().coerceAtLeast(1)
        var i = lo
        var first = true
        while (i < hi) {
            val px = x(line.t[i])
            // Inverted because screen y grows downward. The pad keeps a 6px margin top and bottom.
            val fy = 1f - (line.v[i] - y0) / (y1 - y0)
            val py = pad + fy * (size.height - 2f * pad)
            if (first) {
                path.moveTo(px, py)
                first = false
            } else {
                path.lineTo(px, py)
            }
            i += step
        }
        when {
            focus == null -> drawPath(path, line.color, style = Stroke(3f))
            line.key == focus -> drawPath(path, line.color, style = Stroke(6f))
            else -> drawPath(path, line.color.copy(alpha = 0.35f), style = Stroke(2f))
        }
    }

    if (at != null && at in from..to) {
        drawLine(mark, Offset(x(at), 0f), Offset(x(at), size.height), 3f)
    }

    // The picked time wins over the playback time
    val cx = pick?.takeIf { it in from..to } ?: at?.takeIf { it in from..to }
    if (cx != null) {
        // The playback marker is already drawn above, so only a pick gets its own thinner line.
        if (pick != null) {
            drawLine(mark, Offset(x(cx), 0f), Offset(x(cx), size.height), 2f)
        }
        val bx = x(cx)
        val rows = ls.filter { focus == null || it.key == focus }.mapNotNull { line ->
            ObdRec.valueAt(line.t, line.v, cx)?.let { v ->
                val y = scale[line.key]?.let { (lo, hi) ->
                    pad + (1f - (v - lo) / (hi - lo)) * (size.height - 2f * pad)
                }
                Triple(fmt(line.key, v) + "  " + (names[line.key] ?: line.key), line.color, y)
            }
        }
        valueBubble(bx, rows)
    }
}
