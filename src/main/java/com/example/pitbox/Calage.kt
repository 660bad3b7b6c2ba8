package com.example.pitbox

import kotlin.math.abs

/**
 * Calage de la télémétrie sur les passages de ligne : décalage de
 * l'ancre de départ d'un chrono.
 */
object Calage {
    /** Instants des franchissements de ligne (premier point dont le
     *  numéro de tour diffère de celui du point précédent). */
    fun lineTimes(lap: IntArray, t: LongArray): List<Long> =
        (1 until lap.size)
            .filter { lap[it] != lap[it - 1] }
            .map { t[it] }

    /**
     * Ajoute à [shiftS] l'écart (s) entre [telMs] et la ligne la plus
     * proche dans le temps parmi [lines] ; sans ligne, [shiftS] inchangé.
     */
    fun snapToLine(shiftS: Double, telMs: Long, lines: List<Long>): Double {
        // The nearest line is chosen by absolute gap, and on a tie the earlier entry in lines
        // wins. For example, telMs 10 000 with lines [9 400, 12 000] picks 9 400 and adds −0.6 s.
        val line = lines.minByOrNull { abs(it - telMs) } ?: return shiftS
        return (line - telMs) / 1000.0 + shiftS
    }

    /** Nouvel instant de départ : l'instant enregistré (ou, à défaut,
     *  [startedAt]) décalé de [shiftS] secondes. */
    fun newStart(recorded: Long?, startedAt: Long, shiftS: Double): Long =
        (recorded ?: startedAt) + Math.round(1000.0 * shiftS)
}
