/*
 * Builds, edits and displays the preparation checklist and the session plan of a track day, and
 * shows the cost per lap. The Prep object holds a fixed task template keyed by days before the
 * event. It also buckets those days into milestones, works out due dates and normalizes typed
 * times. Its edit and editPlan methods reload the stored day from Repo, apply a list change and
 * save it. PrepCard and PlanCard route every change through those methods. editPlan also
 * reschedules PlanAlarms after saving.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.FormatStyle

object Prep {
    /**
     * Milestone buckets in display order, from the furthest to the event day. milestoneOf returns
     * one of these for any daysBefore of zero or more. A negative daysBefore matches none, so
     * PrepCard lists no such task.
     */
    val MILESTONES = listOf(30, 7, 3, 1, 0)

    // (days before, title resource, high)
    private val TEMPLATE: List<Triple<Int, Int, Boolean>> = listOf(
        Triple(30, R.string.prep_t_register, true),
        Triple(30, R.string.prep_t_travel, false),
        Triple(7, R.string.prep_t_tyres, true),
        Triple(7, R.string.prep_t_brakes, true),
        Triple(7, R.string.prep_t_levels, false),
        Triple(7, R.string.prep_t_fluid, true),
        Triple(7, R.string.prep_t_tow, false),
        Triple(3, R.string.prep_t_rules, false),
        Triple(3, R.string.prep_t_charge, false),
        Triple(3, R.string.prep_t_plan, false),
        Triple(1, R.string.prep_t_load, false),
        Triple(1, R.string.prep_t_fuel, false),
        Triple(1, R.string.prep_t_papers, false),
        Triple(1, R.string.prep_t_cold, false),
        Triple(0, R.string.prep_t_briefing, true),
        Triple(0, R.string.prep_t_tracktemp, false),
        Triple(0, R.string.prep_t_firstcold, false),
    )

    /**
     * Creates one fresh PrepTask per template row, each with its own default id. Titles are
     * resolved through the wrapped context, and all tasks share one updatedAt timestamp. Calling
     * it again appends duplicates, so PrepCard calls it only when the list is empty.
     */
    fun template(ctx: Context): List<PrepTask> {
        val t = AppLocale.wrap(ctx)
        val now = System.currentTimeMillis()
        return TEMPLATE.map { (days, res, high) ->
            PrepTask(title = t.getString(res), daysBefore = days, updatedAt = now, high = high)
        }
    }

    // Rounds a number of days before the event to its milestone bucket.
    fun milestoneOf(daysBefore: Int): Int = when {
        // Examples: 45 gives 30, and 12 gives 7.
        daysBefore >= 30 -> 30
        // The value 3 skips this range and falls through to the else branch, which keeps it as 3.
        daysBefore in 4..29 -> 7
        // Two days before is pulled into the 3 bucket. The values 3, 1 and 0 pass through
        // unchanged.
        daysBefore == 2 -> 3
        else -> daysBefore
    }

    // Date n days before the track day, or null if its date can't be parsed.
    fun dueDate(day: TrackDay, n: Int): LocalDate? =
        runCatching { LocalDate.parse(day.date).minusDays(n.toLong()) }.getOrNull()

    /**
     * Edits are based on the stored day rather than the composable's snapshot. The change gets the
     * whole prep list and must return the whole new list. If no day has this id, nothing is saved.
     */
    fun edit(dayId: String, change: (List<PrepTask>) -> List<PrepTask>) {
        val d = Repo.day(dayId) ?: return
        Repo.saveDay(d.copy(prep = change(d.prep)))
    }

    /**
     * The list is sorted by sortKey before saving. Alarms are rescheduled only after the save, so
     * the scheduler sees the new plan.
     */
    fun editPlan(ctx: Context, dayId: String, change: (List<PlanItem>) -> List<PlanItem>) {
        val d = Repo.day(dayId) ?: return
        Repo.saveDay(d.copy(plan = change(d.plan).sortedBy { it.sortKey }))
        PlanAlarms.schedule(ctx)
    }

    // Normalizes "930", "9h30", "9:30" and the like to "HH:mm"; null if invalid.
    fun cleanTime(s: String): String? {
        // Digits from the whole input. Only the branch without separators uses them.
        val d = s.filter { it.isDigit() }
        // Without a separator, the last two digits are the minutes. For example, "930" gives 9 and
        // 30, and "7" gives 7 and 0. Empty input or five or more digits yields hour -1, so the
        // result is null.
        val (h, m) = if (':' !in s && 'h' !in s) {
            when (d.length) {
                in 1..2 -> d.toInt() to 0
                in 3..4 -> d.dropLast(2).toInt() to d.takeLast(2).toInt()
                else -> -1 to 0
            }
        } else {
            // "9h30" splits into "9" and "30". "9:" has an empty minute part, treated as 0. A
            // non-numeric minute also becomes 0, while a missing or non-numeric hour becomes -1.
            // Any parts after the second are ignored.
            val parts = s.split(':', 'h')
            (parts.getOrNull(0)?.trim()?.toIntOrNull() ?: -1) to
                (parts.getOrNull(1)?.trim()?.ifEmpty { "0" }?.toIntOrNull() ?: 0)
        }
        // Range check with zero padding: 9 and 5 give "09:05", while "2460" gives 24 and 60 and is
        // rejected.
        return if (h in 0..23 && m in 0..59) "%02d:%02d".format(h, m) else null
    }
}

