package com.example.pitbox

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.Locale

/** Prévision de la taille des exports vidéo. Estimer comme on encode :
 *  bits/px × px × fps × durée, plus l'audio AAC. Le facteur net de
 *  la méthode est appris de la taille RÉELLE de chaque export → la prévision
 *  auto-calibre son facteur (EMA). */
object VidSize {
    const val BPP = 0.14
    const val AUDIO_BPS = 128_000.0

    var factor: Double
        get() = Prefs.sp.getFloat("vid_size_k", 1f).toDouble()
        set(v) { Prefs.sp.edit().putFloat("vid_size_k", v.toFloat()).apply() }

    data class Src(val w: Int, val h: Int, val fps: Double, val durMs: Long)

    /** Attributs de la source, ou null si illisibles.
     *  FPS via le nombre d'images ÷ durée ; 30 par défaut si absent ou hors
     *  de [5, 300]. */
    fun source(ctx: Context, u: Uri): Src? = runCatching {
        MediaMetadataRetriever().use { mmr ->
            mmr.setDataSource(ctx, u)
            val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: return null
            val fps = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                ?.toLongOrNull()?.takeIf { dur > 0 }?.let { it * 1000.0 / dur }?.takeIf { it in 5.0..300.0 } ?: 30.0
            val (w, h) = VideoOverlay.size(ctx, u)
            Src(w, h, fps, dur)
        }
    }.getOrNull()

    /** Prévision brute en octets (vidéo + audio) — sans appliquer le facteur. */
    fun raw(w: Int, h: Int, fps: Double, durMs: Long, audio: Boolean): Long {
        val bps = w.toDouble() * h * fps * BPP + if (audio) AUDIO_BPS else 0.0
        // Dividing by 8000 turns ms into s and bits into bytes. For 1920×1080 at 30 fps with
        // audio, 8837120 bps over 60000 ms gives 66278400 bytes.
        return (durMs * bps / 8000.0).toLong()
    }

    /** Nouveau facteur = lissage (EMA) entre l'ancien et le ratio réel/brut de
     *  CET export. */
    fun learn(old: Double, raw: Long, real: Long): Double {
        // A missing or empty size leaves the factor unchanged.
        if (raw <= 0 || real <= 0) return old
        // The ratio is clamped before blending, so one outlier export moves the factor at most 40%
        // of the way. Old 1.0 with ratio 2 gives 1.4.
        val r = (real.toDouble() / raw).coerceIn(0.1, 10.0)
        return (0.6 * old + 0.4 * r).coerceIn(0.1, 10.0)
    }

    /** Durée finale de l'export :
     *  ralenti = longueur ÷ vitesse ; cut "best" = meilleur tour +3,99 s devant
     *  et +3,5 s derrière ; "laps" = coupe par plages de tours consécutifs,
     *  +3,99 s devant la première plage, +3,5 s derrière la dernière, filets
     *  intérieurs d'1 s. Plafonnée à la durée source si connue ; l'intro +3,5 s
     *  est comptée quand `intro` est vrai. */
    fun durationMs(
        srcMs: Long, cut: String, picked: Set<Int>,
        laps: List<Pair<Int, Long>>, intro: Boolean,
        slowLenS: Double?, slowSpeed: Float,
    ): Long {
        // Slow motion ignores the cut, the source cap and the intro.
        if (slowLenS != null) return (slowLenS * 1000 / slowSpeed).toLong()
        val len = when (cut) {
            "best" -> laps.filter { it.first > 0 && it.second > 0 }.minByOrNull { it.second }
                ?.let { it.second + 3_990 + 3_500 } ?: srcMs
            "laps" -> {
                val ps = laps.filter { it.first in picked && it.second > 0 }
                    .sortedBy { it.first }
                var total = 0L
                var i = 0
                while (i < ps.size) {
                    var j = i
                    // Extends j over consecutive lap numbers. For laps 2, 3 and 5 of 60 s each:
                    // 120000 + 3990 + 1000, then 60000 + 1000 + 3500, for 189490 ms in total.
                    while (j + 1 < ps.size && ps[j + 1].first == ps[j].first + 1) j++
                    total += ps.subList(i, j + 1).sumOf { p: Pair<Int, Long> -> p.second } +
                             (if (i == 0) 3_990L else 1_000L) +
                             (if (j == ps.size - 1) 3_500L else 1_000L)
                    i = j + 1
                }
                total
            }
            else -> srcMs
        }
        // The source cap applies before the intro is added, so with an intro the result can exceed
        // srcMs by up to 3.5 s.
        return (if (srcMs > 0) minOf(len, srcMs) else len) + if (intro) 3_500L else 0L
    }

    /** Taille prévue formatée (Mo, Go dès 1000). `fr` par défaut si aucune
     *  langue n'est réglée. Retour : (nombre, en Go ?). */
    fun amount(bytes: Long, loc: Locale = Locale.forLanguageTag(Prefs.lang.ifEmpty { "fr" })): Pair<String, Boolean> {
        val mb = bytes / 1_000_000.0
        // Below 1000 MB the value is rounded to whole MB, with a minimum of 1. 1500000000 bytes
        // gives "1,5" with true under fr.
        return if (mb < 1000) Math.round(mb.coerceAtLeast(1.0)).toString() to false
               else String.format(loc, "%.1f", mb / 1000.0) to true
    }

    /** Espace requis : deux fois le mp4 + réserve de 200 Mo. */
    fun needed(bytes: Long): Long = 2L * bytes + 200_000_000L
}
