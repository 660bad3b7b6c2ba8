package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Vidéo affichée dans la zone PRINCIPALE du lecteur : source (GoPro,
 * téléphone, ou importée) + version de la GoPro (light/full).
 */
object VideoMain {
    /** Incrémenté à chaque écriture pour faire recalculer les vues Compose. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Sources utilisables sur cette session (présentes réellement). */
    fun sources(has: Set<String>): List<String> = buildList {
        // Imported keys sort by their number, so "m10" comes after "m2"; a non-numeric suffix
        // sorts as 0.
        if ("light" in has || "full" in has) add("gopro")
        if ("phone" in has) add("phone")
        has.filter { it.startsWith("m") }
            .sortedBy { it.drop(1).toIntOrNull() ?: 0 }
            .forEach { add(it) }
    }

    /** Versions présentes : GoPro (light/full), téléphone, puis vidéos importées. */
    fun versions(has: Set<String>): List<String> =
        listOf("light", "full", "phone").filter { it in has } +
            has.filter { it.startsWith("m") }.sortedBy { it.drop(1).toIntOrNull() ?: 0 }

    /**
     * Full is used only if asked for and present; otherwise light, and full is still used when it
     * is the only GoPro version.
     */
    fun gopro(wantFull: Boolean, has: Set<String>): String? =
        if (wantFull && "full" in has) "full"
        else if ("light" in has) "light"
        else if ("full" in has) "full" else null

    fun resolve(src: String, wantFull: Boolean, has: Set<String>): String? {
        // A saved source that is no longer present falls back to the first available one; null
        // only when the session has no video at all.
        val s = if (src in sources(has)) src else sources(has).firstOrNull() ?: return null
        return if (s == "gopro") gopro(wantFull, has) else s
    }

    fun sourceOf(key: String) = when (key) { "light", "full" -> "gopro"; else -> key }

    fun pip(main: String?, wantFull: Boolean, has: Set<String>): String? {
        val m = main?.let { sourceOf(it) }
        // Light and full both map to "gopro", so the inset never shows the other GoPro version;
        // with fewer than two sources there is no inset.
        val s = sources(has).firstOrNull { it != m } ?: return null
        return if (s == "gopro") gopro(wantFull, has) else s
    }

    // --- accès par session
    fun has(s: TrackSession): Set<String> = buildSet {
        if (s.video.isNotEmpty()) add("light")
        if (s.videoFull.isNotEmpty()) add("full")
        if (s.videoPhone.isNotEmpty()) add("phone")
        MoreVideos.parse(s.videoMore).indices.forEach { add("m$it") }
    }

    /**
     * An empty stored value means the default source "gopro".
     */
    fun src(sid: String): String = Prefs.str("vid_main_$sid").ifEmpty { "gopro" }
    fun wantFull(sid: String): Boolean = Prefs.str("vid_full_$sid") == "1"
    fun setSrc(sid: String, v: String) { Prefs.putStr("vid_main_$sid", v); tick.intValue++ }
    fun setFull(sid: String, v: Boolean) { Prefs.putStr("vid_full_$sid", if (v) "1" else ""); tick.intValue++ }

    /** Surimpression : affichée sur la vidéo principale ? (par défaut ACTIVÉE) */
    var withHud: Boolean
        get() = Prefs.str("vp_hud_on") != "0"
        set(v) { Prefs.putStr("vp_hud_on", if (v) "" else "0"); tick.intValue++ }

    fun key(s: TrackSession): String? = resolve(src(s.id), wantFull(s.id), has(s))
    fun pipKey(s: TrackSession): String? = pip(key(s), wantFull(s.id), has(s))

    /** URI brute d'une clé pour une session (null si absente). */
    fun uriOf(s: TrackSession, k: String?): String? = when {
        k == null -> null
        k == "light" -> s.video.ifEmpty { null }
        k == "full" -> s.videoFull.ifEmpty { null }
        k == "phone" -> s.videoPhone.ifEmpty { null }
        // "m2" reads the imported video at index 2; a non-numeric suffix becomes -1 and yields
        // null.
        k.startsWith("m") -> MoreVideos.parse(s.videoMore).getOrNull(k.drop(1).toIntOrNull() ?: -1)?.uri
        else -> null
    }

    /** Décalage horloge (ms) d'une clé, pour aligner sur la piste. */
    fun startOf(s: TrackSession, k: String?): Long = when {
        k == null -> 0L
        k == "phone" -> s.videoPhoneStartMs
        // Light and full share the session's videoStartMs.
        k.startsWith("m") -> MoreVideos.parse(s.videoMore).getOrNull(k.drop(1).toIntOrNull() ?: -1)?.startMs ?: 0L
        else -> s.videoStartMs
    }
}
