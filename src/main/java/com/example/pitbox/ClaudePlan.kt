/*
 * Lets the user pick a photo or PDF of a schedule and sends it, base64-encoded with a prompt,
 * through ClaudeApi. The reply becomes plan items that the user ticks before they are merged into
 * the day's plan. PlanReaderButton holds all the Compose state and passes it to ask, which runs
 * the request in the remembered coroutine scope and writes back results, errors, a follow-up
 * question or a request for the track end time. Access info and track end read from a reply are
 * saved to the day straight away, before any item is confirmed. scheduleTrackEnd arms a sync 15
 * minutes after the stored track end, and TrackEndDialog lets the user type that time or defer it
 * with "?".
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Lecture d'un document de planning (photo ou PDF) par Claude : les créneaux
 *  trouvés, cochés par l'utilisateur, sont ajoutés au planning de la journée.
 *  Si Claude pose une question, on propose des choix rapides. */
@Composable
fun PlanReaderButton(dayId: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept after the first read so that answering a follow-up question resends the same document
    // without picking it again.
    val file = remember { mutableStateOf<Pair<String, String>?>(null) } // media type to b64
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Question text and its quick choices; ask clears it at the start of every request, so it is
    // only shown between a reply with no items and the user's answer.
    val question = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    // found and keep are parallel lists: keep[i] says whether found[i] is ticked, and ask always
    // refills both together.
    val found = remember {
        mutableStateListOf<PlanItem>()
    }
    val keep = remember { mutableStateListOf<Boolean>() }
    val showResult = remember { mutableStateOf(false) }
    val askEnd = remember { mutableStateOf(false) } // dialogue « fin de piste » après lecture

    // OpenDocument gives a null uri when the user cancels, in which case nothing is read and no
    // error is shown.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Lecture du document choisi, encodé pour l'envoi à Claude.
            val read = withContext(Dispatchers.IO) {
                // Any failure while reading, including the null stream rejected by !!, turns into
                // null and shows the "file" error.
                runCatching {
                    // Falls back to the PDF media type when the resolver reports none.
                    val type = ctx.contentResolver.getType(uri) ?: "application/pdf"
                    val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    // NO_WRAP keeps the base64 text on one line, with no inserted line breaks.
                    type to Base64.encodeToString(bytes, Base64.NO_WRAP)
                }.getOrNull()
            }
            if (read == null) {
                err.value = "file"
                return@launch
            }
            file.value = read
            // No answer yet, so the request holds only the document and the prompt.
            ask(scope, file, busy, err, question, dayId, ctx, found, keep, askEnd, showResult, null)
        }
    }

    // The label switches to the thinking text during a request; the button stays disabled while
    // busy or when claudeUsable is false.
    PSecondaryButton(
        stringResource(if (busy.value) R.string.cl_thinking else R.string.plan_read),
        { picker.launch(arrayOf("image/*", "application/pdf")) },
        Modifier.fillMaxWidth(),
        enabled = !busy.value && claudeUsable,
    )
    if (!claudeUsable) HintText(stringResource(R.string.plan_read_nokey))
    // err holds either a local code ("empty" or "file") or an error kind from ClaudeApi, which
    // claudeError turns into text.
    if (err.value.isNotEmpty()) Text(
        when (err.value) {
            "empty" -> stringResource(R.string.plan_read_empty)
            "file" -> stringResource(R.string.plan_read_file)
            else -> claudeError(err.value)
        }, color = MaterialTheme.colorScheme.error
    )

    // Claude demande le groupe : on propose des choix rapides.
    question.value?.let { (q, choices) ->
        BodyText(q)
        // Each choice serves as both key and label; picking one calls ask again with the stored
        // file plus that answer.
        ChoiceRow(choices.map { it to it }, "") { answer ->
            // On renvoie la réponse à Claude pour obtenir les créneaux du groupe.
            ask(scope, file, busy, err, question, dayId, ctx, found, keep, askEnd, showResult, answer)
        }
    }

    if (showResult.value) {
        // On confirm, only ticked items are kept, and an item is skipped when the plan already has
        // one with the same time, label and dayOffset. Example: old holds 09:00 Briefing, and add
        // holds 09:00 Briefing and 10:00 Session, both with offset 0; only 10:00 Session is
        // appended.
        AlertDialog(
            onDismissRequest = { showResult.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val add = found.filterIndexed { i, _ -> keep.getOrElse(i) { true } }
                    Prep.editPlan(ctx, dayId) { old ->
                        old + add.filter { n ->
                            old.none { o -> o.time == n.time && o.label == n.label && o.dayOffset == n.dayOffset }
                        }
                    }
                    showResult.value = false
                }) { Text(stringResource(R.string.import_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showResult.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.plan_read_title)) },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    HintText(stringResource(R.string.plan_read_check_hint))
                    found.forEachIndexed { i, p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = keep.getOrElse(i) { true },
                                onCheckedChange = { keep[i] = it },
                            )
                            // Only items on another day than the current one get a day label; base
                            // is null when the day's date is missing or does not parse.
                            val dayPrefix = if (p.dayOffset != 0) {
                                val base = Repo.day(dayId)?.date
                                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                                planDayLabel(base, p.dayOffset) + "  "
                            } else ""
                            Text("$dayPrefix${p.time}  ${p.label}")
                        }
                    }
                }
            },
        )
    }

    // Waits until the results dialog is closed, so the two dialogs never show at the same time.
    if (askEnd.value && !showResult.value) {
        TrackEndDialog(dayId) { askEnd.value = false }
    }
}

