package com.example.pitbox

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * Gestion tactile d'un graphique zoomable (doigt unique + pincement), a appeler
 * dans un bloc `awaitEachGesture`.
 *
 * Pincement (2 doigts) : zoom axe par axe autour du centre des doigts, puis
 * panoramique suivant le deplacement de ce centre ; tous les evenements sont
 * consommes.
 *
 * Un doigt : rien ne se passe tant que le seuil tactile n'est pas franchi.
 * Ensuite, avec [free], la vue suit le doigt sur les deux axes ; sinon, seul
 * un geste surtout horizontal deplace la vue, et seulement si elle est zoomee.
 * Les evenements non utilises ne sont pas consommes.
 */
suspend fun AwaitPointerEventScope.chartZoomGestures(
    vp: () -> ChartZoom.Vp,
    onVp: (ChartZoom.Vp) -> Unit,
    free: Boolean
) {
    // Starts even if a child already consumed the down event, so the chart still reacts over
    // clickable content.
    awaitFirstDown(requireUnconsumed = false)
    var moved = Offset.Zero
    var dragging = false
    while (true) {
        val ev = awaitPointerEvent()
        val down = ev.changes.filter { it.pressed }
        // Lifting every finger ends the gesture, and awaitEachGesture then waits for a new one.
        if (down.isEmpty()) return
        // Positions become fractions of the chart size, so 30 px on a 300 px width gives 0.1. The
        // floor of 1 avoids dividing by zero before layout.
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        // Only the first two pressed pointers count, and extra fingers are ignored.
        if (down.size >= 2) {
            val a = down[0]
            val b = down[1]
            val before = a.previousPosition - b.previousPosition
            val after = a.position - b.position
            val (zx, zy) = ChartZoom.axisZoom(before, after)
            val c = (a.position + b.position) / 2f
            val cPrev = (a.previousPosition + b.previousPosition) / 2f
            var v = ChartZoom.zoom(vp(), c.x / w, c.y / h, zx, zy)
            // le centre se deplace avec les doigts (panoramique gratuit)
            v = ChartZoom.pan(v, (c.x - cPrev.x) / w, (c.y - cPrev.y) / h)
            onVp(v)
            ev.changes.forEach { it.consume() }
        } else {
            val ch = down[0]
            val d = ch.positionChange()
            if (!dragging) {
                moved += d
                // Movement inside the slop is never applied to the view. Once past it, dragging
                // stays on until the gesture ends.
                if (moved.getDistance() <= viewConfiguration.touchSlop) continue
                dragging = true
            }
            if (free) {
                // mode libre : la vue suit le doigt sur les deux axes
                if (d != Offset.Zero) {
                    onVp(ChartZoom.pan(vp(), d.x / w, d.y / h))
                    ch.consume()
                }
            } else if (vp().zoomed) {
                // panoramique horizontal seulement pour un geste surtout horizontal
                if (abs(d.x) > abs(d.y) * 1.5f) {
                    onVp(ChartZoom.pan(vp(), d.x / w, 0f))
                    ch.consume()
                }
            }
            // non zoome : le geste n'est pas consomme
        }
    }
}
