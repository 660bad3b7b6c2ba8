package com.example.pitbox

/**
 * Troços de setor das voltas Alfano e a preferência da fonte dos setores (Alfano ou PitBox).
 */
object AlfanoSplits {
    /** Há fronteiros de calibração (pelo menos dois parciais distintos). */
    fun configured(partials: List<Int>): Boolean = partials.distinct().size >= 2

    /** Troços de setor (s) de cada volta com lap >= 1, mantendo só o MAIOR grupo de voltas com
     *  igual nº de troços, por número de volta — ou vazio. */
    fun splits(t: Telemetry): Map<Int, FloatArray> {
        // Needs one partial per sample; fewer than two samples cannot yield a split.
        if (t.part.size != t.size || t.size < 2) return emptyMap()
        val out = LinkedHashMap<Int, FloatArray>()
        var i = 0
        while (i < t.size) {
            val lap = t.lap[i]
            var j = i
            while (j < t.size && t.lap[j] == lap) j++
            if (lap >= 1) {
                // fim da volta = arranque da seguinte; na última volta, a última amostra
                val end = if (j < t.size) t.t[j] else t.t[j - 1]
                val parts = ArrayList<Float>()
                var start = t.t[i]
                // A change in partial marks a sector boundary. Times are in ms, so boundaries at
                // 0, 12500 and 30000 with end 45000 give 12.5, 17.5 and 15.0 s.
                for (k in i + 1 until j) if (t.part[k] != t.part[k - 1]) {
                    parts.add((t.t[k] - start) / 1000f); start = t.t[k]
                }
                parts.add((end - start) / 1000f)
                // One piece means no boundary was crossed, so the lap is dropped.
                if (parts.size >= 2) out[lap] = parts.toFloatArray()
            }
            i = j
        }
        // conjunto maior = grupo pelo nº de troços (em empate, o primeiro grupo encontrado)
        val majority = out.values.groupingBy { it.size }.eachCount().maxByOrNull { it.value }?.key
            ?: return emptyMap()
        // Laps with a different piece count from the majority are discarded.
        return out.filterValues { it.size == majority }
    }

    // --- preferência local: setores vs. Alfano ---

    fun showAlfano(): Boolean = Prefs.str("sectors_src") == "alfano"

    /**
     * showAlfano is true only for "alfano"; any other stored value counts as PitBox.
     */
    fun setAlfano(v: Boolean) = Prefs.putStr("sectors_src", if (v) "alfano" else "pitbox")
}
