package com.example.pitbox

import ch.quavivia.settingsearch.Norm

/**
 * Recherche globale dans les données : véhicules, journées et sessions. Chaque mot de la
 * requête doit se trouver (sans accents ni casse) dans la fiche.
 */
object Search {
    /** A car hit carries [carId]; a day hit [dayId]; a session hit [dayId] and [sessionId]. */
    data class Hit(
        val dayId: String?,
        val sessionId: String?,
        val carId: String?,
        val title: String,
        val snippet: String,
    )

    /** Bas de casse sans accents, caractère pour caractère (« Étoile » → « etoile »). */
    fun norm(s: String): String = Norm.fold(s)

    /** [label] names a session from its number, e.g. 3 → « Session 3 ». */
    fun find(query: String, d: PitData, label: (Int) -> String): List<Hit> {
        val words = norm(query).split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val out = ArrayList<Hit>()
        for (c in d.cars) {
            val own = listOf(c.name, c.model, c.year, c.notes) + c.specs.values
            if (all(words, own)) out += Hit(null, null, c.id, c.name.ifBlank { c.model }, snippet(words, own.drop(1)))
        }
        val days = d.days.sortedByDescending { it.date }
        for (x in days) {
            val own = dayText(x) + listOf(x.organizer, x.notes, x.fuelNotes, x.accessInfo, x.country)
            if (all(words, own)) out += Hit(x.id, null, null, dayTitle(x), snippet(words, own.drop(3)))
        }
        val byDay = d.sessions.groupBy { it.dayId }
        for (x in days) for (s in byDay[x.id].orEmpty().sortedBy { it.number }) {
            val own = listOf(label(s.number), s.notes) + s.tyreNotes + s.setup.values
            // The day's name and date help to narrow, but a session needs a word of its own, so
            // a query naming only the day does not list every session of it.
            if (all(words, own + dayText(x)) && words.any { w -> own.any { at(norm(it), w) >= 0 } })
                out += Hit(x.id, s.id, null, label(s.number) + " · " + dayTitle(x), snippet(words, own.drop(1)))
        }
        return out
    }

    private fun dayText(x: TrackDay) = listOf(x.track, x.date, prettyDate(x.date))

    private fun dayTitle(x: TrackDay) = x.track.ifBlank { "?" } + " · " + prettyDate(x.date)

    private fun all(words: List<String>, fields: List<String>): Boolean {
        val hay = norm(fields.joinToString(" "))
        return words.all { at(hay, it) >= 0 }
    }

    /**
     * Where [w] stands in [n], or -1. A number matches a whole number only, so « 2 » finds
     * session 2 but not the year 2025.
     */
    private fun at(n: String, w: String): Int =
        if (w.all { it.isDigit() }) Regex("(?<![0-9])$w(?![0-9])").find(n)?.range?.first ?: -1
        else n.indexOf(w)

    /** The first field holding a word, cut around it; "" when only the title matched. */
    private fun snippet(words: List<String>, fields: List<String>): String {
        for (f in fields) {
            val n = norm(f)
            val i = words.map { at(n, it) }.filter { it >= 0 }.minOrNull() ?: continue
            // Norm.fold keeps one character per character, so positions in n are positions in f.
            val from = (i - 30).coerceAtLeast(0)
            val to = (i + 60).coerceAtMost(f.length)
            return (if (from > 0) "…" else "") + f.substring(from, to).replace('\n', ' ').trim() +
                (if (to < f.length) "…" else "")
        }
        return ""
    }
}
