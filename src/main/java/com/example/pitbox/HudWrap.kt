package com.example.pitbox

// Passage à la ligne d'un texte à LARGEUR MESURÉE.
// PUR : l'appelant fournit la MESURE réelle → testable sans Android.
// Coupe aux espaces ; le surplus reste sur la dernière ligne. Un texte sans mot → une seule ligne, le texte tel quel.
object HudWrap {
    /** Découpe [text] en au plus [maxLines] lignes contenues dans [maxW] px selon [measure]. */
    fun wrap(text: String, maxW: Float, maxLines: Int = 2, measure: (String) -> Float): List<String> {
        val words = text.split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return listOf(text)
        val lines = mutableListOf<String>()
        var cur = ""
        for (w in words) {
            val cand = if (cur.isEmpty()) w else "$cur $w"
            // On the last allowed line words are appended whatever their width, so output never
            // exceeds maxLines; a word wider than maxW still gets its own line.
            if (cur.isEmpty() || measure(cand) <= maxW || lines.size == maxLines - 1) cur = cand
            else { lines += cur; cur = w }                 // dernière ligne possible : elle reçoit le surplus
        }
        if (cur.isNotEmpty()) lines += cur
        return lines
    }
}