/**
 * Shows the checklist as a foldable summary with late counts, grouped tasks and a quick-add form.
 * The drafts are remembered per day id, so switching days resets them.
 */
@Composable
fun PrepCard(day: TrackDay) {
    val ctx = LocalContext.current
    var adding by remember(day.id) { mutableStateOf("") }
    var addAt by remember(day.id) { mutableStateOf(7) } // J-7 par défaut
    val tasks = day.prepLive

    PCard {
        CardTitle(stringResource(R.string.prep_title))
        // With no task, the card offers only to fill the list from the template.
        if (tasks.isEmpty()) {
            HintText(stringResource(R.string.prep_empty))
            PButton(stringResource(R.string.prep_create), onClick = {
                Prep.edit(day.id) { it + Prep.template(ctx) }
                RunLog.i("preparation", "Liste de préparation créée")
            }, modifier = Modifier.fillMaxWidth())
        } else {
            // Résumé replié par défaut (avancement + retards), en-tête cliquable.
            val done = tasks.count { it.done }
            // Collapsed by default. Saved across recreation and keyed to the day.
            var open by rememberSaveable(day.id) { mutableStateOf(false) }
            val today = java.time.LocalDate.now()
            // A task counts as late from the due date of its bucket, not of its raw daysBefore.
            // For example, daysBefore 12 falls in bucket 7, so the task is due on date minus 7 and
            // late the day after. An unparseable track date gives null, and then no task is
            // counted.
            val lateCount = tasks.count { !it.done && Prep.dueDate(day, Prep.milestoneOf(it.daysBefore))?.isBefore(today) == true }
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth().clickable { open = !open },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
            ) {
                // The late part is appended, and the text turns to the error colour, only when at
                // least one task is late.
                Text(stringResource(R.string.prep_progress, done, tasks.size) +
                    if (lateCount > 0) " · " + stringResource(R.string.prep_late_n, lateCount) else "",
                    modifier = Modifier.weight(1f),
                    color = if (lateCount > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold)
                Text(if (open) "▾" else "▸", style = MaterialTheme.typography.titleMedium)
            }
            // Toggles the same flag as the clickable header row.
            TextButton(onClick = { open = !open }) {
                Text(stringResource(if (open) R.string.prep_collapse else R.string.prep_expand, tasks.size))
            }
            // Collapsed view: shows the Kairos hint, then returns from the card content, skipping
            // the task groups and the add form.
            if (!open) {
                HintText(
                    stringResource(
                        when {
                            // The same choice is repeated at the end of the expanded view; keep
                            // both in step.
                            !Prefs.kairosOn -> R.string.prep_kairos_off
                            day.kairosEventId.isNotEmpty() -> R.string.prep_kairos_linked
                            else -> R.string.prep_kairos_soon
                        })
                )
                return@PCard
            }
            // Groups are drawn in the MILESTONES order. A task whose bucket is not in that list
            // still counts in the summary totals but gets no row.
            for (m in Prep.MILESTONES) {
                val group = tasks.filter { Prep.milestoneOf(it.daysBefore) == m }
                if (group.isEmpty()) continue
                val due = Prep.dueDate(day, m)
                // A group is late only if its due date has passed and at least one of its tasks is
                // still open.
                val late = due != null && due.isBefore(today) && group.any { !it.done }
                // The formatted due date appears only when the track date parses.
                Text(milestoneLabel(m) + (due?.let { " · " + prettyDate(it.toString(), FormatStyle.MEDIUM) } ?: "") +
                    if (late) " · " + stringResource(R.string.prep_late) else "",
                    color = if (late) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge)
                for (task in group) {
                    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // Matching by id over the stored list, checking sets doneAt to now and
                        // unchecking clears it. Both bump updatedAt.
                        Checkbox(checked = task.done, onCheckedChange = { v ->
                            Prep.edit(day.id) { list -> list.map { if (it.id == task.id) it.copy(done = v, doneAt = if (v) System.currentTimeMillis() else null, updatedAt = System.currentTimeMillis()) else it } }
                        })
                        // High-priority tasks get a marker prefix.
                        Text((if (task.high) "❗ " else "") + task.title, modifier = Modifier.weight(1f),
                            color = if (task.done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            textDecoration = if (task.done) androidx.compose.ui.text.style.TextDecoration.LineThrough else null)
                        // Suppression : la tâche est marquée supprimée (horodatée), pas retirée de la liste.
                        TextButton(onClick = {
                            Prep.edit(day.id) { list -> list.map { if (it.id == task.id) it.copy(deletedAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis()) else it } }
                        }) { Text("✕") }
                    }
                }
            }
            // Ajout rapide en fin de liste, rattaché à une étape.
            OutlinedTextField(value = adding, onValueChange = { adding = it }, singleLine = true,
                label = { Text(stringResource(R.string.prep_add_button)) }, modifier = Modifier.fillMaxWidth())
            // addAt is always a milestone value, so a new task maps back to the same group through
            // milestoneOf.
            ChoiceRow(Prep.MILESTONES.map { it to milestoneLabel(it) }, addAt) { addAt = it }
            PSecondaryButton(stringResource(R.string.prep_add_button), onClick = {
                val t = adding.trim()
                if (t.isNotEmpty()) {
                    // The new task takes default values, so it is not done and not high priority.
                    Prep.edit(day.id) { list -> list + PrepTask(title = t, daysBefore = addAt, updatedAt = System.currentTimeMillis()) }
                    // The draft is cleared only after a non-blank title was saved. The trim guards
                    // against whitespace-only input.
                    adding = ""
                }
            }, enabled = adding.isNotBlank(), modifier = Modifier.fillMaxWidth())
            // Same Kairos state hint as in the collapsed view.
            HintText(stringResource(when {
                !Prefs.kairosOn -> R.string.prep_kairos_off
                day.kairosEventId.isNotEmpty() -> R.string.prep_kairos_linked
                else -> R.string.prep_kairos_soon
            }))
        }
    }
}

