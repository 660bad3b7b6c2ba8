/*
 * Calage works out how far a session's telemetry must shift so that it lines up with its video.
 * The Calage object holds the pure arithmetic: it finds line-crossing instants from per-point lap
 * numbers, snaps a shift to the nearest crossing, and applies a shift to a start instant.
 * CalageDialog holds the working shift sh in seconds and loads the crossings off the main thread.
 * It drives a shared PlayerLink and passes either null (cancel or dismiss) or sh, together with
 * that link, to onDone. GoProCalage runs the GoPro comparison, and pickOf turns its result into
 * one candidate start instant.
 */
package com.example.pitbox

import kotlin.math.abs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calage de la télémétrie sur les passages de ligne : décalage de
 * l'ancre de départ d'un chrono.
 */
object Calage {
    /** Instants des franchissements de ligne (premier point dont le
     *  numéro de tour diffère de celui du point précédent). */
    fun lineTimes(lap: IntArray, t: LongArray): List<Long> =
        (1 until lap.size)
            .filter { lap[it] != lap[it - 1] }
            .map { t[it] }

    /**
     * Ajoute à [shiftS] l'écart (s) entre [telMs] et la ligne la plus
     * proche dans le temps parmi [lines] ; sans ligne, [shiftS] inchangé.
     */
    fun snapToLine(shiftS: Double, telMs: Long, lines: List<Long>): Double {
        // The nearest crossing is found by absolute distance; on a tie, minByOrNull keeps the
        // earlier entry in the list.
        val line = lines.minByOrNull { abs(it - telMs) } ?: return shiftS
        // Example: with lines [10_000, 70_000] and telMs 12_500, the nearest is 10_000, so shiftS
        // becomes shiftS − 2.5.
        return (line - telMs) / 1000.0 + shiftS
    }

    /** Nouvel instant de départ : l'instant enregistré (ou, à défaut,
     *  [startedAt]) décalé de [shiftS] secondes. */
    fun newStart(recorded: Long?, startedAt: Long, shiftS: Double): Long =
        (recorded ?: startedAt) + Math.round(1000.0 * shiftS)
}

