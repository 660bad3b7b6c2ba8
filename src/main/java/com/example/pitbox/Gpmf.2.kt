package com.example.pitbox

import android.net.Uri

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Essai : lit les mesures GoPro (GPMF) des vidéos de la session, les compare à la télémétrie
 * et propose de reprendre le calage trouvé.
 */
@Composable
fun GpmfTestSection(s: TrackSession) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var out by remember { mutableStateOf(emptyList<Gpmf.Compare>()) }
    var none by remember { mutableStateOf(emptyList<String>()) }

    // Only "light" and "full" are used as kinds. An empty URI string means that version is absent.
    val versions = listOfNotNull(
        s.video.takeIf { it.isNotEmpty() }?.let { "light" to it },
        s.videoFull.takeIf { it.isNotEmpty() }?.let { "full" to it },
    )
    // Rien à comparer sans vidéo ni télémétrie.
    if (versions.isEmpty() || s.telemetry.isEmpty()) return

    Text(stringResource(R.string.gm_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.gm_hint))
    PSecondaryButton(
        stringResource(if (busy) R.string.gm_busy else R.string.gm_run),
        remember(scope, ctx, s, versions) {
            {
                // Set before launching so the button, enabled only while !busy, blocks a second
                // run until results are in.
                busy = true
                scope.launch {
                    val res = withContext(Dispatchers.IO) {
                        // If HudData.build throws or returns null, t is null and every version
                        // ends up in "none", even when its file holds GPMF data.
                        val t = runCatching { HudData.build(ctx, s)?.t }.getOrNull()
                        versions.map { (kind, uri) ->
                            kind to Gpmf.read(ctx, Uri.parse(uri))?.let { r ->
                                t?.let { Gpmf.compare(r, kind, s, it, s.videoStartMs.takeIf { ms -> ms > 0L }) }
                            }
                        }
                    }
                    out = res.mapNotNull { it.second }
                    // Kinds whose read or compare gave null, shown as "no measurements" below.
                    none = res.filter { it.second == null }.map { it.first }
                    out.forEach { c ->
                        RunLog.i(
                            "gopro",
                            "Essai mesures GoPro (${c.kind}, ${c.model}) : GPS ${c.gpsPoints} pts, accéléro " +
                                "${c.accPoints} pts, heure GPS ${c.byGps?.let { (it - s.startedAt) / 1000.0 }}, " +
                                "vitesse ${c.bySpeed?.let { (it.first - s.startedAt) / 1000.0 }}, " +
                                "accéléro ${c.byAcc?.let { (it.first - s.startedAt) / 1000.0 }}, " +
                                "actuel ${c.current?.let { (it - s.startedAt) / 1000.0 }}"
                        )
                    }
                    none.forEach { k ->
                        RunLog.i("gopro", "Essai mesures GoPro ($k) : aucune mesure dans le fichier")
                    }
                    busy = false
                }
            }
        },
        Modifier.fillMaxWidth(),
        !busy,
    )

    for (k in none) {
        HintText(
            stringResource(
                R.string.gm_none,
                stringResource(if (k == "light") R.string.gpv_v_light else R.string.gpv_v_full),
            )
        )
    }

    out.forEach { c ->
        // Décalage (s) d'un instant par rapport au début de la session.
        fun sec(v: Long?): String = v?.let { String.format("%+.1f s", (it - s.startedAt) / 1000.0) } ?: "–"

        Text(
            stringResource(
                R.string.gm_result,
                stringResource(if (c.kind == "light") R.string.gpv_v_light else R.string.gpv_v_full),
                c.model.ifBlank { "?" },
                c.gpsPoints,
                c.accPoints,
                sec(c.current),
                sec(c.byGps),
                c.bySpeed?.let { "${sec(it.first)} (${String.format("%.2f", it.second)})" } ?: "–",
                c.byAcc?.let { "${sec(it.first)} (${String.format("%.2f", it.second)})" } ?: "–",
            ),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )

        // Heure GPS d'abord, sinon vitesse ou accéléro s'ils sont assez sûrs.
        val pick = c.byGps
            ?: c.bySpeed?.takeIf { it.second > 0.6 }?.first
            ?: c.byAcc?.takeIf { it.second > 0.4 }?.first
        // The GPS time is taken whatever its quality. A speed match needs a score above 0.6 and an
        // accelerometer match above 0.4, or no button is shown.
        if (pick != null) {
            PButton(
                stringResource(R.string.gm_use, sec(pick)),
                remember(s, pick, c) {
                    {
                        // The session is read again from Repo so that fields changed since s was
                        // captured are kept. If it is gone, nothing is saved but the log line is
                        // still written.
                        Repo.data.sessions.firstOrNull { it.id == s.id }?.let {
                            Repo.saveSession(it.copy(gpmfStartMs = pick))
                        }
                        RunLog.i("gopro", "Calage pris dans les mesures de la GoPro (${c.kind}) : ${sec(pick)}")
                    }
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
}
