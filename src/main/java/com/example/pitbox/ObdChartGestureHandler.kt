package com.example.pitbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Gesti del grafico temporale:
 *  - 1 dito orizzontale sul grafico pieno: sceglie l'istante sotto il dito (onPick);
 *  - 2 dita, o pan orizzontale sul grafico zoomato: sposta/zooma la finestra del tempo via [onView];
 *  - componente verticale della pinch a 2 dita: zoom dell'asse Y.
 */
internal class ObdChartGestureHandler(
    private val cur: State<Pair<Long, Long>>,
    private val yvS: State<ChartZoom.Vp>,
    private val isZoomed: State<Boolean>,
    private val onPick: (Long) -> Unit,
    private val onView: (Long, Long) -> Unit,
    private val yvState: MutableState<ChartZoom.Vp>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Accepts a down even if another handler already consumed it.
            awaitFirstDown(requireUnconsumed = false)
            while (true) {
                val ev = awaitPointerEvent()
                // tutte le dita sollevate: fine del gesto
                if (ev.changes.none { it.pressed }) break
                val pressed = ev.changes.count { it.pressed }
                val twoFingers = pressed >= 2
                var zoom = ev.calculateZoom()
                val pan = ev.calculatePan()
                val (f, t) = cur.value
                if (twoFingers) {
                    // Pinch a 2 dita: zoom separato per asse dalla distanza fra le dita premute
                    val dn = ev.changes.filter { it.pressed }
                    val (zx, sy) = ChartZoom.axisZoom(
                        dn[0].previousPosition - dn[1].previousPosition,
                        dn[0].position - dn[1].position,
                    )
                    // The time window uses only the horizontal factor, not the uniform
                    // calculateZoom value.
                    zoom = zx
                    // Asse VERTICALE: zoom delle valute (Y) ancorato al centroide delle dita
                    if (sy != 1f) {
                        val h = size.height.toFloat().coerceAtLeast(1f)
                        val cyR = ev.calculateCentroid(useCurrent = true).y / h
                        // Factor 1 on x keeps the horizontal extent, and x0 = 0, x1 = 1 pin the Y
                        // viewport to full width. The anchor is the centroid's height fraction.
                        yvState.value = ChartZoom.zoom(yvS.value, 0.5f, cyR, 1f, sy).copy(x0 = 0f, x1 = 1f)
                    }
                }
                // One finger on the full chart picks only when motion is more horizontal than
                // vertical; a zoomed chart pans only above 1.5× vertical. Anything else stays
                // unconsumed.
                if (!twoFingers && !isZoomed.value && abs(pan.x) > abs(pan.y)) {
                    // Grafico PIENO: movimento orizzontale → l'istante segue il dito
                    val w = size.width.toFloat().coerceAtLeast(1f)
                    val p = ev.changes.first { it.pressed }.position
                    // Clamping x pins drags past either edge to f or t.
                    onPick(f + (p.x.coerceIn(0f, w) / w * (t - f)).toLong())
                    ev.changes.forEach { it.consume() }
                } else if (twoFingers || (isZoomed.value && abs(pan.x) > abs(pan.y) * 1.5f)) {
                    // Pinch o grafico ZOOMATO: pan/zoom della finestra via [onView]
                    val w = size.width.toFloat().coerceAtLeast(1f)
                    val cx = ev.calculateCentroid(useCurrent = true).x
                    val fcx = (cx.coerceIn(0f, w) / w)
                    // Pan becomes a width fraction, e.g. 100 px of 1000 is 0.1. One finger passes
                    // zoom 1, so the window only shifts.
                    val nt = ObdZoom.apply(f, t, if (twoFingers) zoom else 1f, pan.x / w, fcx)
                    // Events are consumed only when the window actually changed.
                    if (nt != (f to t)) {
                        onView(nt.first, nt.second)
                        ev.changes.forEach { it.consume() }
                    }
                }
            }
        }
    }
}
