package com.example.pitbox

/**
 * Protijazdci na porovnanie: sessiony z ROVNAKEJ dráhy s telemetriou.
 * Pri viacerých sa ich kolá mergnú do JEDNÉHO telemetrického streamu
 * s POSUNUTÝM časom.
 */
object CompareOther {
    const val MAX = 3

    /** laps kľúč pre merge: jedinečný namespace podľa indexu slotu */
    fun key(slot: Int, lap: Int) = (slot + 1) * 1000 + lap
    fun slotOf(key: Int) = if (key >= 1000) key / 1000 - 1 else -1
    fun lapOf(key: Int) = if (key >= 1000) key % 1000 else key

    /** ten istý okruh podľa circuitId. Legacy dni (circuitId prázdne)
     *  padnú späť na názov dráhy. */
    fun sameTrack(a: TrackDay?, b: TrackDay?): Boolean {
        if (a == null || b == null) return false
        // If only one day has a circuitId, the ids are compared and the result is false.
        return if (a.circuitId.isBlank() && b.circuitId.isBlank())
            a.track.isNotBlank() && a.track.trim().equals(b.track.trim(), true)
        else a.circuitId == b.circuitId
    }

    /** vhodní protijazdci: iná session (nie beh) s telemetriou a aspoň jedným
     *  kolom z rovnakej dráhy, najnovšie prvé */
    fun candidates(d: PitData, s: TrackSession): List<TrackSession> {
        val myTrack = d.days.find { it.id == s.dayId }
        val days = d.days.associateBy { it.id }
        return d.sessions
            .filter { it.id != s.id && !it.isRun &&
                      it.telemetry.isNotBlank() && it.lapStats.any { l -> l.lap > 0 } &&
                      sameTrack(myTrack, days[it.dayId]) }
            .sortedWith(compareByDescending<TrackSession> { days[it.dayId]?.date ?: "" }
                .thenByDescending { it.startedAt }
                .thenByDescending { it.number })
    }

    class Merged(val t: Telemetry, val traces: Map<Int, LapTrace>)

    /** own + protijazdci do jedného streamu. Chýbajúca alebo príliš krátka
     *  telemetria sa preskočí (index slotu zostane, no nič neprispeje). */
    fun merge(t: Telemetry, traces: Map<Int, LapTrace>,
              others: List<Pair<Telemetry, List<Int>>?>): Merged {
        if (others.all { it == null }) return Merged(t, traces)
        val parts = ArrayList<Telemetry>()
        parts += t
        val all = LinkedHashMap(traces)
        var offset = t.size
        var lastT = if (t.size > 0) t.t[t.size - 1] else 0L
        others.forEachIndexed { i, o ->
            val (ot, laps) = o ?: return@forEachIndexed
            // The slot index is still consumed here, so later opponents keep their own key range.
            if (ot.size < 2) return@forEachIndexed
            for ((k, tr) in RaceAnalysis.traces(ot, laps))
                // Trace start indices move by offset because this opponent's samples sit after all
                // earlier parts in the joined arrays.
                all[key(i, k)] = LapTrace(key(i, k), tr.first + offset, tr.dist, tr.time, tr.kmh, tr.gLong, tr.gLat)
            // Example: if the previous part ends at lastT 60000 and the opponent starts at 5000,
            // shift is 56000, so its first sample lands at 61000.
            val shift = lastT + 1000L - ot.t[0] // protijazdec štartuje 1s po konci doterajšieho
            parts += Telemetry(LongArray(ot.size) { ot.t[it] + shift },
                ot.lat, ot.lon, ot.kmh, ot.gLong, ot.gLat,
                IntArray(ot.size) { ot.lap[it].let { l -> if (l > 0) key(i, l) else -1 } },
                if (ot.gVert.size == ot.size) ot.gVert
                else FloatArray(if (t.gVert.size == t.size) ot.size else 0))
            offset += ot.size
            lastT = ot.t[ot.size - 1] + shift
        }
        // Jeden spojený stream
        val n = parts.sumOf { it.size }
        val gv = parts.all { it.gVert.size == it.size }
        val al = parts.any { it.alt.size == it.size }
        val tt = LongArray(n); val la = DoubleArray(n); val lo = DoubleArray(n)
        val v = FloatArray(n); val gl = FloatArray(n); val gt = FloatArray(n)
        val lp = IntArray(n); val gz = FloatArray(if (gv) n else 0)
        val ar = FloatArray(if (al) n else 0)
        var at = 0
        for (p in parts) {
            p.t.copyInto(tt, at); p.lat.copyInto(la, at); p.lon.copyInto(lo, at)
            p.kmh.copyInto(v, at); p.gLong.copyInto(gl, at); p.gLat.copyInto(gt, at)
            p.lap.copyInto(lp, at)
            if (gv) p.gVert.copyInto(gz, at)
            if (al) if (p.alt.size == p.size) p.alt.copyInto(ar, at)
                    else ar.fill(Float.NaN, at, at + p.size)
            at += p.size
        }
        return Merged(Telemetry(tt, la, lo, v, gl, gt, lp, gz, ar), all)
    }

    /** kolá protijazdcov s namespace kľúčmi, aby nekolidovali s vlastnými */
    fun stats(own: List<LapStat>, others: List<TrackSession>): List<LapStat> =
        own + others.flatMapIndexed { i, s ->
            (s?.lapStats ?: emptyList()).filter { it.lap > 0 }.map { it.copy(lap = key(i, it.lap)) }
        }

    /** prvá voľná pozícia slotu, -1 keď je plno */
    fun freeSlot(slots: List<String?>): Int = slots.indexOfFirst { it == null }.takeIf { it in 0 until MAX } ?: -1
}
