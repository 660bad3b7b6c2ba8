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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import kotlin.math.max

val LocalChartOpen = compositionLocalOf<(() -> Unit)?> { null }
val LocalChartInFull = compositionLocalOf { false }
/**
 * Keying on free as well as key restarts the gesture loop when the free flag changes, so it never
 * keeps the old value.
 */
fun Modifier.chartZoom(key: Any?, free: Boolean, vp: () -> ChartZoom.Vp,
    onVp: (ChartZoom.Vp) -> Unit) =
    pointerInput(key, free) { awaitEachGesture { chartZoomGesture(vp, onVp, free) } }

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
