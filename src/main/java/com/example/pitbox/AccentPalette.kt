/*
 * Builds the overlay's accent-colour picker: a round button that appears when the screen is
 * touched and fades out after a quiet spell, and a dialog of colour swatches. countTouches adds
 * one to a TouchCount on each new press. autoHideAlpha restarts its timer whenever that count
 * changes and animates an alpha from it. AccentPaletteButton takes that alpha: it draws the button
 * only above 0.01 and accepts clicks only above 0.05. Picking a swatch sets HudAccent.key, logs
 * the choice, calls onPick and closes the dialog.
 */
package com.example.pitbox

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Timings in milliseconds: on a touch the alpha rises to 1 over 250, holds for 5000, then falls to
 * 0 over 800.
 */
object AccentPalette {

/** Durée d'apparition (fondu entrant vers la couleur pleine). */
const val IN_MS = 250
/** Durée d'estompage (retour au fond). */
const val OUT_MS = 800
/** Temps maintenu à couleur pleine avant de commencer l'estompage. */
const val SHOW_MS = 5000L

/** Une case n'est cliquable que si effectivement visible (alpha > 0.05). */
fun clickable(alpha: Float): Boolean = alpha > 0.05f
}

// Sélecteur de couleur de l'incrustation.

fun Modifier.countTouches(c: TouchCount): Modifier =
    this.pointerInput(c) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees the event before child elements handle it, so touches on
                // other controls are counted too; the event is only read, never consumed.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Counts only up-to-down transitions, so a held or moving finger adds nothing, and
                // two fingers landing in one event still add just 1.
                if (event.changes.any { it.pressed && !it.previousPressed }) c.n++
            }
        }
    }

// Visible après chaque nouveau toucher, puis masqué au bout de 5 secondes
// sans interaction (sauf si force est vrai).
@Composable
fun autoHideAlpha(c: TouchCount, force: Boolean = false): Float {
    var visible by remember { mutableStateOf(true) }
    // Keyed on the read count, so a new touch cancels the pending delay and starts a fresh 5 s
    // window.
    LaunchedEffect(c.n) {
        visible = true
        delay(AccentPalette.SHOW_MS)
        visible = false
    }
    // The duration follows the target: 250 ms while heading to 1, 800 ms while fading to 0; force
    // pins the target at 1.
    return animateFloatAsState(
        if (visible || force) 1f else 0f,
        animationSpec = tween(durationMillis = if (visible || force) AccentPalette.IN_MS else AccentPalette.OUT_MS),
        label = "palette"
    ).value
}

@Composable
fun AccentPaletteButton(modifier: Modifier = Modifier, alpha: Float = 1f, onPick: (String) -> Unit = {}) {
    // Lecture pour recomposer quand la couleur change.
    HudAccent.rev.intValue
    var open by remember { mutableStateOf(false) }
    // Below 0.01 the button is not composed at all; between 0.01 and 0.05 (for example 0.03 late
    // in a fade) it is drawn but ignores clicks.
    if (alpha > 0.01f) Box(
        modifier = modifier
            .size(40.dp).graphicsLayer { this.alpha = alpha }
            .clip(CircleShape).background(Color(HudAccent.color))
            .border(2.dp, Color.White, CircleShape)
            .testTag("accent_palette")
            .then(if (AccentPalette.clickable(alpha)) Modifier.clickable { open = true } else Modifier),
        contentAlignment = Alignment.Center,
    ) { Text("🎨", fontSize = 16.sp) }

    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("Fermer") } },
        title = { Text("Couleur de l'incrustation") },
        text = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
            // The current key gets a 3 dp onSurface border, every other swatch a 1 dp translucent
            // black one.
            HudAccent.CHOICES.forEach { (key, color) ->
                Box(
                    modifier = Modifier
                        .size(44.dp).clip(CircleShape).background(Color(color))
                        .border(
                            if (key == HudAccent.key) 3.dp else 1.dp,
                            if (key == HudAccent.key) MaterialTheme.colorScheme.onSurface else Color(0x55000000),
                            CircleShape,
                        )
                        .testTag("accent_$key")
                        .clickable { HudAccent.key = key; RunLog.i("hud", "Couleur de l'incrustation : $key"); onPick(key); open = false },
                )
            }
            }
        },
    )
}
