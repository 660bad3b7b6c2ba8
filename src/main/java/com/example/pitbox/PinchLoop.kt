package com.example.pitbox

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// pinchLoop : geste à deux doigts - transmet la position du centre (fraction de largeur), le facteur de zoom et le décalage horizontal (fraction de largeur).
internal suspend fun AwaitPointerEventScope.pinchLoop(onPinch: (focusX: Float, factor: Float, panFrac: Float) -> Unit) {
    // The loop ends once every pointer is lifted. Single-finger moves are neither reported nor
    // consumed.
    awaitFirstDown(requireUnconsumed = false); while (true) { val ev = awaitPointerEvent(); if (ev.changes.none { it.pressed }) break
        if (ev.changes.count { it.pressed } >= 2) { val z = ev.calculateZoom(); val pan = ev.calculatePan(); val cx = ev.calculateCentroid(useCurrent = true)
            val w = size.width.toFloat().coerceAtLeast(1f)
            // Width is clamped to 1 to avoid division by zero. Events with no zoom and no
            // horizontal pan are skipped.
            if (z != 1f || pan.x != 0f) onPinch(cx.x / w, z, pan.x / w)
            ev.changes.forEach { it.consume() } } }
}
