package ch.quavivia.nassync

import ch.quavivia.nassync.work.Triggers

/**
 * «Einmal pro Tag ins Log»: je Key höchstens ein Eintrag pro Kalendertag.
 *
 * Key → Tagesdatum (`yyyy-MM-dd`) dauerhaft in [Triggers.store],
 * ohne Store in einer Map als Notnagel.
 */
object DailyLog {
    private val mem = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Darf heute geloggt werden? Nur wenn der letzte Log anderen Tags war. */
    fun due(lastDay: String, today: String): Boolean = lastDay != today

    /** `true`, wenn für [key] heute noch nichts vermerkt war; vermerkt dann [today].
     *  `false` ohne Schreiben. Der Key wird auf Buchstaben, Ziffern, `.` und `_`
     *  gefiltert und auf 60 Zeichen gekappt. */
    fun first(key: String, today: String = java.time.LocalDate.now().toString()): Boolean {
        // Keys that differ only in dropped characters share one entry, e.g. "a-b" and "ab" both
        // become "daylog_ab".
        val k = "daylog_" + key.filter { it.isLetterOrDigit() || it == '.' || it == '_' }.take(60)
        val st = Triggers.store
        val last = st?.str(k) ?: mem[k] ?: ""
        if (!due(last, today)) return false
        if (st != null) st.putStr(k, today) else mem[k] = today
        return true
    }
}
