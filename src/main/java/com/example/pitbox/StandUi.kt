/*
 * Compose screens for the Stand: switches for details and circuit sharing, a card that opens a
 * feedback dialog, and a beta-code field. Each switch keeps a local state copy of a stored value
 * so the UI redraws, and writes both on toggle. The dialog runs Stand.send on the IO dispatcher,
 * passes the result through Stand.outcome and sendMsg to pick a toast, and closes only on "ok".
 * The beta field holds a code locally and saves it to Prefs, with an update check, only when the
 * apply button is pressed.
 */
package com.example.pitbox

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Réglages du Stand : détails et partage de circuit. */
@Composable
fun StandSettings() {
    // Seeded from Prefs only on first composition; later changes to Prefs.standDetails made
    // elsewhere are not picked up while this stays composed.
    var det by remember { mutableStateOf(Prefs.standDetails) }
    // The toggle lambda is remembered so SwitchRow gets the same instance on every recomposition;
    // it updates the local state and the stored preference together.
    SwitchRow(stringResource(R.string.stand_details), det,
        remember { { v: Boolean -> det = v; Prefs.standDetails = v } },
        stringResource(R.string.stand_details_hint))

    // Same pattern for CircuitShare.share; the hint shows at most the first six characters of
    // Stand.id, or fewer if the id is shorter.
    var share by remember { mutableStateOf(CircuitShare.share) }
    SwitchRow(stringResource(R.string.cs_share), share,
        remember { { v: Boolean -> share = v; CircuitShare.share = v } },
        stringResource(R.string.cs_share_hint, Stand.id.take(6)))
}

/** Carte d'envoi manuel au Stand, ouvre le dialogue d'envoi. */
@Composable
fun FeedbackCard() {
    var open by remember { mutableStateOf(false) }
    PCard(title = null) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Gomme(Mood.PEEK, modifier = Modifier.width(72.dp), size = 64.dp)
            Text(stringResource(R.string.fb_card_text), modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall)
        }
        PButton(stringResource(R.string.stand_send_btn), { open = true }, Modifier.fillMaxWidth())
    }
    // The dialog exists only while open is true, so closing it drops its remembered state and a
    // reopened dialog starts with an empty text.
    if (open) FeedbackDialog { open = false }
}

/**
 * Feedback form with a kind chip, free text and an optional log; sending is blocked until the text
 * has a non-blank character.
 */
@Composable
fun FeedbackDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf("bug") }
    var text by remember { mutableStateOf("") }
    var sendLog by remember { mutableStateOf(false) }
    // While true, it disables both buttons and ignores outside dismissal, so one send cannot be
    // started twice or abandoned midway.
    var sending by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!sending) onClose() },
        confirmButton = {
            TextButton(
                enabled = !sending && text.isNotBlank(),
                onClick = {
                    sending = true
                    scope.launch {
                        // The send runs on the IO dispatcher; the rest of the coroutine resumes in
                        // the composition scope to update state and show the toast.
                        val r = Stand.outcome(withContext(Dispatchers.IO) {
                            Stand.send(context.applicationContext, kind, text, sendLog)
                        })
                        val ok = r == "ok"
                        sending = false
                        Toast.makeText(context, context.getString(sendMsg(r, R.string.stand_sent)),
                            Toast.LENGTH_LONG).show()
                        // On any other outcome the dialog stays open with the text kept, so the
                        // user can retry.
                        if (ok) onClose()
                    }
                },
            ) {
                Text(stringResource(if (sending) R.string.stand_sending else R.string.stand_send))
            }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = onClose) { Text(stringResource(R.string.stand_cancel)) }
        },
        title = { Text(stringResource(R.string.stand_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first element of each pair is the literal kind string stored in kind and
                    // passed to Stand.send.
                    listOf("bug" to R.string.stand_kind_bug, "idee" to R.string.stand_kind_idea,
                        "question" to R.string.stand_kind_question).forEach { (k, res) ->
                        FilterChip(selected = kind == k, onClick = { kind = k },
                            label = { Text(stringResource(res)) })
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    placeholder = { Text(stringResource(R.string.stand_placeholder)) },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = sendLog, onCheckedChange = { sendLog = it })
                    Text(stringResource(R.string.stand_send_log), modifier = Modifier.padding(start = 4.dp))
                }
                HintText(stringResource(R.string.stand_send_hint))
            }
        },
    )
}

/** Code bêta : saisi puis appliqué avec une vérification de mise à jour. */
@Composable
fun BetaCodeRow() {
    val context = LocalContext.current
    var code by remember { mutableStateOf(Prefs.betaCode) }
    // Read directly on each recomposition rather than held in state, so a change only shows after
    // something else triggers a redraw.
    val group = Prefs.str("stand_group")
    // Every keystroke passes through BetaCode.typed; the apply button appears only while the typed
    // code differs from the saved one.
    OutlinedTextField(
        value = code, onValueChange = { code = BetaCode.typed(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.stand_beta_code)) }, singleLine = true,
        trailingIcon = {
            if (code != Prefs.betaCode) TextButton(remember(context) {
                { Prefs.betaCode = code; AppUpdate.check(context, false) }
                }) { Text(stringResource(R.string.stand_beta_apply)) }
        },
    )
    // The group hint needs both a saved code and a non-empty group; otherwise the generic hint is
    // shown.
    HintText(if (Prefs.betaCode.isNotEmpty() && group.isNotEmpty()) stringResource(R.string.stand_beta_in, group)
        else stringResource(R.string.stand_beta_hint))
}

/**
 * Maps an outcome to a string resource: "ok" returns the caller's okText, "rate" gives l297_rate,
 * and any unknown value such as "timeout" falls to stand_not_sent.
 */
fun sendMsg(outcome: String, okText: Int) = when (outcome) {
    "ok" -> okText
    "refused" -> R.string.l297_refused
    "rate" -> R.string.l297_rate
    else -> R.string.stand_not_sent
}
