package com.example.pitbox

/**
 * Saisie d'un code d'invitation BÊTA — normalisation pure.
 * Met en majuscules, ne garde que lettres/chiffres/tirets, et insère le tiret
 * automatiquement après 2 lettres (FR050426 → FR-050426).
 */
object BetaCode {
    fun typed(s: String): String {
        val clean = s.uppercase().filter { it.isLetterOrDigit() || it == '-' }.take(12)
        // The hyphen is added only if none was typed; the second take(12) trims the character it
        // pushes out.
        return if (clean.length > 2 && !clean.contains('-') && clean[0].isLetter() && clean[1].isLetter())
            (clean.take(2) + "-" + clean.drop(2)).take(12)
        else clean
    }
}
