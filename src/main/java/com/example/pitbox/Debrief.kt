/*
 * Holds the debrief-mode flag and the start-mode setting, both stored in Prefs.sp and mirrored in
 * Compose state so screens update as soon as they change. At launch applyStartMode aligns the flag
 * with the start setting. lastSession picks the most recent session among known days. DebriefCard
 * opens it through the global search navigation state, and DebriefHome opens it through caller
 * callbacks. The other composables are a long-press action button, a per-wheel tyre summary and a
 * pill that leaves debrief mode.
 */
package com.example.pitbox

import android.widget.Toast
import ch.quavivia.nassync.ui.BackupCard
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Mode débrief : état persistant et démarrage direct selon le réglage.
 */
object Debrief {
    private const val KEY = "debrief_on"
    /**
     * The getter reads _on even while it is null, which registers a state read, so composables
     * reading on recompose once the setter stores a value.
     */
    private val _on = mutableStateOf<Boolean?>(null)   // null = jamais lu
    /**
     * startMode itself reads only preferences; startModeState goes through this state so a change
     * shows up in the UI immediately.
     */
    private val _start = mutableStateOf<String?>(null) // null = jamais lu
    /** Réglage de démarrage : "" (désactivé), "track" ou "debrief". */
    var startMode: String
        get() = Prefs.sp.getString("start_mode", "") ?: ""
        set(v) { Prefs.sp.edit().putString("start_mode", v).apply(); _start.value = v }

    /** Réglage de démarrage, lu depuis l'état s'il a été modifié. */
    val startModeState: String
        get() = _start.value ?: startMode

    /** Applique le démarrage direct au lancement. */
    fun applyStartMode() {
        // An empty or unknown setting leaves the flag as it is; the guards skip the preference
        // write and the log when the flag already has the wanted value.
        when (startMode) {
            "debrief" -> if (!on) on = true
            "track" -> if (on) on = false   // avec débrief OFF dès le départ
        }
    }
    val pendingSession = mutableStateOf<String?>(null) // sessionId
    var autoOpened = false

    /** Exposé en state pour que l'interface réagisse immédiatement au basculement. */
    var on: Boolean
        get() = _on.value ?: Prefs.sp.getBoolean(KEY, false)
        set(v) { _on.value = v; Prefs.sp.edit().putBoolean(KEY, v).apply()
            // Every assignment logs, even one that repeats the current value; the state is updated
            // before the asynchronous preference write.
            RunLog.i("debrief", if (v) "Mode débrief activé" else "Mode débrief quitté") }

    /** Dernière session des journées connues
     *  (date de journée, puis heure de début, puis numéro). */
    fun lastSession(sessions: List<TrackSession>, days: List<TrackDay>): Pair<String, String>? {
        // Sessions whose day is not in days are ignored, so an empty days list returns null.
        val dayIds = days.map { it.id }.toSet()
        val dateOf = days.associate { it.id to it.date }
        // Sessions are ordered by the day date compared as a string, then startedAt, then number:
        // two sessions on the same date with equal startedAt are settled by the higher number.
        // With no session left, the elvis returns null.
        val last = sessions.filter { it.dayId in dayIds }
            .maxWithOrNull(
                compareBy<TrackSession>(
                    { dateOf[it.dayId].orEmpty() },
                    { it.startedAt },
                    { it.number })
            ) ?: return null
        return last.dayId to last.id
    }

    fun last(): Pair<String, String>? = lastSession(Repo.data.sessions, Repo.data.days)

    /** Ouvre la journée [dayId] sur sa session [sessionId], par le même chemin que la recherche globale. */
    fun open(dayId: String, sessionId: String) {
        // Setting this state hands navigation to whatever observes SearchNav.go; only the day and
        // session are filled in, the other fields get null and empty strings.
        SearchNav.go.value = Search.Hit(dayId, sessionId, null, "", "")
    }
}

/** Accent violet du mode débrief. */
val DebriefColor = Color(0xFF8E44D9)

/**
 * Bouton action contextuelle "long-press".
 * Clic court -> Toast d'info ; appui long -> action réelle.
 */
