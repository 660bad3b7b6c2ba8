/*
 * Turns touch gestures in the HUD editor into edits of the shared item list. Each gesture
 * hit-tests the first touch, selects that item and moves it to the top of the list. It then either
 * toggles the item's visibility on a long-press or applies pan and zoom to it. Pan and zoom move
 * the item's box with snapping to the guides; for the pip item in crop mode they shift the content
 * inside the box instead. The pre-gesture list is pushed to the undo stack at most once, on the
 * first real change, and undoN mirrors the stack size afterwards.
 */
package com.example.pitbox

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pan/zoom/esconder: estado que precisa das variáveis locais de HudEditorDialog
// (sel/undo/undoN/…) recebidas por parâmetro do construtor.
internal class HudEditorPointerHandler(
    private val wPx: Float,
    private val hPx: Float,
    private val haptic: HapticFeedback,
    private val items: MutableState<List<HudItem>>,
    private val sel: MutableState<String?>,
    private val undo: HudEdit.Undo<List<HudItem>>,
    private val undoN: MutableState<Int>,
    private val canvas: Float,
    private val crop: MutableState<Boolean>,
    private val pipBg: MutableState<Bitmap?>,
    private val linesNow: State<Pair<List<Float>, List<Float>>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The block runs once per gesture and starts again after every pointer has lifted, so the
        // locals below are reset for each gesture.
        awaitEachGesture {
                            val down = awaitFirstDown()
                            val before = items.value            // snapshot pré-gesto (undo por gesto)
                            val gKey = "g${down.uptimeMillis}"  // agrupa os MOVIMENTOS deste drag
                            var moved = false                   // pan/zoom/multi-toque além do touch slop
                            var pushed = false
                            // Comparing against the pre-gesture snapshot means a gesture that
                            // leaves the list equal adds no undo entry, and pushed limits each
                            // gesture to a single push.
                            fun markUndo() {                    // 1ª mudança real → 1 entrada de undo (gesto inteiro)
                                if (!pushed && items.value != before) {
                                    pushed = true
                                    undo.push(before, gKey, System.currentTimeMillis()); undoN.value = undo.size
                                }
                            }
                            val hitId = HudEdit.hitOrHidden(
                                items.value, down.position.x, down.position.y, wPx, hPx, sel.value,
                            )
                            sel.value = hitId
                            if (hitId != null) items.value = HudLayout.toTop(items.value, hitId)
                            // When the hit-test returns null the selection is cleared and the
                            // gesture ends without any edit.
                            val id = sel.value ?: return@awaitEachGesture
                            // Base do move: o item selecionado no início do gesto.
                            var local = items.value.firstOrNull { it.id == id }
                            // Até o long-press, espera com timeout; travel/zoom/multi-toque marcam
                            // `moved = true` e desistem do long-press.
                            val longPressMs = viewConfiguration.longPressTimeoutMillis
                            // Pan distance is summed over the whole gesture, so a slow drag made
                            // of many small steps still passes the touch slop.
                            var travel = 0f
                            var done = false
                            while (true) {
                                val ev = if (moved || done) {
                                    awaitPointerEvent()
                                } else {
                                    // The remaining long-press wait is the timeout minus the time
                                    // since the first touch, floored at 1 ms. With a 500 ms
                                    // timeout and the latest event at 320 ms, the wait is 180 ms;
                                    // at 600 ms it is 1 ms.
                                    val elapsed = (currentEvent.changes.firstOrNull()?.uptimeMillis
                                        ?: down.uptimeMillis) - down.uptimeMillis
                                    withTimeoutOrNull(
                                        (longPressMs - elapsed).coerceAtLeast(1L),
                                    ) { awaitPointerEvent() }
                                }
                                // A null event means the wait expired with no input while the
                                // gesture had not yet moved, which counts as a long-press.
                                if (ev == null) {
                                    // Long-press: alterna mostrar/esconder + haptic; undo só se algo mudou.
                                    items.value = HudEdit.toggle(items.value, id)
                                    markUndo()
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    done = true
                                    continue
                                }
                                // The loop ends once no pointer is pressed.
                                if (ev.changes.none { it.pressed }) break
                                // After a long-press, all later events are consumed without
                                // editing, so the toggle is never followed by a drag.
                                if (done) {
                                    ev.changes.forEach { it.consume() }
                                    continue
                                }
                                val p = ev.calculatePan()
                                val z = ev.calculateZoom()       // zoom deste evento
                                travel += p.getDistance()
                                // Any zoom or a second finger also sets moved, which turns off the
                                // long-press timeout for the rest of the gesture.
                                if (travel > viewConfiguration.touchSlop || z != 1f || ev.changes.size > 1) moved = true
                                // Events with no pan and no zoom change nothing, so the update and
                                // the undo check are skipped.
                                if (p == Offset.Zero && z == 1f) continue
                                items.value = HudEdit.update(items.value, id) { cur ->
                                    // Crop do PIP: pan/zoom movem o CONTEÚDO dentro da janela (Δ relativo ao tamanho da caixa);
                                    // senão move a CAIXA.
                                    if (id == "pip" && crop.value) {
                                        val r = HudLayout.rect(cur, wPx, hPx)
                                        val bmp = pipBg.value
                                        // Without a bitmap the aspect ratio falls back to 16:9; a
                                        // 1920×1080 bitmap gives about 1.78.
                                        val ar = if (bmp != null) bmp.width.toFloat() / bmp.height else 16f / 9f
                                        // Pan is passed as a fraction of the box size in pixels,
                                        // clamped to at least 1 so the division cannot be by zero.
                                        // A 30 px drag in a 300 px-wide box gives 0.1.
                                        PipPlace.pan(
                                            cur, ar,
                                            p.x / (r[2] - r[0]).coerceAtLeast(1f),
                                            p.y / (r[3] - r[1]).coerceAtLeast(1f), z,
                                        )
                                    } else {
                                        // Base: último resultado do move, sem o snap (o snap não acumula).
                                        var m = HudEdit.move(local ?: cur, p.x / wPx, p.y / hPx, z, canvas)
                                        local = m
                                        // Ímã às guias do editor.
                                        m = HudEdit.snap(
                                            m, linesNow.value.first, linesNow.value.second,
                                            canvas,
                                        )
                                        m
                                    }
                                }
                                markUndo()
                                // Consuming the changes keeps other pointer handlers from acting
                                // on the same drag.
                                ev.changes.forEach { it.consume() }
                            }
        }
    }
}
