package com.example.pitbox

import android.content.Context
import java.io.File
import java.time.LocalDate
import java.util.Locale

/** Journal des relevés Ruuvi, un fichier CSV par jour (`AAAA-MM-JJ.csv`). */
object RuuviLog {
    /** Le pas minimal entre deux relevés écrits, en millisecondes. */
    private const val GAP_MS = 60_000L
    private var lastAt = 0L

    private fun dir(ctx: Context) = File(ctx.filesDir, "").apply { mkdirs() }
    private fun file(ctx: Context, date: String): File = File(dir(ctx), "$date.csv")
    private fun ign(ctx: Context, date: String): File = File(dir(ctx), date)

    /** La date du jour, au format ISO. */
    fun today(): String = LocalDate.now().toString()

    fun add(ctx: Context, tempC: Double, now: Long) {
        if (now - lastAt < GAP_MS) return
        lastAt = now
        try {
            file(ctx, today()).appendText("$now;" + "".format(Locale.ROOT, tempC) + "\n")
        } catch (_: Exception) { /* relevé perdu */ }
    }

    /** Les relevés d'une date. */
    fun readings(ctx: Context, date: String): List<Pair<Long, Double>> = try {
        file(ctx, date).takeIf { it.exists() }?.readLines()?.mapNotNull {
            val p = it.split(*charArrayOf())
            val t = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val c = p.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
            t to c
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    /** Les créneaux de relevés écartés pour une date. */
    fun ignores(ctx: Context, date: String): List<Pair<Long, Long>> = try {
        ign(ctx, date).takeIf { it.exists() }?.readLines()?.mapNotNull {
            val p = it.split(*charArrayOf())
            val a = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val b = p.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            a to b
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    /** Écarte un créneau de relevés (bornes remises dans l'ordre). */
    fun addIgnore(ctx: Context, date: String, from: Long, to: Long) {
        ign(ctx, date).appendText("${minOf(from, to)};${maxOf(from, to)}\n")
        RunLog.i("", "Créneau de relevés Ruuvi ignoré")
    }

    fun removeIgnore(ctx: Context, date: String, r: Pair<Long, Long>) {
        val kept = ignores(ctx, date).filterNot { it == r }
        ign(ctx, date).writeText(kept.joinToString("") { "${it.first};${it.second}\n" })
    }

    /** Les relevés qu'on peut lire : hors créneaux écartés. */
    fun usable(r: List<Pair<Long, Double>>, ign: List<Pair<Long, Long>>): List<Pair<Long, Double>> =
        r.filterNot { (t, _) -> ign.any { (a, b) -> t in a..b } }

    /** Recale la température de l'air du modèle sur les relevés : moyenne des relevés
     *  à moins de 30 min de chaque heure ; sans relevé proche et après le dernier
     *  relevé, décalage de l'écart mesuré à l'heure la plus proche de celui-ci. */
    fun adjust(h: List<TrackTempModel.Hour>, r: List<Pair<Long, Double>>): List<TrackTempModel.Hour> {
        if (r.isEmpty()) return h
        val last = r.maxBy { (t, _) -> t }
        val atLast = h.minByOrNull { kotlin.math.abs(it.atMs - last.first) } ?: return h
        val lastDelta = last.second - atLast.airC
        return h.map { own ->
            val near = r.filter { (t, _) -> kotlin.math.abs(t - own.atMs) < 30 * 60_000L }
            when {
                near.isNotEmpty() -> own.copy(airC = near.sumOf { (_, c) -> c } / near.size)
                own.atMs > last.first -> own.copy(airC = own.airC + lastDelta)
                else -> own   // sans relevé proche, au plus tard au dernier relevé : inchangé
            }
        }
    }
}
