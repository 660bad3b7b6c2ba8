package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────── Import RaceBox (UNIFIÉ) ───────────────────────
// Canal unique RaceBox/Alfano/VBO :
//   1. Alfano → conversion en CSV RaceBox ;
//   2. VBO → conversion en CSV RaceBox ;
//   3. sinon CSV RaceBox tel quel.
// Renvoie (CSV, fichier analysé) ; un échec est journalisé puis renvoyé.
internal suspend fun readRaceBoxImport(
    ctx: Context,
    file: Pair<Uri, String>
): Result<Pair<String, RaceBoxFile>> = withContext(Dispatchers.IO) {
    // Any exception from reading, detecting, converting or parsing becomes a failure Result.
    runCatching {
        val csv = RaceBoxImport.readText(ctx, file.first)
        // Alfano is tested first, so a file matching both formats goes through Alfano.
        val contenu = if (Alfano.detect(csv)) {
            // Nom affiché du fichier, sinon dernier segment de l'URI.
            val nombre = runCatching {
                // If the query throws or finds no row, the last path segment is used, then "".
                ctx.contentResolver.query(file.first, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: file.first.lastPathSegment ?: ""
            RunLog.i("racebox", "Fichier Alfano reconnu : $nombre")
            Alfano.toRaceBoxCsv(csv, nombre)
        } else if (VboImport.detect(csv)) {
            val v0 = VboImport.parse(csv)
            // Garde-fou miroir : aucun circuit connu près du 1er point GPS alors
            // que son miroir en longitude (-lon) en touche un → on inverse le
            // signe des longitudes.
            val v = if (RaceBox.nearestCircuit(ctx, v0.lat[0], v0.lon[0]) == null &&
                RaceBox.nearestCircuit(ctx, v0.lat[0], -v0.lon[0]) != null) VboImport.flipLon(v0) else v0
            RunLog.i("racebox", "Fichier VBO reconnu : ${v.t.size} mesures")
            VboImport.toRaceBoxCsv(v)
        } else {
            csv
        }
        // For Alfano and VBO, the converted CSV is returned instead of the raw text.
        contenu to RaceBox.parse(contenu)
    }.onFailure { e ->
        RunLog.w("racebox", "Fichier refusé : ${e.javaClass.simpleName} : ${e.message}")
    }
}