@Composable
internal fun LongPressButton(
    text: String,
    onLong: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val hint = stringResource(R.string.debrief_long_hint)
    val shape = RoundedCornerShape(24.dp)
    // clip comes before border and the click handler so the ripple follows the rounded shape, and
    // padding after combinedClickable keeps the whole box clickable. A short tap only shows the
    // hint toast.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.outline, shape)
            .combinedClickable(
                onClick = {
                    Toast.makeText(ctx, hint, Toast.LENGTH_SHORT).show()
                },
                onLongClick = onLong,
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Same content as DebriefHome, but both the button and the day card open the last session through
 * Debrief.open instead of callbacks.
 */
@Composable
fun DebriefCard() = PCard {
    GommeTalk(Mood.CALM, bubble = stringResource(R.string.debrief_bubble), avatarSize = 100.dp, animate = false)

    val last = Debrief.last()
    if (last == null) {
        HintText(stringResource(R.string.debrief_none))
    } else {
        PButton(
            text = stringResource(R.string.debrief_open_last),
            onClick = { Debrief.open(last.first, last.second) },
            modifier = Modifier.fillMaxWidth(),
        )
        // If the last session's day cannot be found, only the button is shown.
        Repo.day(last.first)?.let { model ->
            DayCard(model) { Debrief.open(last.first, last.second) }
        }
    }

    // Import / export réservé au niveau NAS.
    if (Level.nas) BackupCard(PitBoxHost)
    NearbySyncCard()

    PSecondaryButton(
        text = stringResource(R.string.debrief_quit),
        onClick = { Debrief.on = false },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Mode débrief : Gomme + dernière session + sauvegarde/sync.
 */
@Composable
fun DebriefHome(
    onOpenSession: (dayId: String, sessionId: String) -> Unit,
    onOpenDay: (dayId: String) -> Unit,
) = ScreenColumn {
    GommeTalk(Mood.CALM, bubble = stringResource(R.string.debrief_bubble), avatarSize = 100.dp, animate = false)

    val last = Debrief.last()
    if (last == null) {
        HintText(stringResource(R.string.debrief_none))
    } else {
        PButton(
            text = stringResource(R.string.debrief_open_last),
            onClick = { onOpenSession(last.first, last.second) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Here the day card opens the day itself, while the button above opens its last session.
        Repo.day(last.first)?.let { model ->
            DayCard(model) { onOpenDay(model.id) }
        }
    }

    // Import / export réservé au niveau NAS.
    if (Level.nas) BackupCard(PitBoxHost)
    NearbySyncCard()

    PSecondaryButton(
        text = stringResource(R.string.debrief_quit),
        onClick = { Debrief.on = false },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Résumé pneus d'une session : pressions froid -> chaud et relevés pyromètre par roue. */
@Composable
fun DebriefTyresCard(s: TrackSession) {
    // The card is skipped when no wheel has a pressure, pyrometer reading or tyre note.
    val hasP = s.cold.any { it != null } || s.hot.any { it != null }
    val hasT = s.pyro.flatten().any { it != null }
    if (!hasP && !hasT && s.tyreNotes.all { it.isBlank() }) return

    val wheels = wheelNames()
    // Any pressure unit other than "psi" is labelled bar, and any temperature unit other than "F"
    // is labelled Celsius.
    val pUnit = stringResource(if (Prefs.pressureUnit == "psi") R.string.unit_psi else R.string.unit_bar)
    val tUnit = stringResource(if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius)
    PCard {
        CardTitle(stringResource(R.string.debrief_tyres))
        // Exactly four wheels are walked; getOrNull makes shorter pressure or pyrometer lists show
        // as missing instead of failing.
        for (w in 0 until 4) {
            val parts = ArrayList<String>()
            val c = s.cold.getOrNull(w)
            val h = s.hot.getOrNull(w)
            // A wheel with a cold reading but no hot one still gets a line, with an en dash after
            // the arrow in place of the hot pressure.
            if (c != null || h != null) {
                val cold = Units.pressureToUi(c).ifEmpty { "\u2013" }
                val hot = Units.pressureToUi(h).ifEmpty { "\u2013" }
                parts.add("$cold \u2192 $hot $pUnit")
            }
            val t = s.pyro.getOrNull(w) ?: emptyList()
            if (t.any { it != null }) {
                // All readings of the wheel are joined with " / ", missing ones as en dashes, and
                // the unit is added once at the end.
                parts.add(t.joinToString(" / ") { Units.tempToUi(it).ifEmpty { "\u2013" } } + " " + tUnit)
            }
            if (parts.isNotEmpty()) {
                BodyText(wheels[w] + " : " + parts.joinToString(" \u00b7 "))
            }
        }
        s.tyreNotes.forEachIndexed { i, note ->
            if (note.isNotBlank()) {
                // Notes are matched to wheel names by index; a note past the end of the names gets
                // an empty label.
                HintText("${wheels.getOrElse(i) { "" }} : $note")
            }
        }
    }
}

/** Pastille du mode débrief ; un clic quitte le mode. */
@Composable
fun DebriefPill() {
    // Reads the state-backed flag, so the pill disappears as soon as debrief mode is turned off.
    if (!Debrief.on) return
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier
                .padding(vertical = 4.dp)
                .clickable { Debrief.on = false },
            shape = RoundedCornerShape(50),
            color = DebriefColor,
        ) {
            Text(
                stringResource(R.string.debrief_quit),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
