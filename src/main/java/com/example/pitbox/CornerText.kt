package com.example.pitbox

import kotlin.ranges.coerceAtLeast

/**
 * Texte de comparaison de virages : le tour A chiffré virage par virage, et, si un tour B est donné,
 * le virage correspondant de B avec l'écart de temps en secondes.
 */
object CornerText {

    /** Construit la question : intro, tours A et B, puis une ligne par virage de A, comparée à B si possible. */
    fun question(intro: String, a: LapTrace, b: LapTrace?, corners: List<Corner>, cbIn: List<Corner>? = null): String {
        // Without an explicit list for B, B's corners are detected from B itself; with no B, cb
        // stays empty.
        val cb = cbIn ?: b?.let(Corners::find).orEmpty()
        return buildString {
            append(intro).append("\n")
            append("Tour A n° ${a.lap} (${"%.2f".format(a.duration)} s)")
            if (b != null) append(", tour B n° ${b.lap} (${"%.2f".format(b.duration)} s)")
            append(". Précision GPS environ 2 à 3 m.\n")
            for ((i, k) in corners.withIndex()) {
                append("Virage ${i + 1} (à ${k.apex.toInt()} m) A : freinage à ${k.brake.toInt()} m, entrée ${k.entryKmh.toInt()}, mini ${k.minKmh.toInt()}, sortie ${k.exitKmh.toInt()}, ${"%.2f".format(k.latG)} g")
                val k2 = if (b != null) CircuitCorners.match(k, a, cb, b) else null
                if (b != null && k2 != null) {
                    // Window runs from 20 m before braking (not below 0) to 100 m past the apex
                    // (not beyond A's length); B time minus A time, so positive means B was
                    // slower.
                    val d = dt(b, a, minOf(k.apex + 100f, a.length)) - dt(b, a, (k.brake - 20f).coerceAtLeast(0f))
                    // B's brake point is scaled to A's lap length, e.g. 500 m on a 2000 m B lap
                    // gives 510 m on a 2040 m A lap.
                    val bb = (k2.brake * a.length / b.length).toInt()
                    val bm = k2.minKmh.toInt()
                    val bx = k2.exitKmh.toInt()
                    append(" | B : freinage à $bb m, mini $bm, sortie $bx, B ${"%+.2f".format(d)} s")
                }
                append("\n")
            }
        }
    }

    /** Écart de temps de B sur A à la distance d de A, la position de B étant ramenée à la même fraction du tour. */
    private fun dt(b: LapTrace?, a: LapTrace, d: Float): Float =
        if (b == null) 0f else b.at(b.time, b.length * d / a.length) - a.at(a.time, d)
}