/**
 * Label for a milestone or day count: 0 and 1 have their own strings, and any other n fills the
 * "minus" format.
 */
@Composable
fun milestoneLabel(n: Int): String = when (n) {
    0 -> stringResource(R.string.prep_m_day)
    1 -> stringResource(R.string.prep_m_eve)
    else -> stringResource(R.string.prep_m_minus, n)
}

// Étiquette d'un jour du planning : date formatée (langue de l'app) suivie du décalage
// relatif à la date piste. Sans date piste, le décalage seul.
@Composable
fun planDayLabel(dayDate: java.time.LocalDate?, offset: Int): String {
    // Offsets -2, -1 and 0 have their own strings, and other negatives reuse the minus format with
    // a positive count. Positive offsets use the literal "J+" form, for example "J+1".
    val rel = when {
        offset == -2 -> stringResource(R.string.plan_day_m2)
        offset == -1 -> stringResource(R.string.plan_day_m1)
        offset == 0 -> stringResource(R.string.plan_day_0)
        offset < 0 -> stringResource(R.string.prep_m_minus, -offset)
        else -> "J+" + offset
    }
    if (dayDate != null) {
        // Calendar date of the item: offset -1 is the day before the track date.
        val d = dayDate.plusDays(offset.toLong())
        val lang = Prefs.lang
        // Uses the app language, or the system language when it is empty. The first letter is
        // uppercased because the weekday can start lowercase in some locales.
        val f = java.time.format.DateTimeFormatter.ofPattern(
            "EEEE d MMM", java.util.Locale.forLanguageTag(lang.ifEmpty { java.util.Locale.getDefault().language }))
        return f.format(d).replaceFirstChar { it.uppercase() } + " · " + rel
    }
    return rel
}

