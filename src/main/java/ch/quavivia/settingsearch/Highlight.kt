package ch.quavivia.settingsearch

import kotlin.ranges.IntRange

/**
 * Surligne le texte tapé dans le titre trouvé. La casse et les accents sont
 * ignorés, comme la recherche.
 */
object Highlight {

    /**
     * Les tranches du titre à surligner pour ces requêtes (déjà « repliées »).
     * Pour chaque requête, on préfère une occurrence au début d'un mot ; à
     * défaut, on garde la première trouvée. Les plages touchantes ou qui se
     * chevauchent sont fusionnées.
     */
    fun ranges(foldedTitle: String, tokens: List<String>): List<IntRange> {
        val found = mutableListOf<IntRange>()
        for (t in tokens) {
            var idx = foldedTitle.indexOf(t)
            var first = -1
            // On essaie les occurrences une par une et on s'arrête à la première
            // qui commence un mot.
            while (idx >= 0) {
                if (first < 0) first = idx
                val isWord = idx == 0 || !foldedTitle[idx - 1].isLetterOrDigit()
                if (isWord) {
                    first = idx
                    break
                }
                // collée en plein mot : on garde la trace mais on continue
                idx = foldedTitle.indexOf(t, idx + 1)
            }
            if (first >= 0) found.add(first until first + t.length)
        }
        if (found.isEmpty()) return emptyList()

        // Fusion des plages qui se touchent ou se chevauchent. Les requêtes se
        // contenant souvent (« se » et « sec ») doivent s'unir en une seule
        // tranche.
        val sorted = found.sortedBy { it.first }
        val merged = mutableListOf<IntRange>()
        var cur = sorted.first()
        for (r in sorted.drop(1)) {
            if (r.first <= cur.last + 1) {
                cur = cur.first..maxOf(cur.last, r.last)
            } else {
                merged.add(cur)
                cur = r
            }
        }
        merged.add(cur)
        return merged
    }
}
