package com.example.pitbox

import kotlin.Pair

/** Annonces d'une lecture : une fenêtre de texte par tour chronométré, posée sur
 * l'axe temps de la télémétrie, à partir du dernier point du tour. */
object DriveTips {
    /** Une fenêtre et ce qu'elle dit. */
    class Window(val fromMs: Long, val toMs: Long, val text: String)

    /** Durée d'affichage d'une annonce, en ms. */
    const val SHOW_MS = 8_000L

    /** Une fenêtre par tour de `traces` ayant un temps dans `lapMs`, ouverte au dernier
     * point du tour pendant [SHOW_MS]. `text` reçoit `(lap, deltaMs, perdre)` : le tour,
     * son écart au tour de référence (au moins 0) et, pour un autre tour que la référence,
     * les deux premiers éléments de `VoiceTips.worst` contre la référence (sinon null).
     * Liste vide sans référence ou sans temps de référence. Triée par début. */
    fun plan(
        t: Telemetry, traces: Map<Int, LapTrace>, ref: LapTrace?, lapMs: Map<Int, Long>,
        text: (lap: Int, dMs: Long, perdre: Pair<Int, String>?) -> String,
    ): List<Window> {
        if (ref == null) return emptyList()
        val bestMs = lapMs[ref.lap] ?: return emptyList()
        // Traces with no time in lapMs get no window. The reference lap is kept, with a gap of 0
        // and perdre null.
        val live = traces.values.filter { lapMs.containsKey(it.lap) }
        val out = ArrayList<Window>(live.size)
        for (tr in live) {
            val live2 = lapMs[tr.lap] ?: continue
            // Clamping keeps the lap's last point inside the telemetry arrays, so a trace running
            // past the end opens at the final sample.
            val end = (tr.first + tr.size - 1).coerceIn(0, t.size - 1)
            val perdre = if (tr.lap != ref.lap)
                VoiceTips.worst(tr, ref)?.let { it.first to it.second } else null
            // Écart de CE tour au tour de référence, tronqué à 0.
            val dMs = (live2 - bestMs).coerceAtLeast(0L)
            out += Window(t.t[end], t.t[end] + SHOW_MS,
                text(tr.lap, dMs, perdre))
        }
        // Windows are sorted by opening time, and windows with the same start keep trace order.
        return out.sortedBy { it.fromMs }
    }

    /** Les textes des fenêtres actives à l'instant `ms`. */
    fun at(plan: List<Window>, ms: Long): List<String> =
        plan.filter { ms >= it.fromMs && ms < it.toMs }.map { it.text }
}
