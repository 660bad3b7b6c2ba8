package com.example.pitbox

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// Paints the Ctek plot: voltage bands, axes with ticks, the series lines,
// the cursor and the readout boxes next to it.
private fun drawCanvasPlot(
    from: Long,
    to: Long,
    series: List<CtekPlot.Series>,
    hidden: Set<String>,
    recs: List<Ctek.Rec>,
    cursor: Long?,
    focus: String,
    ink: Color,
    axes: Boolean,
    draw: DrawScope
) {
    val a = from
    // Keeps the time span at least 1 ms, so a zero or inverted range still maps to a nonzero
    // width.
    val b = to.coerceAtLeast(a + 1)
    val shown = series.filter { it.key !in hidden }
    val axCount = shown.count { it.key != "v" }
    val axW = if (axes) draw.run { 46.dp.toPx() } else 0f
    // Reserves one 46 dp axis slot per shown series other than "v", with at least one slot. With
    // "v" and two others shown, that is 92 dp, and w is the width minus 138 dp.
    val leftX = if (axes) draw.run { 46.dp.toPx() } * axCount.coerceAtLeast(1) else 0f
    val padB = if (axes) draw.run { 34.dp.toPx() } else 0f
    val padT = if (axes) draw.run { 8.dp.toPx() } else 0f
    val w = draw.size.width - axW - leftX
    val h = draw.size.height - padT - padB
    if (w <= 0 || h <= 0) return
    val refSeries = series.firstOrNull { it.key == "v" && it.key !in hidden }
    if (refSeries != null) {
        // The bands are in volts, so they are drawn only on the visible "v" scale and clamped to
        // stay inside the plot.
        val yHi = plotY(padT, h, refSeries, 12.4f).coerceIn(padT, padT + h)
        val yLo = plotY(padT, h, refSeries, 12.2f).coerceIn(padT, padT + h)
        draw.drawRect(Color(0x182E9E5B), Offset(axW, padT), Size(w, yHi - padT))           // above 12.4
        draw.drawRect(Color(0x18E8A33D), Offset(axW, yHi), Size(w, yLo - yHi))             // 12.2-12.4
        draw.drawRect(Color(0x18D93A32), Offset(axW, yLo), Size(w, padT + h - yLo))        // below 12.2
    }
    val p = Paint().apply {
        isAntiAlias = true
        textSize = draw.run { 11.dp.toPx() }
    }
    if (axes) {
        val gridC = ink.copy(alpha = 0.12f)
        // Spans over three days (86,400,000 ms per day) label ticks as day.month instead of time.
        val tf = SimpleDateFormat(if (b - a > 3 * 86_400_000L) "dd.MM" else PhoneTime.dateHm(), Locale.getDefault())
        p.color = ink.copy(alpha = 0.8f).toArgb()
        p.textAlign = Paint.Align.CENTER
        CtekPlot.timeTicks(a, b).forEach { t ->
            val xx = plotX(axW, w, a, b, t)
            draw.drawLine(gridC, Offset(xx, padT), Offset(xx, padT + h))
            draw.drawContext.canvas.nativeCanvas.drawText(tf.format(Date(t)), xx, padT + h + draw.run { 14.dp.toPx() }, p)
        }
        draw.drawLine(ink.copy(alpha = 0.4f), Offset(axW, padT + h), Offset(axW + w, padT + h))
        var ai = 0
        shown.forEach { s ->
            val ax = if (s.key == "v") axW else axW + w + draw.run { 46.dp.toPx() } * ai
            val leftSide = s.key == "v"
            // Incremented after ax is computed, so the first right-hand axis gets offset zero.
            if (!leftSide) ai++
            p.color = CtekPlot.color(s.key).copy(alpha = (if (focus.isEmpty() || focus == s.key) 1f else 0.45f)).toArgb()
            p.textAlign = if (leftSide) Paint.Align.RIGHT else Paint.Align.LEFT
            draw.drawLine(CtekPlot.color(s.key).copy(alpha = 0.5f), Offset(ax, padT), Offset(ax, padT + h))
            CtekPlot.ticks(s.lo, s.hi).forEach { v ->
                val yy = plotY(padT, h, s, v)
                // Gridlines come from one series only: the focused one if it is shown, otherwise
                // the first shown.
                if (s.key == (shown.firstOrNull { focus == it.key } ?: shown.first()).key) draw.drawLine(gridC, Offset(axW, yy), Offset(axW + w, yy))
                draw.drawLine(CtekPlot.color(s.key), Offset(ax, yy), Offset(ax + draw.run { (if (leftSide) -4 else 4).dp.toPx() }, yy))
                val lab = if (s.key == "v") "%.1f".format(v) else CtekPlot.fmt(s.key, v)
                draw.drawContext.canvas.nativeCanvas.drawText(lab, ax + draw.run { (if (leftSide) -6 else 6).dp.toPx() }, yy + draw.run { 4.dp.toPx() }, p)
            }
            draw.drawContext.canvas.nativeCanvas.drawText(CtekPlot.unit(s.key), ax + draw.run { (if (leftSide) -6 else 6).dp.toPx() }, padT + h + draw.run { 28.dp.toPx() }, p)
        }
    }
    if (cursor != null && cursor in a..b) {
        val cx = plotX(axW, w, a, b, cursor)
        draw.drawLine(ink.copy(alpha = 0.6f), Offset(cx, padT), Offset(cx, padT + h), strokeWidth = 2f)
        // Picks the record nearest the cursor in time. Each series' ys must be indexed in step
        // with recs.
        val r = if (recs.isEmpty()) null else recs.indices.minByOrNull { abs(recs[it].at - cursor) }
        r?.let { i -> shown.forEach { s -> draw.drawCircle(CtekPlot.color(s.key), draw.run { 5.dp.toPx() }, Offset(cx, plotY(padT, h, s, s.ys[i]).coerceIn(padT, padT + h))) } }
    }
    // Series lines are clipped to the plot area; the focused series is drawn last
    val nright = axW + w; val nbottom = padT + h; val ntop = padT; val nleft = axW
    val clip = ClipOp.Intersect
    val dc: DrawContext = draw.drawContext
    // The size is saved and restored together with the canvas, so an exception while drawing paths
    // leaves no clip behind.
    val sv = dc.size
    dc.canvas.save()
    try {
        dc.transform.clipRect(nleft, ntop, nright, nbottom, clip)
        // false sorts before true, so the focused series is drawn last, on top. The others keep
        // their order.
        val byKey = shown.sortedBy { it.key == focus }
        byKey.forEach { s ->
            val path = Path()
            recs.forEachIndexed { i, r ->
                val px = plotX(axW, w, a, b, r.at)
                val py = plotY(padT, h, s, s.ys[i])
                // With no records the path stays empty.
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            val c = CtekPlot.color(s.key)
            if (focus.isEmpty()) draw.drawPath(path, c, style = Stroke(3f))
            else if (focus == s.key) draw.drawPath(path, c, style = Stroke(6f))
            else draw.drawPath(path, c.copy(alpha = 0.3f), style = Stroke(2f))
        }
    } finally { dc.canvas.restore(); dc.size = sv }
    // Readout boxes beside the cursor, spread vertically so they don't overlap
    if (axes && cursor != null && cursor in a..b) {
        val r = if (recs.isEmpty()) null else recs.indices.minByOrNull { abs(recs[it].at - cursor) }
        r?.let { i ->
            val cx = plotX(axW, w, a, b, cursor)
            val tp = Paint().apply { isAntiAlias = true; textSize = draw.run { 13.dp.toPx() }; typeface = Typeface.DEFAULT_BOLD }
            val rec = recs[i]
            data class Row(val key: String, val y: Float, val text: String)
            val rows = shown.map { s ->
                Row(
                    s.key,
                    plotY(padT, h, s, s.ys[i]).coerceIn(padT, padT + h),
                    CtekPlot.readout(rec, hidden).firstOrNull { it.first == s.key }?.second ?: ""
                )
            }
            val rowH = draw.run { 20.dp.toPx() }
            val desired = rows.map { it.y }
            // Box centres are kept at least half a row inside the plot.
            val ys = CtekPlot.spread(desired, rowH, padT + rowH / 2, padT + h - rowH / 2)
            rows.forEachIndexed { ri, row ->
                val txt = row.text
                val padX = draw.run { 3.5f.dp.toPx() }
                val swW = draw.run { 5.dp.toPx() }
                // The width covers the swatch (drawn at swW + padX) and the text (starting at swW
                // + 3 padX), plus trailing padding.
                val tw = tp.measureText(txt) + padX * 3 + swW * 2
                // The box goes right of the cursor if it fits before the plot's right edge,
                // otherwise to the left.
                val right = cx + draw.run { 10.dp.toPx() } + tw <= axW + w
                val bx = if (right) cx + draw.run { 10.dp.toPx() } else cx - draw.run { 10.dp.toPx() } - tw
                val by = ys[ri] - rowH / 2
                draw.drawRoundRect(Color(0xF0FFFFFF), Offset(bx, by), Size(tw, rowH), CornerRadius(draw.run { 6.dp.toPx() }))
                draw.drawRoundRect(CtekPlot.color(row.key), Offset(bx, by), Size(tw, rowH), CornerRadius(draw.run { 6.dp.toPx() }), style = Stroke(1.5f))
                tp.color = CtekPlot.color(row.key).toArgb()
                draw.drawCircle(CtekPlot.color(row.key), padX, Offset(bx + swW + padX, by + rowH / 2))
                draw.drawContext.canvas.nativeCanvas.drawText(txt, bx + swW + padX * 3, by + rowH / 2 + tp.textSize / 2.8f, tp)
            }
        }
    }
}
