/*
 * Lets the user pick and edit a HUD item. Each press stores in sel the item Montage.hit reports at
 * that point. While any finger stays down, pan and pinch change that item through Montage.move,
 * with pan given as fractions of wPx and hPx.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer input handler that selects the HUD item under the press and drags/pinches it. */
internal class IntroEditorPointerHandler(
    private val wPx: Float,
    private val hPx: Float,
    private val items: MutableState<List<HudItem>>,
    private val sel: MutableState<String?>,
    private val canvas: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            sel.value = Montage.hit(items.value, down.position.x, down.position.y, wPx, hPx)
            // A press where hit returns null leaves the selection cleared and ends this gesture.
            val id = sel.value ?: return@awaitEachGesture
            while (true) {
                val ev = awaitPointerEvent()
                if (!ev.changes.any { it.pressed }) break
                val pan = ev.calculatePan()
                val zoom = ev.calculateZoom()
                if (pan != Offset.Zero || zoom != 1f) {
                    // A 30 px pan on a 300 px wide area passes 0.1 as the x shift; events are
                    // consumed only when they moved or zoomed.
                    items.value = HudEdit.update(items.value, id) { Montage.move(it, pan.x / wPx, pan.y / hPx, zoom, canvas) }
                    ev.changes.forEach { it.consume() }
                }
            }
        }
    }
}