/**
 * Shared request path for the first read and for answers to Claude's question, writing every
 * outcome into the state passed in by PlanReaderButton.
 */
private fun ask(
    scope: CoroutineScope,
    file: MutableState<Pair<String, String>?>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    question: MutableState<Pair<String, List<String>>?>,
    dayId: String, ctx: Context,
    found: SnapshotStateList<PlanItem>,
    keep: SnapshotStateList<Boolean>,
    askEnd: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    answer: String?,
) {
    // Does nothing if no document has been read yet.
    val f = file.value ?: return
    // State is reset before launching, so the button shows busy and old errors or questions
    // disappear at once.
    busy.value = true; err.value = ""; question.value = null
    scope.launch {
        // The conversation always opens with the user message carrying the file and a prompt built
        // from the day's date, or null when that date is missing or does not parse.
        val messages = JSONArray().put(
            ClaudeApi.userWithFile(f.first, f.second, PlanReader.prompt(
                Repo.day(dayId)?.date
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ))
        )
        // With an answer, a fixed assistant question and the user's reply are appended, giving a
        // three-message exchange; JSONArray.put returns the array, so both go into messages.
        if (answer != null) {
            messages.put(JSONObject().put("role", "assistant")
                .put("content", "Quel est ton groupe ?"))
                .put(JSONObject().put("role", "user").put("content", "Mon groupe : $answer"))
        }
        val dayText = withContext(Dispatchers.IO) { ClaudeContext.forDay(ctx, dayId) }
        val loc = ClaudeContext.system(Prefs.lang)
        // busy is cleared right after the call, whatever the result kind.
        val r = ClaudeApi.ask(ctx, loc, dayText, messages, maxTokens = 1200)
        busy.value = false
        when (r) {
            is ClaudeApi.Result.Err -> err.value = r.kind
            is ClaudeApi.Result.Ok -> {
                val reply = r.reply.text
                val begin = Repo.day(dayId)?.date
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                // Items, access lines and track end are all parsed from the same reply text.
                val items = PlanReader.parse(reply, begin)
                val access = PlanReader.access(reply)
                val trackEnd = PlanReader.endTime(reply)
                // Infos d'accès lues : ajoutées à celles de la journée, sans doublon.
                Repo.day(dayId)?.let { day ->
                    val prev = day.accessInfo.lines().filter { it.isNotBlank() }
                    // Old blank lines are dropped and repeats removed. Example: prev ["Gate B"]
                    // and access ["Gate B", "Badge at desk"] give "Gate B\nBadge at desk".
                    val merged = (prev + access).distinct().joinToString("\n")
                    // A track end found in the reply replaces the stored one; otherwise the stored
                    // value is kept.
                    Repo.saveDay(day.copy(accessInfo = merged,
                        trackEnd = trackEnd ?: day.trackEnd))
                }
                // Fin de piste connue : on programme le rappel, quelle que soit la suite.
                if (trackEnd != null) scheduleTrackEnd(ctx, dayId)
                // On ne demande l'heure que si des créneaux ont été lus et que
                // la fin de piste est encore inconnue.
                if (items.isNotEmpty() && trackEnd == null &&
                    Repo.day(dayId)?.trackEnd.isNullOrEmpty()
                ) askEnd.value = true
                // With no items, the reply is searched for choices to offer; with none, the
                // "empty" error is shown.
                if (items.isEmpty()) {
                    val (q, c) = ClaudeChat.choices(reply)
                    if (c.isNotEmpty()) question.value = q to c else err.value = "empty"
                } else {
                    // Every new item starts ticked, so keep matches found index by index.
                    found.clear(); found.addAll(items)
                    keep.clear(); keep.addAll(items.map { true })
                    showResult.value = true
                    RunLog.i("planning", "Planning lu par Claude : ${items.size} ligne(s)")
                }
            }
        }
    }
}

