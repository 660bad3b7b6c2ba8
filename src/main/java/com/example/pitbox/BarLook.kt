/*
 * Provides the shared look of the HUD bars and the small Compose controls around them. BarLook
 * holds opaque ARGB colours, maps a value onto 0..1 and picks the rounded corners for a panel.
 * ModernSlider uses that same fraction to size the filled part of its custom track. BarButton
 * gives a pill-shaped tappable row, and BarSkip wraps it to step laps through LapCursor.lapNav.
 */
package com.example.pitbox

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import kotlin.math.max

/** Détails visuels des barres HUD : couleurs, fractions et
 *  formes (bord arrondi). */
object BarLook {
    /**
     * The 0xFF high byte makes each colour fully opaque.
     */
    val PANEL = Color(0xFF1C2028)
    val TRACK = Color(0xFF3A404C)
    val TEXT = Color(0xFFE8EAF0)
    val MUTED = Color(0xFF9AA3B2)
    val GRIP = Color(0xFF6B7280)

    /** Position normalisée (0..1) d'une valeur sur l'échelle. */
    fun fraction(v: Float, lo: Float, hi: Float): Float = if (hi > lo)
        ((v - lo) / (hi - lo)).coerceIn(0f, 1f) else 0f

    /** Coins arrondis selon la position : panneau du haut → coins bas,
     *  sinon coins haut (coins opposés carrés). */
    fun shape(top: Boolean) = if (top)
        RoundedCornerShape(bottomStart = 18.dp, bottomEnd = 18.dp)
    else RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
}

/** Kleine losse bar-items.
 *  Scrubber is een Slider in Material-look (bal + track), geen zelfbouw-knop. */

/** De bar-knop: een ovale pil, altijd tapbaar en leesbaar. */
@Composable
fun BarButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The minimum size keeps the tap target at least 40×44 dp even for a single glyph. The clip
    // comes before clickable so the ripple follows the circle shape.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 40.dp, minHeight = 44.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/** ‹ / › : spring een ronde vóór/achter via LapCursor; zonder lap-navigatie wordt er niets getoond. */
@Composable
fun BarSkip(next: Boolean) {
    // When lapNav holds null, the function returns before emitting anything, so no button appears.
    val nav = LapCursor.lapNav.value ?: return
    // Keyed on nav and next, so the same lambda instance survives recompositions until either one
    // changes.
    val onClick = remember(nav, next) { { if (next) nav.next() else nav.prev() } }
    BarButton(onClick = onClick) { Text(if (next) "⏭" else "⏮") }
}
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ModernSlider(value: Float, onChange: (Float) -> Unit, lo: Float, hi: Float, col: Color, modifier: Modifier = Modifier) {
    // For example, value 75 with lo 50 and hi 100 gives 0.5. When hi is not above lo the result is
    // 0, so the track shows empty.
    val f = BarLook.fraction(value, lo, hi)
    // When hi ≤ lo, the range is widened by 0.001 (5..5.001 for lo = hi = 5) so Slider gets a
    // non-empty range containing the coerced value.
    Slider(
        value = value.coerceIn(lo, max(lo, hi)),
        onValueChange = onChange,
        valueRange = lo..max(lo + 0.001f, hi),
        modifier = modifier,
        thumb = {
            Box(Modifier.size(22.dp).clip(CircleShape).background(Color.White).border(4.dp, col, CircleShape))
        },
        track = {
            Box(
                Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(BarLook.TRACK),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The filled part takes fraction f of the track width and starts at the left
                // through CenterStart.
                Box(Modifier.fillMaxWidth(f).fillMaxHeight().clip(CircleShape).background(col))
            }
        },
    )
}
