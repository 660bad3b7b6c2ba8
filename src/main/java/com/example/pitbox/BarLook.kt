package com.example.pitbox

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

/** Détails visuels des barres HUD : couleurs, fractions et
 *  formes (bord arrondi). */
object BarLook {
    /**
     * Colors are ARGB literals; the leading FF makes each one fully opaque.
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
        /**
         * Both rounded corners share one 18.dp radius, so the panel stays symmetric whichever edge
         * it sits on.
         */
        RoundedCornerShape(bottomStart = 18.dp, bottomEnd = 18.dp)
    else RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
}
