package com.example.pitbox

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import kotlin.math.abs

/**
 * Trace OBD d'une session de piste. Format simple : une ligne d'en-tête, puis une ligne =
 * "t;clé;valeur", t = epoch ms.
 */
object ObdRec {

    private var writer: BufferedWriter? = null

    fun dir(ctx: Context) = File(ctx.filesDir, "obd").apply { mkdirs() }

    /** Démarre (recording=true) ou arrête la capture. */
    @Synchronized
    fun sync(ctx: Context, recording: Boolean) {
        // A start while already recording, or a stop while idle, does nothing.
        if (recording && writer == null) {
            val f = File(dir(ctx), "obd-${System.currentTimeMillis()}.csv")
            writer = BufferedWriter(OutputStreamWriter(
                FileOutputStream(f), Charsets.UTF_8), 8 * 1024).apply {
                write("t;key;value\n")
            }
            // Nom lisible du lecteur OBD, pour savoir quel lecteur a produit la trace.
            runCatching {
                val k = ObdKnown.list.firstOrNull { it.address == Prefs.obdAddress }
                val name = k?.nick.orEmpty().ifBlank { k?.device.orEmpty() }.ifBlank { Obd.connectedName }
                if (name.isNotBlank()) writer?.write(Sensors.obdLine(name))
            }
            RunLog.i("obd", "Trace OBD : départ")
        } else if (!recording && writer != null) close()
    }

    @Synchronized
    fun add(t: Long, key: String, v: Double) {
        try { writer?.write("$t;$key;${"%.3f".format(Locale.ROOT, v)}\n") } catch (_: Exception) {}
    }

    @Synchronized
    fun close() {
        val w = writer ?: return
        try { w.flush(); w.close() } catch (_: Exception) {}
        // The writer is cleared even if close fails, so the next sync can open a new file.
        writer = null
        RunLog.i("obd", "Trace OBD : arrêt")
    }

    /** Une trace -> (t, clé, valeur), en sautant l'en-tête et les lignes illisibles. */
    fun parse(text: String): List<Triple<Long, String, Double>> =
        text.lineSequence().drop(1).mapNotNull { l ->
            val p = l.split(';')
            // A key or value that contains ';' splits into more than 3 parts, so the line is
            // dropped.
            if (p.size == 3) {
                val t = p[0].toLongOrNull() ?: return@mapNotNull null
                val v = p[2].toDoubleOrNull() ?: return@mapNotNull null
                Triple(t, p[1], v)
            } else null
        }.toList()

    // === Helpers purs : alertes & courbes sur une fenêtre de temps. ===

    /** Lignes de la fenêtre [from, to], triées par temps. */
    fun window(rows: List<Triple<Long, String, Double>>, from: Long, to: Long) =
        rows.filter { it.first in from..to }.sortedBy { it.first }

    /** Min/max par clé sur les lignes données. La tension est ignorée tant que le dernier
     *  régime connu est <= 500 tr/min (lecture parasite moteur éteint). */
    fun stats(rows: List<Triple<Long, String, Double>>): Map<String, Pair<Double, Double>> {
        val out = HashMap<String, Pair<Double, Double>>()
        var lastRpm: Double? = null
        // Rows are sorted first so that lastRpm is the latest rpm seen before each volt row.
        for ((_, k, v) in rows.sortedBy { it.first }) {
            if (k == "rpm") lastRpm = v
            // A volt row is still counted when no rpm row has come before it.
            if (k == "volt" && lastRpm != null && lastRpm <= 500) continue
            out[k] = out[k]?.let { (mn, mx) -> minOf(mn, v) to maxOf(mx, v) } ?: (v to v)
        }
        return out
    }

    /** Clés en ALERTE (seuils) avec les max/min vus dans une stats(). */
    fun alerts(st: Map<String, Pair<Double, Double>>, coolMax: Double, oilMax: Double,
               intakeMax: Double, voltMin: Double): Set<String> = buildSet {
        st["coolant"]?.let { if (it.second >= coolMax) add("coolant") }
        st["oil"]?.let { if (it.second >= oilMax) add("oil") }
        st["intake"]?.let { if (it.second >= intakeMax) add("intake") }
        // Voltage alerts on the minimum with a strict <, while the other keys alert on the maximum
        // with >=.
        st["volt"]?.let { if (it.first < voltMin) add("volt") }   // mini bas = alerte
    }

    /** Série (temps ms, valeur) d'une clé, triée — pour les courbes. */
    fun series(rows: List<Triple<Long, String, Double>>, key: String): Pair<LongArray, FloatArray> {
        val r = rows.filter { it.second == key }.sortedBy { it.first }
        return Pair(LongArray(r.size) { r[it].first }, FloatArray(r.size) { r[it].third.toFloat() })
    }

    /** Interpolation LINÉAIRE de (t,v) à l'instant [ms] entre les 2 échantillons qui
     *  l'encadrent. S'ils sont écartés de plus de [gap], ou si [ms] n'est pas encadré,
     *  renvoie la valeur la plus proche (valueAt). */
    fun lerpAt(t: LongArray, v: FloatArray, ms: Long, gap: Long = 5_000L): Float? {
        if (t.isEmpty()) return null
        var lo = 0; var hi = t.size - 1
        // Finds the first index with t >= ms; if every sample is earlier, it stops on the last
        // index.
        while (lo < hi) { val m = (lo + hi) / 2; if (t[m] < ms) lo = m + 1 else hi = m }
        // Covers three cases: ms is at or before the first sample, ms hits a sample exactly, or
        // every sample is before ms.
        if (lo == 0 || t[lo] <= ms) return valueAt(t, v, ms, gap)   // avant/égal au 1er point = nearest
        val t0 = t[lo - 1]; val t1 = t[lo]
        if (t1 - t0 > gap) return valueAt(t, v, ms, gap)            // trou trop grand : pas de lerp
        // Example: t0=1000, t1=2000, values 10 and 20, ms=1500 gives f=0.5 and a result of 15. The
        // coerce guards against a zero divisor.
        val f = (ms - t0).toFloat() / (t1 - t0).coerceAtLeast(1L)
        return v[lo - 1] + (v[lo] - v[lo - 1]) * f
    }

