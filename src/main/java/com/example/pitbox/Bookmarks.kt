package com.example.pitbox

import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import org.json.JSONArray
import org.json.JSONObject

/** Marque-pages : instants posés pendant l'enregistrement, en ms d'horloge.
 *  Stockés en JSON dans les préférences. */
object Bookmarks {
    private const val KEY = "bookmarks"
    /** Compteur incrémenté à chaque modification des marque-pages. */
    val tick = mutableIntStateOf(0)

    /** Instant (ms d'horloge) du dernier marque-page posé. */
    val flash = mutableLongStateOf(0L)

    /** Triple pulsation de confirmation vibrée à la pose d'un marque-page. */
    val TRIPLE = longArrayOf(0, 140, 90, 140, 90, 140)

    /**
     * Any malformed stored value yields an empty list instead of throwing, and an unset key parses
     * as "[]".
     */
    fun all(): List<Long> = runCatching {
        val a = JSONArray(Prefs.str(KEY).ifEmpty { "[]" })
        (0 until a.length()).map { a.getLong(it) }
    }.getOrElse { emptyList() }

    /** Pose un marque-page à [atMs] (200 au plus sont conservés), avec sa nature et
     *  son libellé si [kind] est donné, l'écrit dans le journal et confirme par une
     *  vibration. */
    fun add(atMs: Long, kind: String = "") {
        // The list is not sorted or deduplicated here, so the 200 kept are the most recently
        // added, not the latest instants.
        Prefs.putStr(KEY, JSONArray(all().plus(atMs).takeLast(200)).toString())
        if (kind.isNotEmpty()) {
            setKind(atMs, kind)
            setName(atMs, PitBoxApp.instance.let { app ->
                AppLocale.wrap(app).getString(kindName(kind))
            })
        }
        tick.intValue++
        RunLog.i("depart", "📍 Marque-page posé")
        val ctx = PitBoxApp.instance
        // This holds the wall-clock time of the call, not atMs.
        flash.longValue = System.currentTimeMillis()
        // Failures are swallowed so a missing or failing vibrator never undoes the bookmark, which
        // is already saved.
        runCatching {
            val vib = ctx.getSystemService(Vibrator::class.java)
            // Timings alternate with amplitudes: three 140 ms pulses at full amplitude with 90 ms
            // gaps, 600 ms in all. A repeat of -1 plays it once.
            vib?.vibrate(VibrationEffect.createWaveform(TRIPLE, intArrayOf(0, 255, 0, 255, 0, 255), -1))
        }
    }

    /** Marque-pages de la session, en ms depuis son début (filtre + recalcul). */
    fun inSession(marks: List<Long>, startedAt: Long, durationMs: Long): List<Long> =
        if (startedAt <= 0 || durationMs <= 0) emptyList()
        else marks.filter { it in startedAt..(startedAt + durationMs) }.map { it - startedAt }.sorted()

    /** Ajoute une marque sans vibration ni retour visuel, en gardant la liste triée.
     *  Sans effet si elle existe déjà. */
    fun addQuiet(atMs: Long) {
        // A duplicate returns before anything is written or tick changes.
        if (atMs in all()) return
        // Sorting before takeLast makes the cap keep the 200 latest instants.
        Prefs.putStr(KEY, JSONArray(all().plus(atMs).sorted().takeLast(200)).toString())
        tick.intValue++
        RunLog.i("depart", "📍 Marque-page ajouté après coup")
    }

    /** Supprime un marque-page avec son nom, sa position initiale, sa nature et sa
     *  note vocale. */
    fun remove(atMs: Long) {
        Prefs.putStr(KEY, JSONArray(all().filter { it != atMs }).toString())
        setName(atMs, ""); setOrig(atMs, null); setKind(atMs, ""); VoiceNote.delete(atMs)
        tick.intValue++
    }

    // --- Nature du marque-page

    private fun kinds(): JSONObject =
        runCatching { JSONObject(Prefs.str("bookmark_kind").ifEmpty { "{}" }) }
            .getOrElse { JSONObject() }

    /**
     * Every per-bookmark map is keyed by atMs as a decimal string.
     */
    fun kind(atMs: Long): String = kinds().optString(atMs.toString(), "")

    fun setKind(atMs: Long, k: String) {
        val o = kinds()
        if (k.isBlank()) o.remove(atMs.toString()) else o.put(atMs.toString(), k)
        Prefs.putStr("bookmark_kind", o.toString())
    }

    /** Libellé court (ressource) d'une nature. */
    fun kindName(k: String): Int = when (k) {
        "bad" -> R.string.mk_k_bad
        "good" -> R.string.mk_k_good
        else -> R.string.mk_k_voice
    }

    // --- Position initiale d'un marque-page

    private fun origs(): JSONObject =
        runCatching { JSONObject(Prefs.str("bookmark_orig").ifEmpty { "{}" }) }
            .getOrElse { JSONObject() }

    /** Position de pose originelle du marque-page, avant tout déplacement. */
    fun orig(atMs: Long): Long? = origs().optLong(atMs.toString(), 0).takeIf { it > 0 && it != atMs }

