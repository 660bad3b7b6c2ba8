package com.example.pitbox

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.runtime.State

// Geste sur une courbe :
//  - hors zoom : une glisse à un doigt majoritairement horizontale déplace le
//    curseur (position relative × length) et consomme l'appui ;
//  - en zoom   : rien n'est fait ici.
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.cursorZoomGestures(
    vp: State<ChartZoom.Vp>,
    onCursor: (Float) -> Unit,
    length: Float
) {
    // accepte aussi un premier appui déjà consommé
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        val ev = awaitPointerEvent()
        // The loop ends once no pointer is still pressed, which ends the gesture.
        val c = ev.changes.firstOrNull { it.pressed } ?: break
        // While zoomed, events pass through unconsumed until release.
        if (!vp.value.zoomed) {
            // Deux doigts ou plus : rien. Glisse majoritairement horizontale →
            // déplacement du curseur ; sinon laisse défiler la page.
            if (ev.changes.count { it.pressed } >= 2) continue
            val pan = ev.calculatePan()
            if (kotlin.math.abs(pan.x) > kotlin.math.abs(pan.y)) {
                // Fraction of the width, clamped so drags past an edge stop at 0 or length; x=150
                // on width 300 with length 2000 gives 1000.
                onCursor((c.position.x / size.width).coerceIn(0f, 1f) * length)
                // Only horizontal drags are consumed, so vertical ones still scroll.
                c.consume()
            }
        }
    }
}
