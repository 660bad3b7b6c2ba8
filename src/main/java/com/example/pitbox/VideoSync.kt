package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Synchronisation vidéo ↔ données (télémétrie). Télémètre courant ([curTel]/[curSid]) et demande de
 * positionnement ([seekTel]/[seekN]/[seekAt]) sont des états partagés par un objet unique.
 */
object VideoSync {
    /** Télémètre affiché par la lecture courante (ou `null`). */
    val curTel = mutableStateOf<Long?>(null)

    /** Sid de la session à laquelle appartient [curTel]. */
    @Volatile
    var curSid: String? = null

    /** Temps télémètre demandé par le dernier [seek]. */
    val seekTel = mutableStateOf<Long?>(null)

    // Horodatage (ms) de la dernière demande de positionnement
    @Volatile
    var seekAt = 0L

    val seekN = mutableIntStateOf(0)

    /** Demande à la vidéo de se placer à [telMs] ; ouvre la section vidéo et, si [show], y navigue. */
    fun seek(telMs: Long, show: Boolean = true) {
        seekTel.value = telMs
        seekAt = System.currentTimeMillis()
        // The counter changes on every call, so observers react even when seekTel receives the
        // same value again.
        seekN.intValue = seekN.intValue + 1
        Folds.set("s_video", true)
        if (show) {
            Folds.goTo.value = "s_video"
        }
        RunLog.i("video", "Vidéo demandée à ${Units.lap(telMs)} (marque-page)")
    }

    /**
     * Temps télémètre courant pour la session [sid] : celui du lecteur s'il joue cette session, sinon
     * celui du curseur ramené au début de session ; `null` s'il tombe hors de [0, durationMs].
     */
    fun here(
        sid: String,
        playerSid: String?,
        playerTel: Long?,
        cursorAbs: Long?,
        startedAt: Long,
        durationMs: Long,
    ): Long? {
        // The player time is used only when the player holds this sid and its time is non-null.
        // Otherwise the cursor is used, for example 10 500 − 10 000 = 500.
        val cand = (if (playerSid == sid) playerTel else null)
            ?: cursorAbs?.minus(startedAt)
        // Both bounds are inclusive. An out-of-range time gives null, not a clamped value.
        return cand?.takeIf { it in 0..durationMs }
    }

    /** Temps télémètre (ms) d'une position du fichier après offset de synchro. */
    fun telMs(posMs: Long, recordedAt: Long?, startedAt: Long, shiftS: Double) =
        (recordedAt?.minus(startedAt) ?: 0L) + posMs + (shiftS * 1000).toLong()

    /** Position (ms fichier) d'un temps télémètre. */
    fun posMs(telMs: Long, recordedAt: Long?, startedAt: Long, shiftS: Double): Long {
        // This is the inverse of telMs, using the same truncation. With recordedAt 12 000,
        // startedAt 10 000 and a shift of 1.5 s, tel 5000 maps to position 1500.
        val cut = recordedAt?.minus(startedAt) ?: 0L
        return telMs - cut - (shiftS * 1000).toLong()
    }

    /** Distance au sample d'index ABSOLU [i], s'il tombe dans la fenêtre chargée
     *  ([first]–…) ; hors fenêtre → null. */
    fun cursorDist(i: Int, first: Int, dist: FloatArray): Float? =
        if (i >= first && i < first + dist.size) dist[i - first] else null
}
