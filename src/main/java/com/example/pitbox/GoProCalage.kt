package com.example.pitbox

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compare les mesures GoPro du fichier [uri] à la télémétrie de la séance ; `null` si l'un des deux
 * manque ou en cas d'échec. Le début vidéo n'est transmis que s'il est connu (> 0).
 */
private fun goProCompare(ctx: Context, session: TrackSession, uri: String, which: String): Gpmf.Compare? =
    runCatching {
        val t = HudData.build(ctx, session)?.t
        val g = Gpmf.read(ctx, Uri.parse(uri))
        // Telemetry is built and the GoPro file is read before either is checked, so both are
        // always attempted.
        if (g == null || t == null) null
        else if (session.videoStartMs > 0L) Gpmf.compare(g, which, session, t, session.videoStartMs)
        else Gpmf.compare(g, which, session, t, null)
    }.getOrNull()

/** Lance la comparaison hors du thread principal, la logge et met à jour l'état de l'écran. */
internal suspend fun goProCalage(ctx: Context, session: TrackSession, uri: String, which: String, res: MutableState<Gpmf.Compare?>, none: MutableState<Boolean>, busy: MutableState<Boolean>) {
    // Reading the file and telemetry happens on IO. Failures already arrive as null, so nothing
    // here needs catching.
    val c = withContext(Dispatchers.IO) { goProCompare(ctx, session, uri, which) }
    res.value = c
    c?.let {
        RunLog.i("gopro", "Calage par les mesures GoPro ($which) : heure GPS ${it.byGps != null}, vitesse ${it.bySpeed?.second}, accéléro ${it.byAcc?.second}")
    }
    // True when there is no comparison or pickOf finds nothing usable in it.
    none.value = (res.value == null || res.value?.let { pickOf(it) } == null)
    // Cleared last, after res and none, so the screen sees the final result when it stops waiting.
    busy.value = false
}
