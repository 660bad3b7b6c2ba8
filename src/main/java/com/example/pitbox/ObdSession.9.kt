package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// Builds the path of one chart line over the visible window [a, b].
private fun path(
    pad: Float, h: Float, l: Line, a: Long, b: Long, x0: Float, xw: Float,
    span: Long, lo: Float, hi: Float
): Path {
    val p = Path()
    var first = true
    // start one sample before the window and end one after, so the line runs off the edges
    val i0 = (ObdZoom.firstAtOrAfter(l.t, a) - 1).coerceAtLeast(0)
    // The end index is exclusive in the loop below, so capping it at size keeps the last index
    // valid.
    val i1 = (ObdZoom.firstAtOrAfter(l.t, b) + 1).coerceAtMost(l.t.size)
    for (i in i0 until i1) {
        // x is clamped to [0, b - a], so the extra samples outside the window sit on the left or
        // right edge. For example, with a = 1000 and b = 2000, a sample at t = 900 lands at x0.
        val px = x0 + (l.t[i] - a).coerceIn(0, b - a).toFloat() / span * xw
        val py = yOf(pad, h, l.v[i], lo, hi)
        if (first) { p.moveTo(px, py); first = false } else p.lineTo(px, py)
    }
    return p
}


private fun Color.toArgbInt(): Int =
    android.graphics.Color.argb(
        (alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt()
    )

/**
 * Installs the OBD-only trace as the lap cursor's fallback while no other trace owns the
 * cursor, and mirrors the cursor position into atMs and the timeline. Draws nothing.
 */
@Composable
private fun ObdOnlyCursor(from: Long, to: Long) {
    if (LapCursor.strong.intValue > 0) return
    val (obdTrace, obdTl) = remember(from, to) { LapCursor.obdTrace(from, to) }
    val obdOwnsCursor = LapCursor.trace.value == null || LapCursor.trace.value == obdTrace
    if (!obdOwnsCursor) return   // a comparing/ghosting screen owns the cursor
    DisposableEffect(obdTrace) {
        LapCursor.show(obdTrace)                 // OBD-only fallback; a lap selected later replaces it
        onDispose { LapCursor.clear(obdTrace) }  // drop the fallback on leave
    }
    // Cursor seconds are turned into an absolute time in ms from the start of the window.
    val atNow = LapCursor.cursor.value
    SideEffect {
        // A cursor of 2.5 s with from = 10000 gives atMs = 12500. With no cursor, atMs is null.
        LapCursor.atMs.value = atNow?.let { (it * 1000f).toLong() + from }
        LapCursor.timeline.value = from to obdTl
    }
}
