package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Couleur d'accent commune à tout le HUD, choisie parmi quelques couleurs proposées.
 *
 * Lecture directe dans les Canvas (`HudAccent.color`) : pas de plomberie de paramètre à
 * travers tout l'écran. [rev] est un marqueur observable qui force la recomposition
 * quand on change la couleur.
 */
object HudAccent {
    const val YELLOW = 0xFFF5C518.toInt()                                   // défaut

    /** Couleurs proposées : clé stable + ARGB. */
    val CHOICES = listOf(
        "jaune" to 0xFFF5C518.toInt(),
        "orange" to 0xFFFF8A3D.toInt(),
        "vert" to 0xFF3DDC84.toInt(),
        "bleu" to 0xFF5BA8F5.toInt(),
        "violet" to 0xFFB07CFF.toInt(),
        "blanc" to 0xFFF2F2F2.toInt(),
    )

    val rev = mutableIntStateOf(0)          // bumpé à chaque changement → recompose
    @Volatile private var cached: Int? = null   // évite de relire les préférences à chaque lecture

    /**
     * Unknown keys fall back to yellow.
     */
    fun of(key: String): Int = CHOICES.firstOrNull { it.first == key }?.second ?: YELLOW

    var key: String
        get() = runCatching { Prefs.sp.getString("hud_accent", "jaune") }.getOrNull() ?: "jaune"
        set(v) {
            // A failed preference write is ignored, but the new colour still applies for this
            // process.
            runCatching { Prefs.sp.edit().putString("hud_accent", v).apply() }
            // The cache is updated before bumping rev, so a recomposition triggered by the bump
            // already reads the new colour.
            cached = of(v)
            rev.intValue++
        }

    /** Couleur active, mise en cache après la première lecture. */
    val color: Int
        get() = cached ?: of(key).also { cached = it }
}
