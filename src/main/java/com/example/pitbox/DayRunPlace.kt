package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Préremplit le nom de piste d'une course à partir des coordonnées, sans
 * jamais écraser un nom déjà saisi (champ vide ou valeur par défaut).
 */
internal suspend fun fillRunPlace(
    runDefault: String,
    ctx: Context,
    lat: MutableState<Double?>,
    lon: MutableState<Double?>,
    kind: MutableState<String>,
    track: MutableState<String>
) {
    // Coordinates are read once, so later edits do not change this lookup.
    val la = lat.value
    val lo = lon.value
    if (kind.value != "run") return
    if (track.value.isNotBlank() && track.value != runDefault) return
    if (la == null || lo == null) return
    // The locality lookup runs on the IO dispatcher, off the main thread.
    val place = withContext(Dispatchers.IO) { RunPlace.locality(ctx, la, lo) }
    // Le nom a pu être saisi à la main pendant la recherche : on ne l'écrase pas.
    if (place != null && (track.value.isBlank() || track.value == runDefault)) {
        track.value = ctx.getString(R.string.run_at, place)
    }
}
