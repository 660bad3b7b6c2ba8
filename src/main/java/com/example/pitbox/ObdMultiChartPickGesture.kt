package com.example.pitbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/** Single-finger horizontal drag (while not zoomed) sets the lap-position
 *  pick as a fraction of the chart width. Vertical drags and gestures with
 *  two or more pressed pointers are left alone. */
suspend fun PointerInputScope.pickGesture(
    vpS: State<ChartZoom.Vp>,
    pick: MutableState<Float?>,
) {
    awaitEachGesture {
        // Starts even if another handler already consumed the down, so the pick still tracks.
        awaitFirstDown(requireUnconsumed = false)
        while (true) {
            val ev = awaitPointerEvent()
            // The gesture ends once no pointer is pressed.
            val c = ev.changes.firstOrNull { it.pressed } ?: break
            if (!vpS.value.zoomed) {
                // Only a one-finger drag that is more horizontal than vertical.
                if (ev.changes.count { it.pressed } < 2) {
                    val pan = ev.calculatePan()
                    if (abs(pan.x) > abs(pan.y)) {
                        pick.value =
                            (c.position.x / size.width.toFloat().coerceAtLeast(1f))
                                .coerceIn(0f, 1f)
                        // Consumed only when a pick is set, so vertical drags stay unconsumed.
                        c.consume()
                    }
                }
            }
        }
    }
}
