package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject

/** Slow-motion ciblé : séquences (at/len/vitesse) par session, avec rampes 0,8 s et gradins
 *  50 ms — même courbe que Media3 appliquera via SlowMoSpeed.
 *  Stockage : Prefs, clé slowseq_<sid>. */
object SlowMo {
    const val RAMP_MS = 800L   // rampes douces : 0,8 s
    const val STEP_MS = 50L

    /** Bump à chaque sauvegarde. */
    val tick = mutableIntStateOf(0)

    data class Seq(val atMs: Long, val lenMs: Long = 3000, val speed: Float = 0.25f)

    /** Courbe de vitesse [(temps ms, vitesse)] — départ toujours à 1. */
    fun steps(seqs: List<Triple<Long, Long, Float>>): List<Pair<Long, Float>> {
        val out = ArrayList<Pair<Long, Float>>()
        out += 0L to 1f
        var prevOutEnd = Long.MIN_VALUE
        for ((at, len, sp0) in seqs.sortedBy { it.first }) {
            // Speed is clamped to 0.1..1, so sequences only slow down. The 0.1 floor also keeps
            // outDuration from dividing by zero.
            val sp = sp0.coerceIn(0.1f, 1f)
            // Rampe d'entrée de 0,8 s avant at, raccourcie pour ne pas chevaucher
            // la sortie de la zone précédente (la sortie, elle, ne bouge jamais).
            val pin = maxOf(at - RAMP_MS, prevOutEnd, 0L)
            // With at=2000 and nothing before, pin=1200 and nIn=16. At sp=0.25 the first step at
            // 1200 is about 0.956x. If the previous exit ended at 1700, only 6 steps remain.
            val nIn = ((at - pin) / STEP_MS).coerceAtLeast(0L)
            var t = pin
            for (k in 0 until nIn) {  // entrée lissée : 1 → sp
                val f = ((k + 1f) / (nIn + 1f))
                out += t to (1f + (sp - 1f) * f)
                t += STEP_MS
            }
            // A sequence starting before video zero begins at 0.
            out += maxOf(at, 0L) to sp           // top départ
            val end = at + len
            // 16 steps of 50 ms fill exactly RAMP_MS.
            for (k in 0 until 16) {              // sortie lissée : sp → 1 sur la rampe fixe
                val f = ((k + 1f) / 17f)
                out += (end + k * STEP_MS) to (sp + (1f - sp) * f)
            }
            out += (end + RAMP_MS) to 1f         // top reprise : retour 1,0x net
            prevOutEnd = end + RAMP_MS
        }
        // Negative times are dropped. On a duplicate time, the point added last wins, so a later
        // sequence can override the initial 1x at 0.
        return out.filter { it.first >= 0 }.groupBy { it.first }.map { (k, v) -> k to v.last().second }.sortedBy { it.first }
    }

    /**
     * Returns 1x before the first point or when the list is empty.
     */
    fun speedAt(steps: List<Pair<Long, Float>>, ms: Long): Float =
        steps.lastOrNull { it.first <= ms }?.second ?: 1f

    /**
     * Null once past the last change.
     */
    fun nextChange(steps: List<Pair<Long, Float>>, ms: Long): Long? =
        steps.firstOrNull { it.first > ms }?.first

    /** Durée de sortie réelle. */
    fun outDuration(steps: List<Pair<Long, Float>>, durMs: Long): Long {
        var out = 0.0
        for (i in steps.indices) {
            val a = steps[i].first.coerceAtMost(durMs)
            val b = (steps.getOrNull(i + 1)?.first ?: durMs).coerceAtMost(durMs)
            if (b > a) out += (b - a).toDouble() / steps[i].second
        }
        return out.toLong()
    }

    /** Séquences en temps vidéo (décalées de videoZeroMs). */
    fun inVideo(seqs: List<Seq>, videoZeroMs: Long): List<Triple<Long, Long, Float>> =
        seqs.map { Triple(it.atMs - videoZeroMs, it.lenMs, it.speed) }

    fun toJson(seqs: List<Seq>): String = JSONArray().apply {
        seqs.forEach {
            put(JSONObject().put("at", it.atMs).put("len", it.lenMs).put("sp", it.speed.toDouble()))
        }
    }.toString()

    /**
     * Any parse error yields an empty list, and a blank string is read as no sequences.
     */
    fun fromJson(s: String): List<Seq> = try {
        val a = JSONArray(s.ifBlank { "[]" })
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Seq(o.getLong("at"), o.optLong("len", 3000), o.optDouble("sp", 0.25).toFloat())
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * A Prefs failure is treated as no sequences.
     */
    fun of(sid: String): List<Seq> = fromJson(runCatching { Prefs.str("slowseq_$sid") }.getOrDefault("")).sortedBy { it.atMs }
    /**
     * The tick bump lets Compose readers reload after each save.
     */
    fun save(sid: String, l: List<Seq>) { Prefs.putStr("slowseq_$sid", toJson(l.sortedBy { it.atMs })); tick.intValue++ }
}