    /** Dernière valeur CONNUE à [ms] (pas d'interpolation), valable tant que l'échantillon
     *  n'est pas plus vieux que [hold]. */
    fun heldAt(t: LongArray, v: FloatArray, ms: Long, hold: Long = 60_000L): Float? {
        if (t.isEmpty()) return null
        var lo = 0; var hi = t.size - 1
        // The mid rounds up so that lo = m always moves forward. The search ends on the last index
        // with t <= ms, or on 0 if there is none.
        while (lo < hi) { val m = (lo + hi + 1) / 2; if (t[m] <= ms) lo = m else hi = m - 1 }
        return when {
            t[lo] <= ms && ms - t[lo] <= hold -> v[lo]          // dernier <= ms, encore frais
            // A time up to 15 s before the first sample takes that first value.
            t[0] > ms && t[0] - ms <= 15_000L -> v[0]           // juste avant le 1er point = départ
            else -> null                                        // hors couverture = pas de point
        }
    }

    /** Valeur de l'échantillon le plus proche de l'instant [ms], dans [gap] ms, sinon null. */
    fun valueAt(t: LongArray, v: FloatArray, ms: Long, gap: Long = 5_000L): Float? {
        if (t.isEmpty()) return null
        var lo = 0; var hi = t.size - 1
        while (lo < hi) { val m = (lo + hi) / 2; if (t[m] < ms) lo = m + 1 else hi = m }
        // A tie in distance goes to the later sample, because the test is a strict <.
        val best = if (lo > 0 && abs(t[lo - 1] - ms) < abs(t[lo] - ms)) lo - 1 else lo
        return if (abs(t[best] - ms) <= gap) v[best] else null
    }

    private fun summaryMax(rows: List<Triple<Long, String, Double>>, k: String) =
        rows.filter { it.second == k }.maxOfOrNull { it.third }
    private fun summaryMin(rows: List<Triple<Long, String, Double>>, k: String) =
        rows.filter { it.second == k }.minOfOrNull { it.third }

    /** Résumé lisible du moteur sur les lignes données. Vide si la trace ne contient rien. */
    fun summary(rows: List<Triple<Long, String, Double>>): String = buildList {
        summaryMax(rows, "rpm")?.let { add("régime maxi ${it.toInt()}") }
        summaryMax(rows, "coolant")?.let { add("eau maxi ${it.toInt()} °C") }
        summaryMax(rows, "intake")?.let { add("air admission maxi ${it.toInt()} °C") }
        summaryMax(rows, "oil")?.let { add("huile maxi ${it.toInt()} °C") }
        summaryMin(rows, "volt")?.let { add("batterie mini ${"%.1f".format(Locale.ROOT, it)} V") }
    }.joinToString(", ")

    /**
     * Lie la trace OBD à la session [s] : trouve le fichier dont la capture recoupe le plus
     * [s.startedAt, s.startedAt + durée], le COPIE sous le nom stable [s.id] + ".obd.csv",
     * ajoute le résumé aux réglages et renseigne le lien.
     * Renvoie la session mise à jour, ou null si aucune trace ne recoupe.
     */
    fun attach(ctx: android.content.Context, s: TrackSession): TrackSession? {
        // A session without a start time is never linked.
        if (s.startedAt <= 0L) return null
        val winFrom = s.startedAt; val winTo = s.startedAt + s.durationMs
        val best = (dir(ctx).listFiles()?.filter { it.name.startsWith("obd-") } ?: emptyList())
            .mapNotNull { f ->
                val rows = runCatching { parse(f.readText()) }.getOrNull()
                    ?: return@mapNotNull null
                // Empty traces are skipped, so first() and last() below cannot throw.
                if (rows.isEmpty()) return@mapNotNull null
                f to rows
            }
            .let { list ->
                list.mapNotNull { (f, rows) ->
                    val from = rows.first().first; val to = rows.last().first
                    // Uses the first and last rows in file order. Example: a capture over 100..500
                    // and a session over 300..900 give 500-300 = 200.
                    val lap = minOf(to, winTo) - maxOf(from, winFrom)
                    // Recoupement positif = la capture RECOUVRE la session (déborder d'un bord est OK).
                    // On prend le plus gros recouvrement.
                    if (lap > 0) Triple(f, rows, lap) else null
                }.maxByOrNull { it.third }
            } ?: return null   // aucune trace ne recoupe la session
        val name = "${s.id}.obd.csv"
        // Attaching again replaces the earlier copy.
        best.first.copyTo(TelemetryStore.file(ctx, name), overwrite = true)
        // The whole file is copied, but the summary only covers rows inside the session window.
        val obdInSession = best.second.filter { (t, _, _) -> t in winFrom..winTo }
        val summary = summary(obdInSession)
        RunLog.i("obd", "Trace OBD jointe à la session (${best.second.size} mesures)")
        return s.copy(
            setup = if (summary.isNotEmpty()) s.setup + ("obd" to summary) else s.setup,
            obdFile = name)
    }
}
