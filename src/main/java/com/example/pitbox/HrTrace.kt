package com.example.pitbox

import android.content.Context
import java.io.File

/**
 * Trace cardio horodatée : mémorise la fréquence cardiaque brute (bpm, au plus
 * 1 échantillon/s) pour pouvoir la situer sur l'axe du temps d'une session. Chiffrée
 * via Secrets. Un fichier `current.enc` dans `noBackupFilesDir` tient la trace en cours ;
 * à l'arrêt, la portion de la session est copiée dans un fichier à part (par id de session).
 */
object HrTrace {
    private var lastAdd = 0L
    private var lastFlush = 0L
    private val buf = ArrayList<Pair<Long, Int>>()          // (ms, bpm)
    private const val KEEP_MS = 12 * 3600_000L              // borne défensive (session longue)

    private fun dir(ctx: Context) = File(ctx.noBackupFilesDir, "cardio-trace").apply { mkdirs() }
    private fun current(ctx: Context) = File(dir(ctx), "current.enc")
    fun file(ctx: Context, sessionId: String) = File(dir(ctx), "$sessionId.enc")

    @Synchronized
    fun add(ctx: Context, t: Long, bpm: Int) {
        // Rejects non-positive bpm and any sample less than 1 s after the last accepted one. A
        // timestamp going backwards gives a negative gap, so it is dropped too.
        if (bpm <= 0 || t - lastAdd < 1000) return
        lastAdd = t
        buf.add(t to bpm)
        // Drops the oldest samples once they are more than 12 h older than the newest one, so the
        // buffer stays bounded.
        while (buf.isNotEmpty() && t - buf.first().first > KEEP_MS) buf.removeAt(0)
        // The file is rewritten at most once per minute of sample time. Samples added since the
        // last write exist only in memory.
        if (t - lastFlush > 60_000) {
            lastFlush = t
            // A failed seal or write is ignored, and the in-memory buffer is kept anyway.
            runCatching { current(ctx).writeText(Secrets.seal(encode(buf))) }
        }
    }

    /** La trace en mémoire, rechargée depuis le fichier courant si elle est vide. */
    @Synchronized
    fun samples(ctx: Context): List<Pair<Long, Int>> {
        // The file is reloaded only when the buffer is empty. The caller gets a copy, not the
        // buffer.
        if (buf.isEmpty()) runCatching {
            val f = current(ctx); if (f.exists()) buf.addAll(decode(Secrets.open(f.readText().trim())))
        }
        return buf.toList()
    }

    fun encode(s: List<Pair<Long, Int>>): String = s.joinToString("\n") { "${it.first};${it.second}" }
    /**
     * Any line that is not exactly two numeric fields is skipped, so an empty text decodes to an
     * empty list.
     */
    fun decode(t: String): List<Pair<Long, Int>> = t.lineSequence().mapNotNull { l ->
        val p = l.split(';'); if (p.size == 2) p[0].toLongOrNull()?.let { a -> p[1].toIntOrNull()?.let { b -> a to b } } else null
    }.toList()

    /** Mesures sur la fenêtre de la session (horodatées en ms). */
    fun window(s: List<Pair<Long, Int>>, from: Long, to: Long) = s.filter { it.first in from..to }

    /**
     * The pair is (max, average), and the average is truncated. For example, 150 and 151 give 150.
     */
    fun summary(s: List<Pair<Long, Int>>): Pair<Int, Int>? =
        if (s.isEmpty()) null else s.maxOf { it.second } to s.map { it.second }.average().toInt()

    /** Range la portion de la trace couvrant la session qui vient de se terminer. */
    fun attach(ctx: Context, s: TrackSession) {
        if (s.startedAt <= 0) return
        val w = window(samples(ctx), s.startedAt, s.startedAt + s.durationMs)
        // Fewer than 10 samples in the window stores nothing, and no summary is written either.
        if (w.size < 10) return
        file(ctx, s.id).writeText(Secrets.seal(encode(w)))
        summary(w)?.let { (mx, avg) -> HrStore.put(ctx, s.id, mx, avg) }
        RunLog.i("cardio", "Cardio : trace de la session rangée (privée, ${w.size} mesures)")
        // Mémorise la ceinture associée à cette session.
        Sensors.keepHrDevice(s.id, Prefs.sp.getString("hr_dev_name", "") ?: "")
    }

    /**
     * Position relative (0..1) de l'instant `at` dans la trace, avec la fréquence cardiaque
     * de la dernière mesure qui le précède, ou null.
     */
    fun atX(trace: List<Pair<Long, Int>>, at: Long?): Pair<Float, Int>? {
        at ?: return null
        if (trace.size < 2) return null
        val t0 = trace.first().first; val t1 = trace.last().first
        if (at !in t0..t1) return null
        val b = (trace.lastOrNull { it.first <= at } ?: trace.first()).second
        // With t0 = 1000, t1 = 5000 and at = 2000, the position is 0.25. The floor of 1 avoids
        // dividing by zero when every timestamp is equal.
        return ((at - t0).toFloat() / (t1 - t0).coerceAtLeast(1)) to b
    }

    /**
     * A missing, unreadable or undecryptable file yields an empty list.
     */
    fun of(ctx: Context, sessionId: String): List<Pair<Long, Int>> = runCatching {
        val f = file(ctx, sessionId)
        if (f.exists()) decode(Secrets.open(f.readText().trim())) else emptyList()
    }.getOrDefault(emptyList())

    /** Sauvegarde : trace de chaque session, en clair (id de session → valeur). */
    fun allPlain(ctx: Context): Map<String, String> =
        (dir(ctx).listFiles() ?: emptyArray()).filter { it.name.endsWith(".enc") && it.name != "current.enc" }
            .mapNotNull { f -> runCatching { f.name.removeSuffix(".enc") to Secrets.open(f.readText().trim()) }.getOrNull() }
            .toMap()

    /** Restaure une trace d'un backup, sans jamais remplacer une trace existante. */
    fun restore(ctx: Context, sessionId: String, plain: String): Boolean {
        // Refuses blank input and never overwrites a file already present.
        val f = file(ctx, sessionId); if (f.exists() || plain.isBlank()) return false
        return runCatching { f.writeText(Secrets.seal(plain)); true }.getOrDefault(false)
    }

    fun delete(ctx: Context, sessionId: String) { runCatching { file(ctx, sessionId).delete() } }
}
