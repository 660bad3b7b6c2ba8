package com.example.pitbox

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- Partage technique -----------------------------------------------------------
//
// Permet de partager les caractéristiques d'un appareil que l'application ne
// connaît pas. Rien n'est envoyé sans l'action explicite de l'utilisateur, dans un
// dialogue qui liste exactement ce qui part.

/** Bouton de partage, masqué si le modèle est vide ou déjà transmis. */
@Composable
fun TechShareButton(kind: String, model: String, car: String, info0: String, reason: String) {
    // The same fitted text is both shown in the dialog and sent, so what the user reads is exactly
    // what leaves.
    val info = HwServices.fit(info0)
    // Lecture du compteur pour se recomposer après un envoi.
    TechShare.tick.intValue
    // This early return hides the hint too, so nothing shows once this model and car have been
    // sent.
    if (model.isBlank() || TechShare.alreadySent(kind, model, car)) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    HintText(reason)
    PButton(stringResource(R.string.hw_btn), { open = true }, Modifier.fillMaxWidth())
    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The send runs on the IO dispatcher and its raw result goes through
                            // Stand.outcome. Only "ok" closes the dialog. Any other result leaves
                            // it open with the send button enabled again, so the user can retry.
                            val r = Stand.outcome(withContext(Dispatchers.IO) {
                                TechShare.send(ctx.applicationContext, kind, model, car, info)
                            })
                            val ok = r == "ok"
                            busy = false
                            Toast.makeText(ctx, ctx.getString(sendMsg(r, R.string.hw_sent)), Toast.LENGTH_LONG).show()
                            if (ok) open = false
                        }
                    },
                    enabled = !busy
                ) {
                    Text(stringResource(if (busy) R.string.stand_sending else R.string.stand_send))
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }, enabled = !busy) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.hw_btn)) },
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.hw_explain))
                    Text(
                        stringResource(R.string.hw_exact),
                        Modifier.padding(top = 10.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.labelLarge
                    )
                    // Exactement ce qui sera transmis.
                    Text(
                        listOfNotNull(
                            "Appareil : $model",
                            car.takeIf { it.isNotBlank() }?.let { "Voiture : $it" },
                            info
                        ).joinToString("\n"),
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(8.dp))
                            .padding(8.dp),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}

/** Propose le partage d'un rapport OBD si l'ECU est inconnu ou si des PID usuels manquent. */
@Composable
fun ObdTechShare(report: String) {
    // Reads the counter so this block disappears after a successful send.
    TechShare.tick.intValue
    if (report.isBlank()) return
    val model = TechShare.obdModel(report)
    // Uses the day's car if one is set. Otherwise it uses the only car, but only when exactly one
    // exists; with none or several, carText gets null.
    val car = TechShare.carText(Repo.car(ObdKnown.dayCarId) ?: Repo.data.cars.singleOrNull())
    val unknown = !TechShare.isKnown("obd", model, TechShare.known())
    val missing = TechShare.missingUsual(report)
    // A known ECU with all usual PIDs present offers nothing to share.
    if (!unknown && missing.isEmpty()) return
    TechShareButton(
        "obd", model, car,
        TechShare.obdInfo(report) + HwServices.block("obd"),
        if (unknown) stringResource(R.string.hw_reason_obd)
        else stringResource(R.string.hw_reason_obd_car, missing.joinToString(", "))
    )
}