    private fun setOrig(atMs: Long, o: Long?) {
        val j = origs()
        // An origin equal to atMs is removed, matching orig(), which reads it as absent.
        if (o != null && o != atMs) j.put(atMs.toString(), o) else j.remove(atMs.toString())
        Prefs.putStr("bookmark_orig", j.toString())
    }

    /**
     * La position initiale, après un déplacement de [from] vers [to], étant donné
     * celle de [from] avant ce déplacement ; null si elle retombe sur [to].
     */
    fun origAfterMove(from: Long, fromOrig: Long?, to: Long): Long? {
        // For example, a mark placed at 1000 and moved to 1500 keeps origin 1000 when moved on to
        // 2000. Moving it back to 1000 gives null.
        val o = fromOrig ?: from
        return o.takeIf { it != to }
    }

    /** Ramène le marque-page à sa pose initiale. */
    fun reset(atMs: Long) {
        // With no stored origin there is nothing to restore.
        val o = orig(atMs) ?: return
        move(atMs, o)
    }

    // --- Nom donné à un marque-page

    private fun names(): JSONObject =
        runCatching { JSONObject(Prefs.str("bookmark_names").ifEmpty { "{}" }) }
            .getOrElse { JSONObject() }

    fun name(atMs: Long): String = names().optString(atMs.toString(), "")

    fun setName(atMs: Long, n: String) {
        val o = names()
        if (n.isBlank()) o.remove(atMs.toString()) else o.put(atMs.toString(), n.trim())
        Prefs.putStr("bookmark_names", o.toString())
        tick.intValue++
    }

    // --- Quels marque-pages apparaissent dans la vidéo (tous par défaut) : on
    //     stocke ceux qui en sont exclus ---

    private fun offSet(): Set<Long> =
        Prefs.str("bookmark_off").split(',').mapNotNull { it.toLongOrNull() }.toSet()

    /** Le marque-page figure-t-il dans la vidéo ? */
    fun inVideo(atMs: Long): Boolean = atMs !in offSet()

    fun setInVideo(atMs: Long, on: Boolean) {
        val off = offSet()
        // The set keeps the parse order and appends new entries, so the cap drops the oldest
        // exclusions.
        val next = if (on) off - atMs else off + atMs
        // Plafonné aux 300 dernières entrées.
        Prefs.putStr("bookmark_off", next.toList().takeLast(300).joinToString(","))
        tick.intValue++
    }

    /** Repositionne un marque-page à l'instant corrigé (position initiale, nom, nature,
     *  note vocale et « non dans la vidéo » suivent ; abandon si une autre marque
     *  occupe déjà cet instant). */
    fun move(from: Long, to: Long) {
        // Returns before any write, so an unmoved mark keeps its origin.
        if (from == to) { RunLog.d("depart", "Marque-page : déjà à cet endroit"); return }
        RunLog.i("depart", "Marque-page recalé de ${to - from} ms")
        // Read first, because the clearing calls below erase the entries stored under from.
        val n = name(from); val off = !inVideo(from)
        // Le « orig » de [from] doit être lu avant que [setOrig] ci-dessous ne l'efface.
        val o = origAfterMove(from, orig(from), to)
        // On conflict nothing is written and the computed origin is discarded.
        if (to in all()) return
        // Positions keep their order and are not re-sorted.
        Prefs.putStr(KEY, JSONArray(all().map { if (it == from) to else it }).toString())
        setOrig(from, null); setOrig(to, o)
        setName(from, ""); if (n.isNotBlank()) setName(to, n)
        val k = kind(from); if (k.isNotEmpty()) { setKind(from, ""); setKind(to, k) }
        VoiceNote.move(from, to)
        // The exclusion moves with the mark: from leaves the excluded set and to joins it.
        if (off) { setInVideo(from, true); setInVideo(to, false) }
        tick.intValue++
    }

    /** Les points d'une session, dans leur ordre, avec l'intitulé de chacun (celui
     *  donné, ou [def] à défaut), hors ceux masqués dans la vidéo. */
    fun forVideo(s: TrackSession, def: (Int) -> String): List<Pair<Long, String>> =
        named(inSession(all(), s.startedAt, s.durationMs),
            { name(s.startedAt + it) }, def).filter { inVideo(s.startedAt + it.first) }

    /** Chaque marque avec son nom, ou le nom par défaut [def] (numéroté à partir de 1),
     *  dans l'ordre de [marks]. */
    fun named(marks: List<Long>, nameOf: (Long) -> String, def: (Int) -> String): List<Pair<Long, String>> =
        marks.mapIndexed { i, m -> m to (nameOf(m).ifBlank { def(i + 1) }) }

    /** Décale un marque-page de [deltaMs], borné à la session. */
    fun shifted(atMs: Long, deltaMs: Long, startedAt: Long, durationMs: Long): Long =
        (atMs + deltaMs).coerceIn(startedAt, startedAt + durationMs)
}
