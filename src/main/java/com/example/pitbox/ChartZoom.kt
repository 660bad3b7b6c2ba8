package com.example.pitbox

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import kotlin.math.max

// Čistá logika zoom/pan grafů (výpočet mimo Compose). Všechny výsledné
// rozsahy jsou omezené do 0..1.
object ChartZoom {
    const val MIN_W = 0.02f   // nejužší x-okno
    const val MIN_H = 0.05f   // nejužší y-okno

    // Viewport v normalizovaných koordinátech 0..1. Výchozí okno = celý
    // rozsah v obou osách.
    data class Vp(val x0: Float = 0f, val x1: Float = 1f,
                  val y0: Float = 0f, val y1: Float = 1f) {
        val w: Float get() = x1 - x0
        val h: Float get() = y1 - y0
        val zoomed: Boolean get() = x0 > 0f || x1 < 1f || y0 > 0f || y1 < 1f
        // normalizovaná x (0..1) → x v okně
        fun sx(fx: Float): Float = (fx - x0) / w
        // normalizovaná y (0 = spodní okraj, 1 = vrchní) → y v okně od horního okraje
        fun sy(fy: Float): Float = 1f - (fy - y0) / h
    }

    // Skutečný y-rozsah pro okno v mezích lo..hi.
    fun yRange(lo: Float, hi: Float, v: Vp): Pair<Float, Float> =
        (lo + v.y0 * (hi - lo)) to (lo + v.y1 * (hi - lo))

    // Rozprostře hodnoty y v mezích minY..maxY tak, aby sousední byly
    // od sebe aspoň o gap.
    fun spread(ys: List<Float>, gap: Float, minY: Float, maxY: Float): List<Float> {
        if (ys.isEmpty()) return ys
        // maxY is raised to minY first because coerceIn throws when its range is empty.
        val r = ys.map { it.coerceIn(minY, maxY.coerceAtLeast(minY)) }.toMutableList()
        // Each value ends at least gap above the one before it, so the result never decreases.
        // Example: 1 and 1.2 with gap 0.5 give 1 and 1.5.
        for (i in 1 until r.size) if (r[i] < r[i - 1] + gap) r[i] = r[i - 1] + gap
        if (r.last() > maxY) {   // přeteklo nad maxY → posunout shora zpět dolů
            r[r.size - 1] = maxY
            for (i in r.size - 2 downTo 0) if (r[i] > r[i + 1] - gap) r[i] = r[i + 1] - gap
        }
        return r
    }

    // Okno délky len (omezené na 0..1) se začátkem a posunutým tak, aby
    // leželo celé v intervalu 0..1.
    private fun fit(a: Float, len: Float): Pair<Float, Float> {
        val l = len.coerceIn(0f, 1f)
        // Start is clamped to 0..1-l so the whole window stays inside 0..1. With l = 1, start is
        // always 0.
        val start = a.coerceIn(0f, 1f - l)
        return start to start + l
    }

    // Zoom kolem ohniska (fx,fy = pozice ohniska 0..1 ve viewportu,
    // fy od horního okraje). zx, zy = zoom v x a y (1 = beze změny),
    // omezený na 0.2..5; šířka a výška okna jsou omezené MIN_W / MIN_H.
    fun zoom(v: Vp, fx: Float, fy: Float, zx: Float, zy: Float): Vp {
        val nw = (v.w / zx.coerceIn(0.2f, 5f)).coerceIn(MIN_W, 1f)
        val nh = (v.h / zy.coerceIn(0.2f, 5f)).coerceIn(MIN_H, 1f)
        val cx = v.x0 + fx.coerceIn(0f, 1f) * v.w              // ohnisková x v normalizovaném x
        val cy = v.y0 + (1f - fy.coerceIn(0f, 1f)) * v.h       // fy shora, y0 zdola
        // The new start keeps the focus at the same fraction fx of the window. Example: full
        // window, fx = 0.5 and zx = 2 give nw = 0.5, cx = 0.5 and window 0.25..0.75.
        val (x0, x1) = fit(cx - fx.coerceIn(0f, 1f) * nw, nw)
        val (y0, y1) = fit(cy - (1f - fy.coerceIn(0f, 1f)) * nh, nh)
        return Vp(x0, x1, y0, y1)
    }

    // Posun viewportu o zlomek jeho šířky/výšky (dx, dy).
    fun pan(v: Vp, dx: Float, dy: Float): Vp {
        val (x0, x1) = fit(v.x0 - dx * v.w, v.w)
        // x is subtracted but y is added because screen y grows downward while y0 grows upward.
        // Both therefore move the window opposite to the drag.
        val (y0, y1) = fit(v.y0 + dy * v.h, v.h)
        return Vp(x0, x1, y0, y1)
    }