/**
 * Lists the day's timed plan, grouped by day offset, with forms to add items and to edit access
 * info and track end. The draft fields are remembered per day id.
 */
@Composable
fun PlanCard(day: TrackDay) {
    val ctx = LocalContext.current
    var time by remember(day.id) { mutableStateOf("") }
    var label by remember(day.id) { mutableStateOf("") }   // vide = libellé auto du type
    var kind by remember(day.id) { mutableStateOf("session") }
    var offset by remember(day.id) { mutableStateOf(0) }    // J−2 / J−1 / J
    // Null when the track date does not parse. Day headers then show only the offset, and
    // fixPlanOrder returns at once.
    val dayDate = runCatching { java.time.LocalDate.parse(day.date) }.getOrNull()
    // The keys are stored in PlanItem.kind, and the labels are only displayed.
    val kinds = listOf("session" to stringResource(R.string.plan_kind_session),
        "briefing" to stringResource(R.string.plan_kind_briefing),
        "break" to stringResource(R.string.plan_kind_break), "other" to stringResource(R.string.plan_kind_other))
    PCard {
        CardTitle(stringResource(R.string.plan_title))
        if (day.plan.isEmpty()) HintText(stringResource(R.string.plan_empty))

        // Recale les rappels de session quand le planning change.
        androidx.compose.runtime.LaunchedEffect(day.id, day.plan.size) {
            // The effect relaunches only when the day or the number of items changes. A remind
            // toggle or fixPlanOrder's own save keeps the size, so neither retriggers it.
            fixPlanOrder(dayDate, day, ctx)
        }
        // Display order is offset × 10000 plus the digits of the time. For example, -1 with
        // "08:30" gives -9170, before 0 with "07:00" at 700. HH:mm digits stay below 10000, so
        // offsets never interleave.
        val sorted = day.plan.sortedBy { it.dayOffset * 10_000 + (it.time.filter(Char::isDigit).toIntOrNull() ?: 0) }
        // Day headers appear only when some item is not on the track day itself.
        val multiDay = sorted.any { it.dayOffset != 0 }
        sorted.forEachIndexed { idx, item ->
            if (multiDay && (idx == 0 || sorted[idx - 1].dayOffset != item.dayOffset)) {
                // Header at the first item of each run of equal offsets.
                Text(planDayLabel(dayDate, item.dayOffset), color = MaterialTheme.colorScheme.primary,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
            }
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                Text(item.time, modifier = Modifier.width(56.dp),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                    // A blank label falls back to the kind's label. An unknown kind shows an empty
                    // string.
                    Text(item.label.ifBlank { kinds.firstOrNull { it.first == item.kind }?.second ?: "" })
                    // Reminder state exists only for sessions.
                    if (item.kind == "session") HintText(stringResource(
                        if (item.remind) R.string.plan_remind_on else R.string.plan_remind_off))
                }
                if (item.kind == "session") {
                    // Goes through editPlan, so alarms are rescheduled after the toggle.
                    TextButton(onClick = {
                        Prep.editPlan(ctx, day.id) { list ->
                            list.map { if (it.id == item.id) it.copy(remind = !it.remind) else it }
                        }
                    }) { Text(if (item.remind) "🔔" else "🔕") }
                }
                // Plan items are removed outright, unlike prep tasks, which get deletedAt.
                TextButton(onClick = { Prep.editPlan(ctx, day.id) { list -> list.filterNot { it.id == item.id } } }) { Text("✕") }
            }
        }
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            // Capped at five characters, the length of "HH:mm".
            OutlinedTextField(value = time, onValueChange = { time = it.take(5) }, singleLine = true,
                label = { Text(stringResource(R.string.plan_time_label)) },
                placeholder = { Text("08:30") },
                modifier = Modifier.width(110.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(value = label, onValueChange = { label = it }, singleLine = true,
                label = { Text(stringResource(R.string.plan_item_label)) }, modifier = Modifier.weight(1f))
        }
        ChoiceRow(kinds, kind) { kind = it }
        // Only -2, -1 and 0 can be chosen here, though planDayLabel handles any offset.
        ChoiceRow(listOf(-2 to stringResource(R.string.plan_day_m2),
            -1 to stringResource(R.string.plan_day_m1), 0 to stringResource(R.string.plan_day_0)),
            offset) { offset = it }
        // Recomputed on every recomposition. The add button stays disabled until the time is
        // valid.
        val clean = Prep.cleanTime(time)
        PSecondaryButton(stringResource(R.string.plan_add), enabled = clean != null, onClick = {
            if (clean != null) {
                Prep.editPlan(ctx, day.id) {
                    // The label is trimmed. A blank label later shows the kind's label instead.
                    it + PlanItem(time = clean, label = label.trim(), kind = kind, dayOffset = offset)
                }
                RunLog.i("planning", "Planning : $clean ${label.trim()} ($kind)")
                // Only time and label are reset. Kind and offset stay for the next item.
                time = ""; label = ""
            }
        }, modifier = Modifier.fillMaxWidth())
        HintText(stringResource(R.string.plan_hint))
        // Infos d'accès : enregistrées dans le jour à chaque modification.
        var acc by remember(day.id) { mutableStateOf(day.accessInfo) }
        // Saves on every keystroke into a freshly loaded day. acc is seeded from the stored value
        // only when the day id changes.
        OutlinedTextField(value = acc, onValueChange = { nv ->
            acc = nv; Repo.day(day.id)?.let { Repo.saveDay(it.copy(accessInfo = nv)) }
        }, label = { Text(stringResource(R.string.plan_access_hint)) },
            placeholder = { Text("Portail, code, parking…") },
            modifier = Modifier.fillMaxWidth())
        // Fin de piste : affichage, modification via un dialogue.
        var askEnd by remember { mutableStateOf(false) }
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start) {
            // An empty trackEnd shows a dash, and "?" shows the don't-know string. Anything else
            // is shown as stored.
            Text(stringResource(R.string.end_line, when (day.trackEnd) {
                "" -> "—"; "?" -> stringResource(R.string.end_dunno); else -> day.trackEnd
            }), modifier = Modifier.weight(1f))
            TextButton(onClick = { askEnd = true }) { Text("✏") }
        }
        // The dialog's dismiss callback clears the flag.
        if (askEnd) TrackEndDialog(day.id) { askEnd = false }
        // Lecteur du planning, réservé au niveau Claude.
        if (Level.claude) PlanReaderButton(day.id)
    }
}

/**
 * Shows the day's cost per lap and, from 1 km of driving, also per km. For example, 120.0 over 40
 * laps and 80 km gives "3.00" per lap and "1.50" per km.
 */
@Composable
fun CostPerLap(dayId: String, cost: Double?) {
    // A missing, zero or negative cost shows nothing.
    if (cost == null || cost <= 0.0) return
    val ss = Repo.sessionsOf(dayId)
    val laps = ss.sumOf { it.laps.size }
    // No lap in any session of the day: a hint replaces the figures and avoids dividing by zero.
    if (laps == 0) {
        HintText(stringResource(R.string.cost_no_laps))
        return
    }
    // Sum of the session distances in metres, converted to km.
    val km = ss.sumOf { it.distanceM } / 1000.0
    val perLap = "%.2f".format(cost / laps)
    HintText(
        if (km >= 1.0) stringResource(R.string.cost_per_lap_km, perLap, laps, "%.2f".format(cost / km), "%.0f".format(km))
        else stringResource(R.string.cost_per_lap, perLap, laps)
    )
}
