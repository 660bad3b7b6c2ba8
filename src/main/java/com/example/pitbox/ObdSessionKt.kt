package com.example.pitbox

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/** 叠加模式下各圈的颜色，按圈序循环取用 */
private val LAP_COLORS = listOf(
    Color(0xFFD93A32), Color(0xFF2F7FD0), Color(0xFF2E9E5B), Color(0xFF8E44AD)
)

/** 图（两者共用）：over=true 多圈按开始对齐叠加（只画焦点频道），false 各段首尾相接（段间画分隔线 + 圈号）。 */
private fun DrawScope.drawMultiChart(
    over: Boolean, segs: List<Triple<Int, Long, Long>>, ls: List<Line>,
    laps: List<Triple<Int, Long, Long>>,
    mark: Color, names: Map<String, String>, total: Long, lapName: String,
    vpState: MutableState<ChartZoom.Vp>, focus: String,
    pickState: MutableState<Float?>, maxDur: Long,
) {
    val pad = 6f
    val w = size.width; val h = size.height
    val tp = Paint().also { it.textSize = 11.dp.toPx(); it.isAntiAlias = true; it.typeface = Typeface.DEFAULT_BOLD }
    val rows = mutableListOf<Triple<String, Color?, Float?>>()
    // ===== 对比叠加模式：多圈按开始对齐、焦点频道（无焦点时取第一条）叠在同一绘图区，纯粹对比 =====
    if (over) {
        // A focus key with no matching line falls back to the first line. With no lines at all,
        // nothing is drawn.
        val l0 = ls.lastOrNull { it.key == focus } ?: ls.firstOrNull() ?: return
        val (lo, hi) = rangeOf(vpState, l0, laps)
        laps.forEachIndexed { ci, (_, s, e) ->
            drawPath(path(pad, h, l0, s, e, sx(w, vpState, 0f), w / vpState.value.w, maxDur, lo, hi), LAP_COLORS[ci % LAP_COLORS.size], style = Stroke(if (ci == 0) 5f else 3f))
        }
        tp.color = mark.toArgbInt()
        drawContext.canvas.nativeCanvas.drawText("${names[l0.key] ?: l0.key}", 6.dp.toPx(), h - 6.dp.toPx(), tp)
        val fr = pickState.value
        if (fr != null) {
            val t = (maxDur * fr).toLong(); val cx = sx(w, vpState, fr)
            drawLine(mark, Offset(cx, 0f), Offset(cx, h), strokeWidth = 2f)
            // t is an offset from each lap's start. Laps shorter than t get no row.
            laps.forEachIndexed { ci, (num, s, e) ->
                if (s + t <= e) ObdRec.valueAt(l0.t, l0.v, s + t)?.let { rows += Triple("$lapName $num  ${fmt(l0.key, it)}", LAP_COLORS[ci % LAP_COLORS.size], yOf(pad, h, it, lo, hi)) }
            }
            valueBubble(sx(w, vpState, fr), rows)
        }
    } else {
        var acc = 0L
        segs.forEachIndexed { k, (num, s, e) ->
            val segLeft = sx(w, vpState, acc.toFloat() / total)
            // Segment width is its share of total, divided by the viewport width. For example, 30
            // of 120 at w=0.5 fills half the canvas.
            val base = (e - s).toFloat() / total; val segW = base / vpState.value.w * w
            ls.forEach { l ->
                val (lo, hi) = rangeOf(vpState, l, segs)
                val sw = when { focus.isEmpty() -> 3f; l.key == focus -> 6f; else -> 2f }
                val col = if (focus.isNotEmpty() && l.key != focus) l.color.copy(alpha = 0.35f) else l.color
                drawPath(path(pad, h, l, s, e, segLeft, segW, e - s, lo, hi), col, style = Stroke(sw))
            }
            if (k > 0) drawLine(mark, Offset(segLeft, 0f), Offset(segLeft, h), strokeWidth = 2f)
            tp.color = android.graphics.Color.argb(200, 0, 0, 0)
            tp.color = mark.copy(alpha = 0.8f).toArgbInt()
            drawContext.canvas.nativeCanvas.drawText("$lapName $num", segLeft + 6.dp.toPx(), h - 6.dp.toPx(), tp)
            // The next segment starts where this one ends.
            acc += e - s
        }
        val fr = pickState.value
        if (fr != null) {
            var t = (total * fr).toLong(); var seg = segs.last()
            // Walk the segments, subtracting each length, to find the one containing the picked
            // time. If t runs past every segment, the last one is kept. For example, lengths 40
            // and 60 with total 100 and fr 0.5 give t=50, which lands 10 into the second segment.
            for (s in segs) { val len = s.third - s.second; if (t <= len) { seg = s; break } ; t -= len }
            // Clamp so the sample time never passes the chosen segment's end.
            val t0 = seg.second + minOf(t, seg.third - seg.second)
            val cx = sx(w, vpState, fr)
            drawLine(mark, Offset(cx, 0f), Offset(cx, h), strokeWidth = 2f)
            rows += Triple("$lapName ${seg.first}", null, null)
            ls.filter { focus.isEmpty() || it.key == focus }.forEach { l ->
                ObdRec.valueAt(l.t, l.v, t0)?.let { v -> val (lo, hi) = rangeOf(vpState, l, segs); rows += Triple("${fmt(l.key, v)}  ${names[l.key] ?: l.key}", l.color, yOf(pad, h, v, lo, hi)) }
            }
            valueBubble(sx(w, vpState, fr), rows)
        }
    }
}

/** 给定值归一化到绘图区纵向像素（pad 顶、h-pad 底，1-norm 翻转）。
 *  与 [path] 共用同一套 pad/h 与 norm 量纲，选点泡泡画的圆点因而逐点对齐折线。 */
private fun yOf(pad: Float, h: Float, v: Float, lo: Float, hi: Float): Float =
    pad + (1f - (v - lo) / (hi - lo)) * (h - 2 * pad)

/** 视口中的归一化横坐标换算为像素 x */
private fun sx(w: Float, vpState: MutableState<ChartZoom.Vp>, f: Float): Float =
    vpState.value.sx(f) * w

/** 该线在各段内 min/max 的并集作为值域（过窄时上下各扩 1），再叠加当前纵向缩放。
 *  画线、选点提示气泡和选点坐标都调它，量纲才一致。 */
private fun rangeOf(vpState: MutableState<ChartZoom.Vp>, l: Line, laps: List<Triple<Int, Long, Long>>): Pair<Float, Float> {
    var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
    laps.forEach { (_, s, e) -> run { ObdView.range(l.t, l.v, s, e) }?.let { lo = min(lo, it.first); hi = max(hi, it.second) } }
    // No segment returned a range, so fall back to 0..1.
    if (lo > hi) return 0f to 1f
    // A flat line would make hi-lo zero and divide by zero in yOf, so widen it by 1 on each side.
    var rlo = lo; var rhi = hi; if (rhi - rlo < 1e-3f) { rlo -= 1f; rhi += 1f }
    return ChartZoom.yRange(rlo, rhi, vpState.value)
}
