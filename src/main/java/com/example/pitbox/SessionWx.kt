package com.example.pitbox

/**
 * Représentation météo d'une session : une icône simple (soleil / nuage /
 * bruine / pluie), jusqu'à 3 que l'on peut cumuler (ex. soleil + nuage).
 * L'automatique (météo) propose celles présentes, et l'utilisateur peut les
 * activer/désactiver. Le choix est stocké dans `wxManual` (séparé par des
 * virgules) et prime sur l'automatique.
 */
object SessionWx {
    const val MAX = 3
    val MANUAL = listOf("sun", "cloud", "drizzle", "rain")

    /**
     * Any key other than sun, drizzle or rain gets the cloud label.
     */
    fun label(k: String) = when (k) {
        "sun" -> R.string.wx_sun
        "drizzle" -> R.string.wx_drizzle
        "rain" -> R.string.wx_rain
        else -> R.string.wx_cloud
    }

    /** Icônes distinctes (dans l'ordre des codes) présentes dans une météo. */
    fun fromCodes(codes: List<Int>): List<String> {
        val out = mutableListOf<String>()
        for (c in codes) {
            if (c < 0) continue
            val k = Weather.icon(c)
            if (k !in out) out.add(k)
        }
        // au-delà de 3 : on garde la première puis les plus pluvieuses
        if (out.size > MAX) {
            val wet = listOf("storm", "rain", "snow", "drizzle", "fog", "cloud", "partly", "sun")
            // Keeps the first icon plus the wettest others, then restores code order. E.g. [sun,
            // cloud, fog, rain] gives [sun, fog, rain]. A key missing from wet has index -1 and
            // sorts first.
            val keep = (listOf(out.first()) + out.drop(1).sortedBy { wet.indexOf(it) }).take(MAX).toSet()
            return out.filter { it in keep }
        }
        return out
    }

    fun parse(s: String): List<String> =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(MAX)

    /**
     * Dedups and caps, so parse() of the stored string returns the same list.
     */
    fun join(l: List<String>): String = l.distinct().take(MAX).joinToString(",")

    /** Sélection effective d'une session (manuelle sinon auto, cappée à 3). */
    fun of(s: TrackSession): List<String> {
        // le choix manuel est prioritaire
        if (s.wxManual.isNotBlank()) return parse(s.wxManual)
        val w = s.weather ?: return emptyList()
        // Falls back to the main code when the code list yields nothing.
        val auto = fromCodes(w.codes).ifEmpty { if (w.code >= 0) listOf(Weather.icon(w.code)) else emptyList() }
        return auto
    }

    /** Active/désactive un marqueur (sans dépasser 3). */
    fun toggle(cur: List<String>, k: String): List<String> =
        if (k in cur) cur - k else (cur + k).take(MAX)
}