/** Programme une synchro 15 min après la fin de piste du jour, si elle est encore à venir. */
fun scheduleTrackEnd(ctx: Context, dayId: String) {
    // Returns silently when the day is missing, when trackEnd does not parse as a time (such as
    // "?" or empty), or when the date does not parse.
    val d = Repo.day(dayId) ?: return
    val end = runCatching { LocalTime.parse(d.trackEnd) }.getOrNull() ?: return
    val date = runCatching { LocalDate.parse(d.date) }.getOrNull() ?: return
    // Example: trackEnd "18:00" gives a run at 18:15 local time on the day's date.
    val at = date.atTime(end.plusMinutes(15)).atZone(ZoneId.systemDefault())
        .toInstant().toEpochMilli()
    // A time already past schedules nothing.
    if (at > System.currentTimeMillis()) SyncScheduler.runAt(ctx, at)
}

@Composable
fun TrackEndDialog(dayId: String, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Value already recorded wins over the empty default.
    val t = remember {
        val trackEnd = Repo.day(dayId)?.trackEnd
            ?.takeIf { it != "?" }
            .orEmpty()
        mutableStateOf(trackEnd)
    }
    // Non-null only when Prep.cleanTime accepts the typed text, and this is what enables the
    // confirm button.
    val trackTime = Prep.cleanTime(t.value)

    // Stores the time, logs it with "—" for empty, arms the reminder, then closes the dialog.
    fun save(time: String) {
        Repo.day(dayId)?.let { Repo.saveDay(it.copy(trackEnd = time)) }
        RunLog.i("planning", "Fin de piste : ${time.ifEmpty { "—" }}")
        // Armer aussi le rappel (no-op sur valeur vide), comme l'import de planning.
        scheduleTrackEnd(ctx, dayId)
        onDone()
    }
    // Dismissing from outside only closes the dialog. "Later" stores "?", a non-empty value, so
    // ask will not raise this dialog again, while scheduleTrackEnd ignores it.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = { trackTime?.let { save(it) } }, enabled = trackTime != null) {
                Text(stringResource(R.string.do_validate))
            }
        },
        dismissButton = { TextButton(onClick = { save("?") }) { Text(stringResource(R.string.later)) } },
        title = { Text(stringResource(R.string.end_title)) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            HintText(stringResource(R.string.end_hint))
            OutlinedTextField(
                value = t.value, onValueChange = { t.value = it.take(5) },
                placeholder = { Text("18:00") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        } },
    )
}