/** Calage vidéo↔trace : dialog plein écran (lecteur synchrone + pas fin + calage assisté). */
@Composable
fun CalageDialog(
    s: TrackSession, shift0: Double, hud: List<HudItem>,
    onDone: (Double?, PlayerLink) -> Unit,
) {
    val ctx = LocalContext.current
    // The shift is in seconds; every button that changes it rounds the result to 0.1 s.
    var sh by remember { mutableDoubleStateOf(shift0) }
    val link = remember { PlayerLink() }
    val lines = remember { mutableStateOf<List<Long>>(emptyList()) }
    // This is keyed on the session id, so the crossings load once per session. Until they arrive
    // the list stays empty and the line button stays hidden.
    LaunchedEffect(s.id) {
        lines.value = withContext(Dispatchers.IO) { calageLines(ctx, s) }
    }
    // Dismissing the dialog counts as cancelling: onDone receives null instead of a shift.
    Dialog(
        onDismissRequest = { onDone(null, link) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)
                    // Tout défile, boutons Annuler/Enregistrer compris.
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.cal_title), style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold)
                SessionVideoPlayer(s, sh, hud, link)
                Text(stringResource(R.string.cal_video), fontWeight = FontWeight.SemiBold)
                // These steps are milliseconds for the player only; they move the video through
                // link and leave sh unchanged.
                val steps = listOf(-1000L to "◀ 1 s", -100L to "◀ 0,1 s", -33L to "◀ 1 img",
                    33L to "1 img ▶", 100L to "0,1 s ▶", 1000L to "1 s ▶")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    steps.forEach { (dt, l) -> OutlinedButton(onClick = { link.seek(dt) }) { Text(l) } }
                }
                Text(stringResource(R.string.cal_shift, "%+.1f".format(sh)),
                    fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rounding after each add keeps sh on tenths despite floating-point drift.
                    // Example: 0.3 + 0.1 gives 0.4000000000000001, ×10 rounds to 4, so sh becomes
                    // 0.4.
                    listOf(-5.0, -1.0, -0.1, 0.1, 1.0, 5.0).forEach { d ->
                        OutlinedButton(onClick = { sh = Math.round((sh + d) * 10) / 10.0 }) {
                            Text("%+.1f s".format(d))
                        }
                    }
                }
                HintText(stringResource(R.string.cal_hint))
                if (lines.value.isNotEmpty()) {
                    PSecondaryButton(stringResource(R.string.cal_line), {
                        // Tap au croisement exact de la ligne sur l'image → décalage inféré.
                        val tel = VideoSync.telMs(link.pos.longValue, link.recorded.value, s.startedAt, sh)
                        // The player position is converted to a telemetry instant under the
                        // current shift, snapped to the nearest crossing, then rounded to 0.1 s.
                        sh = Math.round(Calage.snapToLine(sh, tel, lines.value) * 10) / 10.0
                        RunLog.i("video", "Calage sur le passage de ligne : ${"%+.1f".format(sh)} s")
                    }, Modifier.fillMaxWidth())
                }
                // The assisted GoPro result replaces sh outright instead of adding to it.
                GoProCalage(s, link) { sh = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    PSecondaryButton(stringResource(R.string.common_cancel),
                        { onDone(null, link) }, Modifier.weight(1f))
                    // Only this button hands the edited shift back; the dialog itself stores
                    // nothing.
                    PButton(stringResource(R.string.cal_save),
                        { onDone(sh, link) }, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Calage assisté GoPro : compare les mesures de la vidéo à la trace pour proposer
 * un décalage.
 */
@Composable
private fun GoProCalage(s: TrackSession, link: PlayerLink, onShift: (Double) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The source depends on which file the player is showing, so switching files changes videoUri.
    val which = link.which.value      // "light" | "full"
    val videoUri = when (which) { "light" -> s.video; "full" -> s.videoFull; else -> "" }
    // Nothing in the assisted section is drawn without both a video for the shown file and
    // telemetry.
    if (videoUri.isEmpty() || s.telemetry.isEmpty()) return
    // All four states are keyed on videoUri, so switching between light and full starts from a
    // fresh, untried state.
    val busy = remember(videoUri) { mutableStateOf(false) }
    val res = remember(videoUri) { mutableStateOf<Gpmf.Compare?>(null) }
    val none = remember(videoUri) { mutableStateOf(false) }
    val tried = remember(videoUri) { mutableStateOf(false) }
    Text(stringResource(R.string.cal_gp_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.cal_gp_hint))
    PSecondaryButton(
        stringResource(if (busy.value) R.string.cal_gp_busy else R.string.cal_gp_run),
        {
            // Clearing every state before the launch hides any stale result and confirmation while
            // the new comparison runs; the button stays disabled while busy is true.
            busy.value = true; none.value = false; res.value = null; tried.value = false
            scope.launch { goProCalage(ctx, s, videoUri, which, res, none, busy) }
        }, Modifier.fillMaxWidth(), enabled = !busy.value,
    )
    if (none.value) HintText(stringResource(R.string.cal_gp_none))
    val c = res.value ?: return
    // Without a result that passes the thresholds in pickOf, no shift is proposed.
    val pick = pickOf(c) ?: return
    // Méthode retenue : GPS daté, sinon vitesse corrélée, sinon accéléromètre.
    val by = stringResource(when {
        c.byGps != null -> R.string.cal_gp_by_gps
        // The label follows the same order and speed threshold as pickOf. When neither GPS nor
        // speed qualifies, a non-null pick can only come from the accelerometer.
        c.bySpeed?.takeIf { it.second > 0.6 } != null -> R.string.cal_gp_by_speed
        else -> R.string.cal_gp_by_acc
    })
    // The shift is measured from the current anchor, with the same fallback to startedAt that
    // Calage.newStart uses.
    val curEp = link.recorded.value ?: s.startedAt
    // Example: pick − curEp = 2_340 ms, divided by 100 gives 23.4, which rounds to 23, so sh is
    // 2.3 s.
    val sh = Math.round((pick - curEp) / 100.0) / 10.0   // 0,1 s près
    Text(stringResource(R.string.cal_gp_found, by, "%+.1f s".format(sh)), fontFamily = FontFamily.Monospace)
    PButton(stringResource(R.string.cal_gp_try, "%+.1f s".format(sh)), {
        // Trying applies the shift to the dialog at once; it is kept only if the user then saves.
        onShift(sh); tried.value = true
        RunLog.i("gopro", "Calage des mesures GoPro essayé : ${"%+.1f".format(sh)} s")
    }, Modifier.fillMaxWidth())
    // Confirmation après essai.
    if (tried.value) HintText(stringResource(R.string.cal_gp_tried))
    // Diagnostic détaillé en mode expert.
    if (Prefs.expert) HintText(stringResource(
        R.string.gm_result,
        stringResource(if (c.kind == "light") R.string.gpv_v_light else R.string.gpv_v_full),
        c.model.ifBlank { "?" }, c.gpsPoints, c.accPoints,
        sec(s, c.current), sec(s, c.byGps),
        c.bySpeed?.let { "${sec(s, it.first)} (${"%.2f".format(it.second)})" } ?: "–",
        c.byAcc?.let { "${sec(s, it.first)} (${"%.2f".format(it.second)})" } ?: "–",
    ))
}

/**
 * Shows an instant as an offset from session start. Example: startedAt + 1_240 gives "+1.2 s";
 * null gives "–".
 */
private fun sec(s: TrackSession, v: Long?): String =
    v?.let { "%+.1f s".format((it - s.startedAt) / 1000.0) } ?: "–"

/**
 * Meilleur candidat du calage : GPS daté, sinon vitesse (corrélation > 0,6),
 * sinon accéléromètre (corrélation > 0,4), sinon aucun.
 */
fun pickOf(c: Gpmf.Compare): Long? {
    // A dated GPS match is taken without any correlation check.
    if (c.byGps != null) return c.byGps
    // The speed match counts only above 0.6 correlation; exactly 0.6 is rejected.
    val sp = c.bySpeed?.takeIf { it.second > 0.6 }
    if (sp != null) return sp.first
    // Example: bySpeed with 0.55 and byAcc with 0.5 gives the accelerometer instant, because only
    // the accelerometer clears its own threshold of 0.4.
    val ac = c.byAcc?.takeIf { it.second > 0.4 }
    if (ac != null) return ac.first
    return null
}
