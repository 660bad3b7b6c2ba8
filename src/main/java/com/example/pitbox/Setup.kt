package com.example.pitbox

/**
 * Setup-Vorschlag aus der letzten früheren Session desselben Wagens.
 */
object Setup {

    /**
     * The order here sets the order in summary; keys not listed are never shown.
     */
    val KEYS = listOf(
        "damp_f" to R.string.setup_damp_f,
        "damp_r" to R.string.setup_damp_r,
        "arb_f" to R.string.setup_arb_f,
        "arb_r" to R.string.setup_arb_r,
        "camber_f" to R.string.setup_camber_f,
        "camber_r" to R.string.setup_camber_r,
        "other" to R.string.setup_other,
    )

    /** Setup der letzten früheren Session (gleicher Wagen); null wenn keines existiert.
     *  Der Wert "hr" wird nicht vorgeschlagen. */
    fun previous(s: TrackSession): Map<String, String>? {
        val day = Repo.day(s.dayId) ?: return null
        // Days with an empty carId never match, so a day without a car gets no suggestion.
        val sameCar = Repo.data.days
            .filter { it.carId == day.carId && it.carId.isNotEmpty() }
            .associateBy { it.id }
        val last = Repo.data.sessions
            .filter { it.id != s.id && it.setup.isNotEmpty() && sameCar.containsKey(it.dayId) }
            .filter {
                val d = sameCar[it.dayId]!!
                // Only strictly earlier sessions count: an earlier date, or the same date with a
                // lower number.
                d.date < day.date || (d.date == day.date && it.number < s.number)
            }
            .maxWithOrNull(compareBy<TrackSession> { sameCar[it.dayId]!!.date }.thenBy { it.number })
        // "hr" is dropped from the suggestion.
        return last?.setup?.minus("hr")
    }

    /** Kurzform des Vorschlags ("Front div. · …"), label übersetzt über [label]. */
    fun summary(m: Map<String, String>, label: (Int) -> String): String =
        KEYS.mapNotNull { (k, res) -> m[k]?.takeIf { it.isNotBlank() }?.let { "${label(res)} $it" } }
            .joinToString(" · ")
}
