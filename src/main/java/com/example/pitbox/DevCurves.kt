/*
 * Developer trial screen that reads torque and power curve points from a picked text file or from
 * a chart photo sent to Claude, shows them as editable text, draws one chart and lets the user
 * keep the points for a given car. Both pickers fill pts and text, and typing in the field
 * reparses only pts. The chart is drawn at the live rpm from Obd when one exists, otherwise at a
 * slider value. busy is raised only around the photo request, and the kept-car set is read once
 * from Curves.load and then changed only by the keep and forget buttons.
 */
package com.example.pitbox

import android.graphics.RectF
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Essai lecture de courbes : depuis un fichier texte, ou par Claude sur la
 *  photo d'un graphique. Le tracé se construit au RPM en cours si la voiture
 *  est branchée, sinon au RPM simulé. */
@Composable
fun CurvesTrialPane() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // pts feeds the chart, the slider bounds and Curves.save, and text is its editable form. Both
    // pickers set both values, while typing only reparses pts, so the field keeps exactly what was
    // typed.
    var pts by remember { mutableStateOf<List<Curves.Pt>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    // True only while a photo is being read, which disables both pick buttons so a second request
    // cannot start on top of the first.
    var busy by remember { mutableStateOf(false) }
    // Starting value for the slider, which appears only once there are two or more points and is
    // then bounded by their first and last rpm.
    var sim by remember { mutableFloatStateOf(4000f) } // RPM simulé à défaut de live
    var fmt by remember { mutableStateOf("2x2") }
    // These strings are resolved here because the picker callbacks and the coroutine run outside
    // composition, where stringResource cannot be called. okFmt receives a point count and errFmt
    // receives a short label.
    val reading = stringResource(R.string.l367_reading)
    val okFmt = stringResource(R.string.l367_read_ok)
    val errFmt = stringResource(R.string.l367_read_err)

    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u: Uri? ->
        if (u == null) return@rememberLauncherForActivityResult
        // A read failure or a null stream gives an empty string, which goes through the same
        // parse, so the message shows a count, possibly 0, rather than an error.
        val t = runCatching {
            context.contentResolver.openInputStream(u)?.use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull() ?: ""
        pts = Curves.parse(t)
        // The field is rewritten from the parsed points, so it shows the form produced by
        // Curves.toText rather than the raw file.
        text = Curves.toText(pts)
        msg = String.format(okFmt, pts.size)
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u: Uri? ->
        if (u == null) return@rememberLauncherForActivityResult
        busy = true
        msg = reading
        scope.launch {
            // The image is encoded on the IO dispatcher. A null result ends the request: busy is
            // cleared here and the message names "photo".
            val enc = withContext(Dispatchers.IO) { PlanReader.encode(context, u) }
            if (enc == null) { busy = false; msg = String.format(errFmt, "photo"); return@launch }
            // The prompt asks for JSON only, with a point list and an optional peak block that the
            // curves must pass through. enc.first and enc.second are passed on exactly as
            // PlanReader returned them.
            val msgs = JSONArray().put(ClaudeApi.userWithFile(enc.first, enc.second,
                "Lis les courbes de couple et de puissance de ce graphique de moteur. " +
                "Réponds seulement en JSON, sans texte autour : " +
                "{\"points\":[{\"rpm\":1000,\"nm\":200,\"ch\":40}],\"peak\":{\"ch\":250,\"chRpm\":5500,\"nm\":350,\"nmRpm\":2500}} " +
                "avec 10 à 20 points réguliers sur toute la courbe ; nm en newton-mètres, ch en chevaux " +
                "(convertis les kW en ch : × 1,36) ; null si une des deux courbes manque. " +
                "Lis aussi tous les textes du graphique (titre, légende, notes en dessous) : " +
                "s'ils donnent la puissance maxi (en ch ou en kW, à tel régime) ou le couple maxi " +
                "(en Nm, à tel régime), mets ces valeurs dans peak et fais passer tes courbes " +
                "exactement par ces points : ils priment sur ta lecture des traits. Vérifie les axes : " +
                "un axe peut être en kW et l'autre en Nm. Sans texte de ce genre, mets peak à null."))
            // The call takes a system text, a label, the messages and 1500. An Err result reports
            // its kind, and any other result is reported as "?".
            when (val r = ClaudeApi.ask(context,
                "Tu lis des courbes de moteur pour PitBox. Réponds en JSON.",
                "Essai des courbes (onglet Développeur).", msgs, 1500)) {
                is ClaudeApi.Result.Ok -> {
                    // An empty parse is treated as a failure message, but pts is still replaced,
                    // so the chart falls back to the "none" hint.
                    val p = Curves.fromClaude(r.reply.text)
                    pts = p; text = Curves.toText(p)
                    msg = if (p.isEmpty()) String.format(errFmt, "réponse") else String.format(okFmt, p.size)
                }
                is ClaudeApi.Result.Err -> msg = String.format(errFmt, r.kind)
                else -> msg = String.format(errFmt, "?")
            }
            RunLog.i("dev", "Essai des courbes : ${pts.size} points lus sur une photo")
            // Every path that reaches this point clears busy here. The encode failure above clears
            // it itself before returning.
            busy = false
        }
    }

    // Read on each recomposition. Null means no rpm value is available, which switches the screen
    // to the simulated value.
    val live = (Obd.values["rpm"])?.toFloat()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        HintText(stringResource(R.string.l367_intro))
        ButtonRow {
            PSecondaryButton(stringResource(R.string.l367_file),
                { file.launch(arrayOf("text/*", "application/octet-stream")) }, enabled = !busy)
            PSecondaryButton(stringResource(R.string.l367_photo),
                { photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !busy)
        }
        if (msg.isNotEmpty()) HintText(msg)
        OutlinedTextField(text, {
            text = it
            pts = Curves.parse(it)
        }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.l367_text_label)) }, minLines = 4)

        // The live value wins whenever present. sim keeps its last value for when live data
        // disappears.
        val cur = live ?: sim
        Text(if (live != null) stringResource(R.string.l367_live, cur.toInt())
            else stringResource(R.string.l367_sim, cur.toInt()))
        // For example, points running from 1000 to 6500 rpm give the slider that range.
        if (live == null && pts.size >= 2)
            Slider(value = sim, onValueChange = { sim = it },
                valueRange = pts.first().rpm..pts.last().rpm)

        if (pts.size < 2) HintText(stringResource(R.string.l367_none))
        else {
            // Un seul graphique à la fois, au format choisi.
            ChoiceRow(Curves.FORMATS.map { it to it.replace("x", " × ") }, fmt, { fmt = it })
            // Width share of the column: "2x2" takes half, "3x1" three quarters, any other format
            // full width. The height then follows from Curves.aspect(fmt), so on a 400 dp column a
            // "2x2" chart is 200 dp wide.
            val share = when (fmt) { "2x2" -> 0.5f; "3x1" -> 0.75f; else -> 1f }
            Canvas(Modifier.fillMaxWidth(share).aspectRatio(Curves.aspect(fmt), false)) {
                // The rectangle covers the whole canvas in pixels, and the rpm marker comes from
                // cur.
                Curves.draw(drawContext.canvas.nativeCanvas,
                    RectF(0f, 0f, size.width, size.height), pts, cur, fmt)
            }
            HintText(stringResource(R.string.l368_curve_note))

            // Garder cette courbe pour une voiture précise (Curves.save), ou l'oublier.
            var saved by remember {
                // Computed once, when this branch first composes, as the ids of cars whose stored
                // curve has at least two points. After that it changes only through the buttons
                // below and is not reloaded from Curves.
                mutableStateOf(Repo.data.cars.filter { Curves.load(it.id).size >= 2 }.map { it.id }.toSet())
            }
            Text(stringResource(R.string.l378_keep), fontWeight = FontWeight.SemiBold)
            for (car in Repo.data.cars) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(car.name + if (car.id in saved) " ✓" else "", modifier = Modifier.weight(1f))
                TextButton({
                    // Saves the current pts for this car. Adding an id that is already in the set
                    // leaves the set unchanged.
                    Curves.save(car.id, pts); saved = saved + car.id
                    RunLog.i("dev", "Courbe gardée pour ${car.name} (${pts.size} points)")
                }) { Text(stringResource(R.string.l378_keep_btn)) }
                // The forget button appears only for cars marked as kept on this screen.
                if (car.id in saved) TextButton({
                    Curves.forget(car.id); saved = saved - car.id
                }) { Text(stringResource(R.string.l378_keep_undo)) }
            }
            HintText(stringResource(R.string.l378_keep_hint))
        }
    }
}
