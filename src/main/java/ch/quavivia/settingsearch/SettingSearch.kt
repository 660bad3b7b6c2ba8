/*
 * Builds a search index from Entry values and answers each query by scoring every entry against
 * all query tokens. Title, subtitle, card title and keywords are folded once by Norm.fold. An
 * entry counts only if every token scores above zero, and its score is the sum. Hits are grouped
 * by cardKey and returned in Results, together with hits from the attached sources.
 */
package ch.quavivia.settingsearch

/**
 * Der Such-Index. Wird einmalig aus den [Entry]s aufgebaut
 * und durchsucht bei jeder Eingabe seinen in-memory-Bestand neu.
 */
class SettingSearch(
    entries: List<Entry>,
    private val sources: List<SearchSource> = emptyList(),
) {

    /**
     * Folding here lets each search compare ready folded strings with the tokens from Norm.tokens.
     */
    private val prepared: List<Prepared> =
        entries.map { e ->
            Prepared(
                entry = e,
                title = Norm.fold(e.title),
                subtitle = Norm.fold(e.subtitle.orEmpty()),
                card = Norm.fold(e.cardTitle),
                keywords = e.keywords.map { Norm.fold(it) },
            )
        }

    fun search(query: String): Results {
        val tokens = Norm.tokens(query)
        // A query without tokens returns no groups and does not ask the sources.
        if (tokens.isEmpty()) return Results(query, emptyList(), emptyList())

        // The entry index is kept as the tie-breaker for equal scores.
        val scored = ArrayList<Triple<Int, Int, Hit>>() // (reihenfolge, score, hit)
        prepared.forEachIndexed { index, p ->
            var total = 0
            var allMatch = true
            for (t in tokens) {
                val s = scoreToken(p, t)
                // This gives AND semantics: for example, a token scoring 15 and a second scoring 0
                // drop the entry entirely.
                if (s == 0) { allMatch = false; break }
                total += s
            }
            if (allMatch) {
                scored.add(
                    Triple(index, total, Hit(p.entry, total, Highlight.ranges(p.title, tokens)))
                )
            }
        }

        // Nach Karte gruppieren; innerhalb der Karte nach Score, dann nach Reihenfolge sortieren.
        val groups = scored
            .groupBy { it.third.entry.cardKey }
            .map { (cardKey, hits) ->
                val sorted = hits.sortedWith(compareByDescending<Triple<Int, Int, Hit>> { it.second }
                    .thenBy { it.first })
                // groupBy yields only non-empty lists, so first() is safe. Groups keep the order
                // in which their card first appears among the entries, not the order of their
                // scores.
                val first = sorted.first().third.entry
                Group(cardKey, first.cardTitle, sorted.map { it.third })
            }

        return Results(query, groups, extraGroups(query))
    }

    /** Befragt alle angeschlossenen Quellen und fuehrt ihre Treffer nach Gruppe zusammen. */
    private fun extraGroups(query: String): List<ExtraGroup> =
        sources
            .flatMap {
                try {
                    it.search(query)
                } catch (e: Exception) {
                    // A failing source adds no hits instead of failing the whole search.
                    emptyList()
                }
            }
            .groupBy { it.group }
            .map { (name, hits) -> ExtraGroup(name, hits) }

    /** 0 = Begriff passt nirgends → der Eintrag ist kein Treffer. */
    private fun scoreToken(p: Prepared, t: String): Int {
        var s = 0

        val i = p.title.indexOf(t)
        if (i >= 0) {
            // The title scores 15 at its start, 10 at a later word start, and 6 inside a word.
            s = if (Norm.wordStart(p.title, t)) {
                if (p.title.startsWith(t)) 15 else 10
            } else 6 // mitten im Wort: "...lassung"
        }

        // Other fields only raise the score through maxOf and never add to it: a mid-word title
        // match (6) plus a keyword word start (7) gives 7.
        p.keywords.forEach { k ->
            if (k.contains(t)) s = maxOf(s, if (Norm.wordStart(k, t)) 7 else 4)
        }

        if (p.subtitle.contains(t)) {
            s = maxOf(s, if (Norm.wordStart(p.subtitle, t)) 3 else 2)
        }

        if (p.card.contains(t)) {
            s = maxOf(s, if (Norm.wordStart(p.card, t)) 2 else 1)
        }

        return s
    }

    private class Prepared(
        val entry: Entry,
        val title: String,
        val subtitle: String,
        val card: String,
        val keywords: List<String>,
    )
}
