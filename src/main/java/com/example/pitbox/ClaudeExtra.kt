/*
 * Builds a text block for one session with up to three sections, each starting on a new indented
 * line: sector times per lap, OBD maxima and minima per lap, and the corners of the fastest lap.
 * forSession keeps finished results in a synchronized in-memory map, and build does the work.
 * build returns an empty string when the telemetry cannot be loaded or no lap has a trace. Any
 * exception thrown by build also becomes an empty string.
 */
package com.example.pitbox

import android.content.Context
import java.util.Locale

/** Construit le bloc de données secteurs, OBD par tour et virages d'une session pour Claude. */
object ClaudeExtra {

    private val cache = HashMap<String, String>()

    /**
     * Synchronized so that concurrent callers cannot read and write the HashMap at the same time.
     */
    @Synchronized
    fun forSession(ctx: Context, s: TrackSession): String {
        if (s.telemetry.isEmpty()) return ""
        // Because the key includes updatedAt and both file names, changing any of them misses the
        // cache and rebuilds the block.
        val key = listOf(s.id, s.updatedAt, s.telemetry, s.obdFile).joinToString("|")
        cache[key]?.let { return it }
        // A failed or empty build is cached as "" too, so it is not retried until a part of the
        // key changes.
        return runCatching { build(ctx, s) }.getOrDefault("")
            .also { cache[key] = it }
    }

    private fun build(ctx: Context, s: TrackSession): String {
        val f = TelemetryStore.loadFile(ctx, s.telemetry) ?: return ""
        val t = Runs.data(s, f.data)
        val laps = s.lapStats.map { it.lap }.filter { it > 0 }
        // Only laps with a positive number are traced. If no lap yields a trace, the OBD and
        // corner sections are skipped as well.
        val tr = RaceAnalysis.traces(t, laps).takeIf { it.isNotEmpty() } ?: return ""
        val sb = StringBuilder()

        // 1) Secteurs par tour (calculés par RaceAnalysis)
        sb.append("\n  secteurs (s, tiers de la distance) : ")
        // Each lap reads like "T3 31.20/28.45/30.02", with two decimals and a dot separator
        // whatever the device locale.
        sb.append(tr.entries.joinToString(" ; ") { (lap, tt) ->
            "T$lap ${RaceAnalysis.sectors(tt).joinToString("/") { v -> "%.2f".format(Locale.ROOT, v) }}"
        })

        // 2) Résumé OBD par tour (si obdFile présent et startedAt connu)
        if (s.obdFile.isNotEmpty() && s.startedAt > 0) {
            // A parse failure gives an empty list, which silently drops the OBD section.
            val rows = runCatching {
                ObdRec.parse(TelemetryStore.text(ctx, s.obdFile) ?: "")
            }.getOrDefault(emptyList())
            if (rows.isNotEmpty()) {
                val parts = tr.mapNotNull { (lap, tt) ->
                    val w1 = s.startedAt + t.t[tt.first]
                    // The last index is clamped so it cannot pass the end of t.
                    val w2 = s.startedAt + t.t[(tt.first + tt.size - 1).coerceAtMost(t.size - 1)]
                    val st = ObdRec.stats(ObdRec.window(rows, w1, w2))
                    // Laps with no OBD rows in their window are left out. For voltage the pair's
                    // first value is printed as the minimum, while the other readings print the
                    // second value as the maximum.
                    if (st.isEmpty()) null else {
                        "T$lap " + listOfNotNull(
                            st["rpm"]?.let { "régime maxi ${it.second.toInt()}" },
                            st["coolant"]?.let { "eau maxi ${it.second.toInt()} °C" },
                            st["intake"]?.let { "admission maxi ${it.second.toInt()} °C" },
                            st["throttle"]?.let { "gaz maxi ${it.second.toInt()} %" },
                            st["volt"]?.let { "batterie mini ${"%.1f".format(Locale.ROOT, it.first)} V" }
                        ).joinToString(", ")
                    }
                }
                if (parts.isNotEmpty()) sb.append("\n  OBD par tour : ").append(parts.joinToString(" ; "))
            }
        }

        // 3) Virages du meilleur tour (par temps) + g vertical
        val best = s.lapStats.filter { tr.containsKey(it.lap) }.minByOrNull { it.timeMs }
            ?.let { tr[it.lap] }
        // best is the trace of the lap with the smallest timeMs among the laps that have a trace.
        if (best != null) {
            val cs = Corners.find(best)
            // When gv is null, the corners are listed without any vertical-g tag.
            val gv = VertG.ofLap(t.gVert, best)
            if (cs.isNotEmpty()) {
                sb.append("\n  virages du meilleur tour (entrée / mini / sortie km/h, g latéral) : ")
                sb.append(cs.mapIndexed { i, c ->
                    val vv = gv?.let { VertG.atCorner(it, best, c) }
                    // "crest" is labelled as lightening and any other kind as compression. The
                    // sign is always shown, for example -0.35.
                    val tag = vv?.let { (kind, v) ->
                        if (kind == "crest") ", crête (allègement %+.2f g vertical)".format(Locale.ROOT, v)
                        else ", cuvette (compression %+.2f g vertical)".format(Locale.ROOT, v)
                    } ?: ""
                    "V${i + 1} ${c.entryKmh.toInt()}/${c.minKmh.toInt()}/${c.exitKmh.toInt()} " +
                            "${"%.2f".format(Locale.ROOT, c.latG)} g$tag"
                }.joinToString(" ; "))
            }
        }
        return sb.toString()
    }
}
