package com.example.pitbox

/**
 * Example: line lengths 1, 2, 1, 5 give 3 short lines out of 4, so the text counts as squeezed.
 */
object TextSqueeze {
    /**
     * Détecte un texte écrasé verticalement : au moins 3 caractères utiles, au moins 3 lignes,
     * et toutes les lignes sauf une au plus de 2 caractères.
     */
    fun isSqueezed(text: String, lineLengths: List<Int>): Boolean =
        text.trim().length >= 3 &&
            lineLengths.size >= 3 &&
            lineLengths.count { it <= 2 } >= lineLengths.size - 1
}
