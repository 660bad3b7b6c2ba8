package com.example.pitbox

import kotlin.math.roundToInt

// Opacité du fond des éléments HUD : tous prennent l'alpha `bg` (0–255), sauf le PiP qui
// garde le sien. Fonction PURE → testable.
object TileAlpha {
    fun apply(items: List<HudItem>, bg: Int): List<HudItem> = items.map { h ->
        if (h.id == "pip") h else h.copy(bg = bg.coerceIn(0, 255))
    }
    /**
     * Clamped first; 128 gives 12800/255 ≈ 50.2, shown as 50.
     */
    fun percent(bg: Int): Int = ((bg.coerceIn(0, 255) * 100f) / 255f).roundToInt()
}
