/*
 * Shows the engine curve stored with a car and lets the user replace it from a file, replace it
 * from a photo that the Claude API reads, or remove it. Both import paths end in the local keep
 * function, which validates, saves, reports and bumps tick. Every change to stored data bumps
 * tick, and tick is read during composition so that Curves.load runs again and sees the new data.
 * busy blocks a second photo request while one is running, and the tools section starts open when
 * the car has no usable curve.
 */
package com.example.pitbox

import android.graphics.RectF
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Garage : la courbe moteur d'une voiture, rangée avec la voiture. Deux voies :
 * photo (Claude lit le graphique) et fichier.
 */
@Composable
fun CarCurveCard(carId: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on carId, so switching to another car resets the counter, the message and the busy
    // flag.
    var tick by remember(carId) { mutableStateOf(0) }
    var msg by remember(carId) { mutableStateOf("") }
    var busy by remember(carId) { mutableStateOf(false) }
    // Une courbe restée sur le téléphone est reprise dans la fiche de la voiture
    LaunchedEffect(carId) {
        // tick is bumped only when migrate returns true, so the load below picks up the curve just
        // moved into the car's record.
        if (Curves.migrate(carId)) {
            tick++
            RunLog.i("garage", "Courbe moteur reprise du téléphone dans la fiche de la voiture")
        }
    }
    // Lu ici pour relire la courbe quand elle change
    tick
    val pts = Curves.load(carId)
    val reading = stringResource(R.string.l367_reading)
    val okFmt = stringResource(R.string.l395_saved)
    val errFmt = stringResource(R.string.l367_read_err)
    // A list with 0 or 1 point counts as a failure: `how` ("fichier" or "photo") goes into the
    // error text and nothing is saved. Otherwise the list is saved and the message shows the
    // count; for example, 12 points gives okFmt formatted with 12.
    fun keep(p: List<Curves.Pt>, how: String) {
        if (p.size < 2) { msg = String.format(errFmt, how); return }
        Curves.save(carId, p)
        tick++
        msg = String.format(okFmt, p.size)
        RunLog.i("garage", "Courbe moteur enregistrée avec la voiture (${p.size} points, $how)")
    }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A thrown exception or a null stream both become "", which parse receives; if that yields
        // fewer than two points, keep reports the file error.
        val txt = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull() ?: ""
        keep(Curves.parse(txt), "fichier")
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // busy is set before the coroutine starts, so the photo button ignores taps until the
        // request ends.
        busy = true; msg = reading
        scope.launch {
            // Encoding runs off the main thread. A null result ends the attempt with the photo
            // error and clears busy, since the final reset below is skipped by the early return.
            val enc = withContext(Dispatchers.IO) { PlanReader.encode(ctx, uri) }
            if (enc == null) { busy = false; msg = String.format(errFmt, "photo"); return@launch }
            // The prompt asks for bare JSON with points and an optional peak block;
            // Curves.fromClaude turns the reply text into points, and keep then applies the same
            // two-point rule as for files.
            val msgs = JSONArray().put(ClaudeApi.userWithFile(enc.first, enc.second,
                "Lis les courbes de couple et de puissance de ce graphique de moteur. Réponds seulement en JSON, sans texte autour : {\"points\":[{\"rpm\":1000,\"nm\":200,\"ch\":40}],\"peak\":{\"ch\":250,\"chRpm\":5500,\"nm\":350,\"nmRpm\":2500}} avec 10 à 20 points réguliers sur toute la courbe ; nm en newton-mètres, ch en chevaux (convertis les kW en ch : × 1,36) ; null si une des deux courbes manque. Lis aussi tous les textes du graphique (titre, légende, notes en dessous) : s'ils donnent la puissance maxi (en ch ou en kW, à tel régime) ou le couple maxi (en Nm, à tel régime), mets ces valeurs dans peak et fais passer tes courbes exactement par ces points : ils priment sur ta lecture des traits. Vérifie les axes : un axe peut être en kW et l'autre en Nm. Sans texte de ce genre, mets peak à null."))
            // Only an Ok result can change the stored curve. Err shows its kind, and any other
            // result shows "?".
            when (val r = ClaudeApi.ask(ctx, "Tu lis des courbes de moteur pour PitBox. Réponds en JSON.",
                "Courbe moteur d'une voiture (Garage).", msgs, 1500)) {
                is ClaudeApi.Result.Ok -> keep(Curves.fromClaude(r.reply.text), "photo")
                is ClaudeApi.Result.Err -> msg = String.format(errFmt, r.kind)
                else -> msg = String.format(errFmt, "?")
            }
            // Reached after each branch of the when, so the button is usable again even after an
            // API error.
            busy = false
        }
    }
    // Saveable per car, so the open state survives recreation. The default is computed only the
    // first time for that carId.
    var tools by rememberSaveable(carId) { mutableStateOf(pts.size < 2) }
    PCard {
        // En-tête : la flèche ouvre/ferme les outils
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f)) { CardTitle(stringResource(R.string.l395_title)) }
            // The label follows the state, so accessibility services announce the action the tap
            // will perform.
            val tlbl = stringResource(if (tools) R.string.l403_hide else R.string.l403_show)
            Text(
                modifier = Modifier
                    .clickable(onClickLabel = tlbl) { tools = !tools }
                    .semantics { contentDescription = tlbl; testTag = "curve_tools" }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                text = if (tools) "▾" else "▸",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // Uses the same two-point threshold as keep; a shorter stored list is shown as no curve.
        if (pts.size >= 2) {
            Canvas(
                modifier = Modifier.fillMaxWidth().aspectRatio(Curves.aspect("4x2")),
                onDraw = {
                    Curves.draw(drawContext.canvas.nativeCanvas,
                        RectF(0f, 0f, size.width, size.height), pts, null, "4x2")
                }
            )
            // Either peak may be null and is then dropped; each present peak is formatted with its
            // two values truncated to Int, and the parts are joined with " · ".
            val (pw, tq) = Curves.peaks(pts)
            HintText(listOfNotNull(
                pw?.let { stringResource(R.string.l395_max_ch, it.first.toInt(), it.second.toInt()) },
                tq?.let { stringResource(R.string.l395_max_nm, it.first.toInt(), it.second.toInt()) }
            ).joinToString(" · "))
        } else {
            HintText(stringResource(R.string.l395_none))
        }
        if (msg.isNotEmpty()) HintText(msg)
        if (tools) {
            PSecondaryButton(stringResource(R.string.l367_photo), {
                if (!busy) photo.launch(PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, Modifier.fillMaxWidth())
            // Any MIME type is accepted; only parse decides whether the content is usable.
            PSecondaryButton(stringResource(R.string.l367_file), { file.launch(arrayOf("*/*")) },
                Modifier.fillMaxWidth())
            if (pts.size >= 2) PSecondaryButton(stringResource(R.string.l395_remove), {
                // forget is followed by a tick bump so the next load returns no curve, and any old
                // status message is cleared.
                Curves.forget(carId); tick++; msg = ""
                RunLog.i("garage", "Courbe moteur retirée de la voiture")
            }, Modifier.fillMaxWidth())
            HintText(stringResource(R.string.l395_hint))
        }
    }
}
