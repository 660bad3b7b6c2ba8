package com.example.pitbox

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Trascinamento del bottone Play. Opera su 2 State:
 *  pos (posizione finale, impostata al rilascio) e dragDelegate (posizione
 *  durante il drag corrente, null fuori dal drag), + dimensioni schermo/bottone
 *  e margine in px. */
internal class PlayButtonDragHandler(
    private val pos: MutableState<Offset?>,
    private val w: Float,
    private val h: Float,
    private val sPx: Float,
    private val mPx: Float,
    private val dragDelegate: MutableState<Offset?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A drag starts from the saved position, or from the home corner, clamped to the current
        // bounds. Only a completed drag writes pos. A cancelled drag drops the movement.
        detectDragGestures(
            onDragStart = {
                val c = pos.value ?: PlayMode.home(w, h, sPx, mPx)
                dragDelegate.value = PlayMode.clamp(c.x, c.y, w, h, sPx, mPx)
            },
            onDragEnd = {
                dragDelegate.value?.let { pos.value = PlayMode.release(it.x, it.y, w, h, sPx, mPx) }
                dragDelegate.value = null
            },
            onDragCancel = { dragDelegate.value = null },
            onDrag = { change, d ->
                change.consume()
                dragDelegate.value?.let {
                    // Deltas add to the clamped value, not the raw finger path. For example, with
                    // m 16 and x at 16, dragging 30 left then 30 right ends at 46.
                    dragDelegate.value = PlayMode.clamp(
                        it.x + d.x, it.y + d.y, w, h, sPx, mPx)
                }
            })
    }
}
