package com.example.pitbox

import android.content.Context
import android.net.Uri

/**
 * Calage automatique d'une vidéo sur la télémétrie de sa session : heure GPS de la caméra,
 * sinon vitesse ou accéléromètre corrélés. La façon dont chaque vidéo a été calée est notée
 * par session, sous "light", "full" ou "m:" suivi de l'adresse d'une vidéo ajoutée.
 */
object AutoCalage {

    /** Début de vidéo retenu et sa méthode ("gps", "speed", "acc"), avec les seuils de [pickOf]. */
    fun pick(c: Gpmf.Compare): Pair<Long, String>? {
        c.byGps?.let { return it to "gps" }
        c.bySpeed?.takeIf { it.second > 0.6 }?.let { return it.first to "speed" }
        c.byAcc?.takeIf { it.second > 0.4 }?.let { return it.first to "acc" }
        return null
    }

    /** Calage des mesures déjà lues d'une vidéo GoPro récupérée ; null sans résultat. */
    fun find(ctx: Context, s: TrackSession, read: Gpmf.Read, full: Boolean): Pair<Long, String>? =
        fetchPair(ctx, s, read, full)

    /**
     * Calage d'une vidéo importée : ses mesures, comparées à la télémétrie autour de l'heure
     * enregistrée [recorded] (null ou 0 : inconnue). Null si l'un des deux manque ou en cas d'échec.
     */
    fun find(ctx: Context, s: TrackSession, uri: Uri, which: String, recorded: Long?): Pair<Long, String>? =
        runCatching {
            val r = Gpmf.read(ctx, uri) ?: return@runCatching null
            val t = HudData.build(ctx, s)?.t ?: return@runCatching null
            pick(Gpmf.compare(r, which, s, t, recorded?.takeIf { it > 0 }))
        }.getOrNull()

    /** Note comment la vidéo [key] de la session a été calée ("gps", "speed", "acc", "clock", "fail"). */
    fun note(sessionId: String, key: String, how: String) = Prefs.putStr("autocal_$sessionId|$key", how)

    /** La note de [note] ; "" s'il n'y en a pas. */
    fun noteOf(sessionId: String, key: String): String = Prefs.str("autocal_$sessionId|$key")

    /** Raison d'un calage impossible : pas de mesures, pas de GPS, ou autre. */
    fun why(r: Gpmf.Read?): String = when {
        r == null -> "nometa"
        !r.hasGps -> "nogps"
        else -> "other"
    }
}
