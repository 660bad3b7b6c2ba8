package com.example.pitbox

/**
 * One full cycle lasts 250 + 5000 + 800 = 6050 ms.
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
