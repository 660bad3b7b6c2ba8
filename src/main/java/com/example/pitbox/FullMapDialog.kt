package com.example.pitbox

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Speed (or g) colour for a share 0..1 of the range: blue when slow, through green, to red when fast. */
internal fun speedColor(f: Float): Color = Color.hsv((1f - f.coerceIn(0f, 1f)) * 240f, 0.85f, 0.95f)

/**
 * Full-screen map of one lap: the trace coloured by speed with the lateral-g ribbon (MapG), [others] laps in grey,
 * numbered [labels] at telemetry indices and a [cursor]. A tap gives the nearest telemetry index of the lap to
 * [onMapTap]; [content] goes under the map.
 */
@Composable
fun FullMapDialog(
    t: Telemetry,
    lap: Int,
    cursor: Int?,
    others: List<Int>,
    labels: List<Pair<Int, String>>,
    title: String,
    hint: String,
    onMapTap: ((Int) -> Unit)?,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The lap's samples; a telemetry without lap numbers shows whole.
    val idx = remember(t, lap) { (0 until t.size).filter { t.lap[it] == lap }.ifEmpty { (0 until t.size).toList() } }
    val otherIdx = remember(t, others) {
        others.filter { it != lap }.map { n -> (0 until t.size).filter { t.lap[it] == n } to Color.Gray.copy(alpha = 0.5f) }
    }
    val mode = MapG.mode.value
    val dp = LocalDensity.current.density
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onClose) { Text(stringResource(R.string.l316_close)) }
                }
                if (hint.isNotBlank()) HintText(hint)
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    if (idx.size < 2) return@BoxWithConstraints
                    val wPx = constraints.maxWidth.toFloat()
                    val hPx = constraints.maxHeight.toFloat()
                    val wx = remember(idx) { DoubleArray(idx.size) { Merc.x(t.lon[idx[it]]) } }
                    val wy = remember(idx) { DoubleArray(idx.size) { Merc.y(t.lat[idx[it]]) } }
                    // Fit the lap in the box with a margin, centred.
                    val pad = 24f * dp
                    val minX = wx.min(); val maxX = wx.max(); val minY = wy.min(); val maxY = wy.max()
                    val scale = minOf((wPx - 2 * pad) / (maxX - minX).coerceAtLeast(1e-9),
                        (hPx - 2 * pad) / (maxY - minY).coerceAtLeast(1e-9))
                    val tx = (pad + (wPx - 2 * pad - (maxX - minX) * scale) / 2 - (minX - wx[0]) * scale).toFloat()
                    val ty = (pad + (hPx - 2 * pad - (maxY - minY) * scale) / 2 - (minY - wy[0]) * scale).toFloat()
                    val cache = remember(idx, otherIdx, scale, mode) {
                        val v = idx.map { t.kmh[it] }
                        TrackCache.build(t, idx, wx, wy, otherIdx, null, scale, v.min(), v.max(),
                            band = mode != MapG.OFF, bandColors = mode == MapG.COLORS, dp = dp)
                    }
                    fun at(i: Int) = Offset(((Merc.x(t.lon[i]) - cache.ax) * scale).toFloat() + tx,
                        ((Merc.y(t.lat[i]) - cache.ay) * scale).toFloat() + ty)
                    val onSurface = MaterialTheme.colorScheme.onSurface
                    Canvas(Modifier.fillMaxSize().pointerInput(idx, scale, onMapTap) {
                        if (onMapTap != null) detectTapGestures { p ->
                            onMapTap(idx.minBy { (at(it) - p).getDistanceSquared() })
                        }
                    }) {
                        translate(tx, ty) {
                            cache.others.forEach { (p, c) -> drawPath(p, c, style = Stroke(2f * dp)) }
                            cache.band?.let { drawPath(it, MapG.COLOR.copy(alpha = 0.3f)) }
                            cache.bandEdge?.let { drawPath(it, MapG.COLOR, style = Stroke(1.5f * dp)) }
                            cache.bandQuads.forEach { (p, c) -> drawPath(p, c) }
                            cache.bandLines.forEach { (a, b, c) -> drawLine(c, a, b, 1.5f * dp) }
                            drawPath(cache.edge, Color.Black.copy(alpha = 0.6f), style = Stroke(6f * dp))
                            cache.segs.forEach { (a, b, c) -> drawLine(c, a, b, 4f * dp, StrokeCap.Round) }
                            drawCircle(Color.White, 5f * dp, cache.start)
                        }
                        val paint = Paint().apply {
                            color = onSurface.toArgb(); textSize = 13f * dp; isAntiAlias = true; isFakeBoldText = true
                        }
                        labels.forEach { (i, s) ->
                            if (i !in 0 until t.size) return@forEach
                            val p = at(i)
                            drawCircle(Color(0xFFFFC107), 4f * dp, p)
                            drawContext.canvas.nativeCanvas.drawText(s, p.x + 6f * dp, p.y - 6f * dp, paint)
                        }
                        cursor?.takeIf { it in 0 until t.size }?.let {
                            drawCircle(Color.White, 8f * dp, at(it))
                            drawCircle(Color(0xFFE53935), 6f * dp, at(it))
                        }
                    }
                }
                content()
            }
        }
    }
}