    // Kolik zoomovat podél x a kolik podél y z rozpětí gesta před a po.
    // Složka, která před nebo po není větší než minPx, zůstává 1f.
    fun axisZoom(before: Offset, after: Offset, minPx: Float = 40f): Pair<Float, Float> {
        val bx = before.x
        val by = before.y
        val ax = after.x
        val ay = after.y
        // A span at or below minPx leaves that axis at 1f, which also keeps the divisor away from
        // zero. Example: 100 px to 150 px gives 1.5.
        val zx = if (kotlin.math.abs(bx) > minPx && kotlin.math.abs(ax) > minPx)
            kotlin.math.abs(ax) / kotlin.math.abs(bx) else 1f
        val zy = if (kotlin.math.abs(by) > minPx && kotlin.math.abs(ay) > minPx)
            kotlin.math.abs(ay) / kotlin.math.abs(by) else 1f
        return zx to zy
    }

    // Při aktivním zoomu se okno vystředí na f, je-li mimo něj.
    // f=null nebo nezoom = beze změny.
    fun follow(v: Vp, f: Float?): Vp {
        if (f == null || !v.zoomed) return v
        if (f >= v.x0 && f <= v.x1) return v
        val (nx0, nx1) = fit(f - v.w / 2f, v.w)
        return v.copy(x0 = nx0, x1 = nx1)
    }

    // Pořadí řádků: nejdřív ty se second=false ve vstupním pořadí, pak
    // ty se second=true seřazené podle third (null na konec).
    fun bubbleOrder(rows: List<Triple<String, Boolean, Float?>>): List<Int> =
        rows.indices.filter { !rows[it].second } +
            rows.indices.filter { rows[it].second }
                .sortedWith(compareBy({ rows[it].third == null }, { rows[it].third ?: 0f }))
}

val LocalChartOpen = compositionLocalOf<(() -> Unit)?> { null }
val LocalChartInFull = compositionLocalOf { false }
/**
 * Keying on free as well as key restarts the gesture loop when the free flag changes, so it never
 * keeps the old value.
 */
fun Modifier.chartZoom(key: Any?, free: Boolean, vp: () -> ChartZoom.Vp,
    onVp: (ChartZoom.Vp) -> Unit) =
    pointerInput(key, free) { awaitEachGesture { chartZoomGestures(vp, onVp, free) } }

