package com.example.pitbox

/** Eine Runde weiter oder zurück; an den Enden bleibt es stehen. Ist [cur] nicht in der
 *  Liste, geht es je nach Richtung zur ersten oder letzten Runde. */
object LapStep {
    fun step(laps: List<Int>, cur: Int, dir: Int): Int {
        if (laps.isEmpty()) return cur
        val i = laps.indexOf(cur)
        if (i < 0) return if (dir > 0) laps.first() else laps.last()
        // Larger steps clamp too: laps [3,4,5] with cur 4 and dir 5 give 5.
        return laps[(i + dir).coerceIn(0, laps.size - 1)]
    }
}