@Composable
fun ChartArea(onClear: () -> Unit, modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit) {
    // Keeping the latest onClear in state lets the Unit-keyed pointerInput below keep its tap
    // detector running while still calling the current callback.
    val clear = rememberUpdatedState(onClear)
    val tap = remember(clear) {
        PointerInputEventHandler { detectTapGestures(onTap = { clear.value() }) }
    }
    Column(modifier.pointerInput(Unit, tap),
        verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

fun Modifier.simpleChart(key: Any?, vp: () -> ChartZoom.Vp,
    onVp: (ChartZoom.Vp) -> Unit, onPick: (Float) -> Unit) =
    pointerInput(key) {
        // Double tap resets to a default Vp. A tap maps its x fraction into the viewport: width
        // 400, tap at 100, x0 10, w 20 gives 15. Width is floored at 1 so a zero-size layout
        // cannot divide by zero.
        detectTapGestures(
            onDoubleTap = { onVp(ChartZoom.Vp()) },
            onTap = { p ->
                val v = vp()
                onPick(v.x0 + (p.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * v.w); })
    }.chartZoom(key, false, vp, onVp)

fun DrawScope.valueBubble(x: Float, rows: List<Triple<String, Color?, Float?>>) {
    if (rows.isEmpty()) return
    val paint = Paint().apply {
        textSize = 12.dp.toPx(); isAntiAlias = true; color = 0xFFFFFFFF.toInt() }
    val boldPaint = Paint(paint).apply { typeface = Typeface.DEFAULT_BOLD }
    val pad = 6.dp.toPx()
    val lineH = paint.textSize * 1.4f
    val dot = 4.dp.toPx()
    val dotW = 3 * dot
    val gap = 10.dp.toPx()
    val fill = Color(0xE0202020)

    var topH = 0f   // height of the label block actually laid out above the data
    // --- Headers (color == null) and value-only rows (no matching line) -------------
    // stacked rows in one card, header rows drawn bold
    val top = rows.filter { it.second == null || it.third == null }
    val topOrder = ChartZoom.bubbleOrder(top.map { Triple(it.first, it.second != null, it.third) })
    val topRows = topOrder.map { top[it] }
    if (topRows.isNotEmpty()) {
        val wTop = topRows.maxOf { (t, c, _) ->
            (if (c == null) boldPaint else paint).measureText(t) + if (c == null) 0f else dotW }
        val w = wTop + 2 * pad
        val h = lineH * topRows.size + 2 * pad
        // The card sits right of the cursor when it fits, otherwise left of it, clamped at 0.
        val left = if (x + gap + w < size.width) x + gap else max(0f, x - gap - w)
        val top0 = 4.dp.toPx()
        drawRoundRect(fill, Offset(left, top0), Size(w, h), CornerRadius(8.dp.toPx()))
        topRows.forEachIndexed { i, (t, c, _) ->
            val cy = top0 + pad + i * lineH + lineH / 2
            if (c != null) drawCircle(c, dot, Offset(left + pad + dot, cy))
            // Shifting the baseline by 0.36 of the text size roughly centres the glyphs on cy.
            drawContext.canvas.nativeCanvas.drawText(t, left + pad + if (c == null) 0f else dotW, cy + paint.textSize * 0.36f, if (c == null) boldPaint else paint)
        }
        topH = top0 + h + 2.dp.toPx()   // cross-dot labels must clear THIS, not just the header's line
    }

    // --- Cross-dot values: label + companion dot, on the data-hugging side ----------
    // One row each, anchored to its own series: dot at the point, halo ring, a short
    // tick when the card nudges the label off the data, and a pill carrying the label.
    val cross = rows.filter { it.second != null && it.third != null }.sortedBy { it.third }
    if (cross.isEmpty()) return
    val rowH = lineH + 2.dp.toPx()
    // ys lines up with cross by index, so cross must stay sorted by data y. The bounds keep every
    // pill below the top card and inside the canvas.
    val ys = ChartZoom.spread(cross.map { it.third!! }, rowH, topH + rowH / 2,
        size.height - rowH / 2)
    val cardW = cross.maxOf { (t, _, _) -> paint.measureText(t) } + 2 * pad + dotW
    // One side is chosen from the widest row, so all pills sit on the same side of the cursor.
    val right = x + gap + cardW < size.width
    val ringPaint = Color.White
    cross.forEachIndexed { i, (t, c, py) ->
        val col = c!!; val dataY = py!!; val cy = ys[i]
        val rowW = paint.measureText(t) + 2 * pad + dotW
        // On the left side each pill's right edge ends one gap away from the cursor.
        val cardX = if (right) x + gap else x - gap - rowW
        // The larger white circle goes first so the colored dot drawn over it shows a halo.
        drawCircle(ringPaint, dot + 1.5f.dp.toPx(), Offset(x, dataY))
        drawCircle(col, dot, Offset(x, dataY))
        // connector only when the card actually moved off the data
        if (abs(cy - dataY) > 2f)
            drawLine(col.copy(alpha = .7f), Offset(x, dataY),
                Offset(if (right) cardX else cardX + rowW, cy), strokeWidth = 1.5f.dp.toPx())
        drawRoundRect(fill, Offset(cardX, cy - lineH / 2), Size(rowW, lineH), CornerRadius(6.dp.toPx()))
        drawCircle(col, dot, Offset(cardX + pad + dot, cy))
        drawContext.canvas.nativeCanvas.drawText(t, cardX + pad + dotW, cy + paint.textSize * 0.36f, paint)
    }
}

fun DrawScope.chartCursor(x: Float, title: String, value: String, dot: Color, ink: Color) {
    drawLine(ink, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2f)
    // Both rows have a null value, so the cursor shows only the top card and never cross-dot
    // pills.
    valueBubble(x, listOf(Triple(title, null, null), Triple(value, dot, null)))
}

@Composable fun chartHeight(h: Dp): Dp {
    if (!LocalChartInFull.current) return h
    val c = LocalConfiguration.current
    // Landscape uses 72% of screen height and portrait 60%, never below h. A portrait screen of
    // 800dp gives 480dp.
    val f = if (c.screenWidthDp > c.screenHeightDp) 0.72f else 0.60f
    return (c.screenHeightDp * f).dp.coerceAtLeast(h)
}

@Composable fun ChartFull(content: @Composable () -> Unit) {
    var full by remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalChartOpen provides { full = true }) { content() }
    if (full) Dialog(onDismissRequest = { full = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(start = 12.dp, top = 48.dp, end = 12.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Inside the dialog, a null opener hides ChartBox's expand button, and the
                    // in-full flag makes chartHeight grow.
                    CompositionLocalProvider(LocalChartOpen provides null, LocalChartInFull provides true) { content() }
                }
                IconButton({ full = false }, Modifier.align(Alignment.TopEnd)) { ChartFullIcon() } } } }
}

@Composable fun ChartBox(modifier: Modifier = Modifier.fillMaxWidth(),
    content: @Composable BoxScope.() -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LocalChartOpen.current?.let { open ->
            Box(Modifier.fillMaxWidth().height(26.dp)) {
                IconButton(open, Modifier.align(Alignment.CenterEnd).size(26.dp)) { ChartBoxIcon() } } }
        Box(Modifier.fillMaxWidth()) { content() } }
}

@Composable fun ChartFullIf(on: Boolean, content: @Composable () -> Unit) {
    if (on) ChartFull(content) else content()
}

@Composable private fun ChartBoxIcon() = Icon(Icons.Filled.OpenInFull, stringResource(R.string.chart_full), Modifier.size(18.dp))

@Composable private fun ChartFullIcon() = Icon(Icons.Filled.Close, stringResource(R.string.close))
