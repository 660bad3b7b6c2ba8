package com.example.pitbox

import android.os.SystemClock
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pitbox.R

/**
 * Boutons physiques : chaque touche reconnue par [ButtonMap] lance son action de court
 * appui, d'appui long ou de double appui.
 */
object VolumeKeys {
    /** Dernière touche reçue (pour le panneau de tests). */
    val lastKey = androidx.compose.runtime.mutableStateOf("")
    val lastTest = androidx.compose.runtime.mutableStateOf<Pair<String, String>?>(null)
    @Volatile var testOpen = false
    private var tDown = 0L
    private var tPrevUp = 0L
    private var tDouble = false

    private fun test(ev: android.view.KeyEvent, key: String?) {
        val first = ev.repeatCount == 0
        if (ev.action == android.view.KeyEvent.ACTION_DOWN && first) {
            val code = ev.keyCode
            // Unknown keys are only recorded while the test panel is open, and then they clear the
            // last test result.
            if (key == null && !testOpen) return
            lastKey.value = android.view.KeyEvent.keyCodeToString(code)
                .removePrefix("KEYCODE_")
            if (key == null) { lastTest.value = null; return }
            // Double-tap status is decided at press time, from the previous release.
            tDouble = ButtonMap.isDouble(tPrevUp, ev.eventTime)
            tDown = ev.eventTime
        }
        if (ev.action == android.view.KeyEvent.ACTION_UP && key != null) {
            val kind = kindOf(tDown, ev.eventTime, tDouble)
            lastTest.value = key to kind
            // After a double, the previous release is reset to 0, so a third quick press starts
            // fresh instead of counting as another double.
            tPrevUp = if (kind == "d") 0L else ev.eventTime
            if (testOpen) {
                RunLog.i("boutons", "Test : $key, appui " +
                    when (kind) { "l" -> "long"; "d" -> "double"; else -> "court" })
            }
        }
    }

    /** Le relâché du départ est avalé après un arrêt par appui long. */
    @Volatile private var swallowUp = false
    /** Heure du dernier appui, pour repérer un double appui. */
    private var lastTapAt = 0L
    private var pending: kotlinx.coroutines.Job? = null
    /** Progression de l'appui long qui arrête la session (de 0 à 1). */
    val hold = androidx.compose.runtime.mutableFloatStateOf(0f)
    private var job: kotlinx.coroutines.Job? = null
    @Volatile private var longDone = false
    /** Action de départ, déclenchée par un bouton. */
    var go: (() -> Unit)? = null

    // Arrêt de la session, déclenché par un bouton maintenu.
    var stop: (() -> Unit)? = null
    // Heure de l'arrêt par bouton : le départ est ignoré juste après (cf. ignoreGo).
    @Volatile private var stoppedAt = 0L

    /** Le bouton de départ doit-il être ignoré ? Il l'est quand il RELÂCHE une touche
     *  qu'on avait avalée, et quand l'enregistrement vient de s'arrêter. */
    fun ignoreGo(up: Boolean, swallow: Boolean, now: Long, stopped: Long): Boolean =
        (up && swallow) || now - stopped < QUIET_MS

    /** Le geste : long (l) à partir de 800 ms, sinon double (d) ou court (s). */
    fun kindOf(downAt: Long, upAt: Long, isDouble: Boolean): String = when {
        // Long wins over double. For example, down at 1000 and up at 1850 gives 850 ms, so "l".
        upAt - downAt >= 800L -> "l"
        isDouble -> "d"
        else -> "s"
    }

    /** Appelé pour chaque touche reçue. Renvoie true si l'événement est consommé. */
    fun handle(ev: android.view.KeyEvent): Boolean {
        val key = ButtonMap.keyOf(ev.keyCode)
        test(ev, key)
        // Touche inconnue venue d'un vrai appareil externe : notée pour le diagnostic.
        if (key == null && ev.action == android.view.KeyEvent.ACTION_DOWN) {
            val dev = ev.device
            // Only unknown keys from a non-virtual, non-alphabetic device with a nonzero vendor id
            // are noted.
            if (dev != null && !dev.isVirtual
                    && dev.keyboardType != android.view.InputDevice.KEYBOARD_TYPE_ALPHABETIC
                    && dev.vendorId != 0) {
                TechShare.noteKey(dev.name.orEmpty(),
                    android.view.KeyEvent.keyCodeToString(ev.keyCode))
            }
        }
        if (key == null) return false
        // Actions du court et du long appui, selon l'état de l'enregistrement.
        val rec = SessionStart.recording
        val (tap, hold) = ButtonMap.plan(
            ButtonMap.action(key, false),
            ButtonMap.action(key, true),
            rec, go != null
        )
        val double = ButtonMap.double_(key).takeIf {
            ButtonMap.applies(it, rec, go != null)
        } ?: "none"
        // With no action for this state, the event is left to other handlers.
        if (tap == "none" && hold == "none" && double == "none") return false
        val up = ev.action == android.view.KeyEvent.ACTION_UP
        // Départ ignoré au relâché d'une touche avalée ou juste après un arrêt.
        if (tap == "start" && ignoreGo(up, swallowUp, SystemClock.elapsedRealtime(), stoppedAt)) {
            // The swallow flag lasts until the held key's release only.
            if (up) swallowUp = false
            return true
        }

        // Bouton avec appui long : l'action longue part au bout du maintien, la courte
        // au relâché si le maintien n'a pas abouti.
        if (hold != "none") {
            if (ev.action == android.view.KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
                longDone = false      // nouvel appui, sinon le relâché verrait le précédent
                startHold(hold, key)
            }
            if (up) {
                // A null job means the hold ran to its end or never started; either way the short
                // action is skipped.
                val long = longDone || job == null
                cancelHold()
                if (!long) tap(tap, double, key)
                longDone = false
            }
            return true   // consommé, même s'il ne se passe encore rien
        }

        // Le départ part au relâché, les autres actions à l'appui.
        if (tap == "start") { if (up) tap(tap, double, key) }
        else if (ev.action == android.view.KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
            tap(tap, double, key)
        }
        return true
    }

    /** Lance l'action : directe si le bouton n'a pas de double appui, sinon on attend
     *  350 ms pour voir passer un second appui. */
    private fun tap(s: String, dbl: String, key: String) {
        if (dbl == "none") {
            if (s != "none") doShort(s, key)
            return
        }
        val now = android.os.SystemClock.elapsedRealtime()
        val p = pending
        // A second tap within 350 ms of the first, while the first is still waiting, replaces the
        // short action with the double one. A tap at 5000 and one at 5300 (300 ms) make a double.
        if (p != null && p.isActive && now - lastTapAt <= 350L) {
            p.cancel(); pending = null
            RunLog.i("boutons", "Bouton $key, double appui : $dbl")
            ButtonMap.run(dbl)
            return
        }
        lastTapAt = now
        // The first tap waits 350 ms before running the short action, so a second tap can still
        // cancel it.
        pending = PitBoxApp.scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            kotlinx.coroutines.delay(350L)
            pending = null
            if (s != "none") doShort(s, key)
        }
    }

    private fun doShort(a: String, key: String) {
        if (a == "start") {
            RunLog.i("depart", "Départ par un bouton ($key)")
            go?.invoke()
        } else {
            RunLog.i("boutons", "Bouton $key : $a")
            ButtonMap.run(a)
        }
    }

    const val HOLD_MS = 3000L

    /** Délai après un arrêt pendant lequel le départ est ignoré. */
    const val QUIET_MS = 2_500L

    /** Suit l'appui long : fait avancer [hold] pour l'arrêt, puis lance l'action au bout
     *  de la durée. */
    private fun startHold(a: String, key: String) {
        // A new hold replaces any hold still running.
        job?.cancel()
        val total = ButtonMap.holdMs(a)
        job = PitBoxApp.scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            val steps = 30
            repeat(steps) {
                // This is integer division. 3000 ms gives 30 steps of 100 ms, but 1000 ms gives 33
                // ms steps, so 990 ms in all.
                delay(total / steps)
                if (a == "stop") hold.floatValue = (it + 1) / steps.toFloat()
            }
            hold.floatValue = 0f
            // Set before the action, so the later release sees the hold as done and skips the
            // short action.
            longDone = true
            job = null
            if (a == "stop") {
                RunLog.i("depart", "Arrêt par un bouton maintenu 3 s ($key)")
                // The release of the held key must not restart, and the quiet period starts now.
                swallowUp = true
                stoppedAt = SystemClock.elapsedRealtime()
                VoiceNote.stop()
                stop?.invoke()
                // Stop fires once, and stays unset until it is assigned again.
                stop = null
            } else {
                RunLog.i("boutons", "Bouton $key maintenu : $a")
                ButtonMap.run(a)
            }
        }
    }

    private fun cancelHold() {
        job?.cancel(); job = null
        hold.floatValue = 0f
    }
}

/** Passe les touches reçues par la fenêtre Compose à [VolumeKeys.handle]. */
fun volumeKeysHandler(ev: androidx.compose.ui.input.key.KeyEvent): Boolean = VolumeKeys.handle(ev.nativeKeyEvent)

/** Забирает фокус и перехватывает нажатия клавиш раньше остальных обработчиков. */
@Composable
fun Modifier.volumeKeys(): Modifier {
    val fr = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once on entering composition; runCatching keeps a failed focus
    // request from crashing it.
    LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
    // focusRequester comes before focusable so the request reaches this focus target;
    // onPreviewKeyEvent sees keys before child handlers do.
    return this.focusRequester(fr).focusable().onPreviewKeyEvent { volumeKeysHandler(it) }
}

/** Полоса прогресса удержания клавиши громкости; не показывается, пока удержания нет. */
@Composable
fun VolumeHoldBar(modifier: Modifier = Modifier) {
    val hp = VolumeKeys.hold.floatValue
    // Zero or negative progress means no hold, so nothing is drawn.
    if (hp <= 0f) return
    Column(
        modifier.fillMaxWidth().background(Color(0xCC000000)).padding(16.dp)
    ) {
        Text(stringResource(R.string.vol_stopping), color = Color.White, fontSize = 18.sp)
        // The progress lambda is read while drawing, so changes to hp need no new layout.
        LinearProgressIndicator({ hp }, Modifier.fillMaxWidth().padding(top = 8.dp), color = Color(0xFFE53935))
    }
}

/**
 * Оверлей сверху: полоса удержания, индикатор записи голоса
 * и двухсекундная вспышка после свежей метки.
 */
@Composable
fun VolumeOverlay(modifier: Modifier = Modifier) {
    val flash = Bookmarks.flash.longValue
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(flash) {
        // flash is a timestamp; a mark older than 2 s is not flashed again. A new mark restarts
        // this effect, cancelling the pending hide, so the flash lasts 2 s from the latest mark.
        if (flash > 0 && System.currentTimeMillis() - flash < 2000) {
            shown = true; delay(2000); shown = false
        }
    }
    Column(modifier.fillMaxWidth().statusBarsPadding()) {
        VolumeHoldBar()
        if (VoiceNote.recording.value) {
            Text(stringResource(R.string.btn_rec_now), Modifier.fillMaxWidth()
                .background(Color(0xE0B3261E))
                .padding(horizontal = 16.dp, vertical = 14.dp),
                color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
        if (shown) {
            Text(stringResource(R.string.mark_added), Modifier.fillMaxWidth()
                .background(Color(0xE01565C0))
                .padding(horizontal = 16.dp, vertical = 18.dp),
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
    }
}

/** Карточка закладок заезда: фильтр по виду, сдвиг, переименование. */
@Composable
fun BookmarksCard(s: TrackSession) {
    // Reading tick makes this card recompose when it changes; the value itself is unused, so the
    // mark list refreshes after add, move or remove.
    Bookmarks.tick.intValue
    val marks = Bookmarks.inSession(Bookmarks.all(), s.startedAt, s.durationMs)
    // With video, the card stays visible even with no marks so a mark can still be added at the
    // video position.
    if (marks.isEmpty() && !s.hasVideo()) return
    var naming by remember { mutableStateOf<Long?>(null) }
    var only by remember { mutableStateOf("") }   // "" = все; иначе вид метки (good/bad/voice)
    // Marks with an empty kind get no chip; chips appear only for kinds present in this session.
    val kinds = marks.map { Bookmarks.kind(s.startedAt + it) }.filter { it.isNotEmpty() }.toSet()
    PCard {
        CardTitle(stringResource(R.string.mark_title))
        if (kinds.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(only == "", { only = "" }, { Text(stringResource(R.string.kind_all), maxLines = 1) })
                // Chips keep a fixed order; tapping the selected chip clears the filter.
                listOf("good", "bad", "voice").filter { it in kinds }.forEach { k ->
                    FilterChip(only == k, { only = if (only == k) "" else k },
                        { Text(stringResource(Bookmarks.kindName(k))) })
                }
            }
        }
        // i is the index in the full list, not the filtered one, so default names keep their
        // numbers when a filter is on.
        marks.forEachIndexed { i, offset ->
            val tMs = s.startedAt + offset
            if (only.isEmpty() || Bookmarks.kind(tMs) == only) {
                // A blank name falls back to a numbered default, 1-based.
                val name = Bookmarks.name(tMs).ifBlank { stringResource(R.string.mk_default, i + 1) }
                Column(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(Bookmarks.inVideo(tMs), { Bookmarks.setInVideo(tMs, it) })
                        Column(Modifier.weight(1f)) {
                            Text(name, fontWeight = FontWeight.SemiBold)
                            Text(stringResource(R.string.mark_at, Units.lap(offset)), style = MaterialTheme.typography.bodySmall)
                        }
                        if (s.hasVideo()) {
                            TextButton(onClick = { VideoSync.seek(offset) }) {
                                Text(stringResource(R.string.mk_goto_video))
                            }
                        }
                        if (VoiceNote.has(PitBoxApp.instance, tMs)) {
                            TextButton(onClick = { VoiceNote.play(tMs) }) {
                                Text(if (VoiceNote.playing.value == tMs) "\u23f9" else "\u25b6 \ud83c\udf99\ufe0f")
                            }
                        }
                        TextButton(onClick = { Bookmarks.remove(tMs) }) { Text(stringResource(R.string.mark_remove)) }
                    }
                    ButtonRow {
                        TextButton(onClick = { naming = tMs }) { Text(stringResource(R.string.mark_rename)) }
                        // Shift steps are in milliseconds and are passed to shifted along with the
                        // session bounds.
                        for ((d, lab) in listOf(
                            -1000L to "\u22121 s",
                            -500L to stringResource(R.string.mk_m05),
                            500L to stringResource(R.string.mk_p05),
                            1000L to "+1 s",
                        )) {
                            TextButton(onClick = {
                                val to = Bookmarks.shifted(tMs, d, s.startedAt, s.durationMs)
                                Bookmarks.move(tMs, to)
                                if (s.hasVideo()) VideoSync.seek(to - s.startedAt, false)
                            }) { Text(lab) }
                        }
                        // here is null when no video position maps into this session; the move
                        // button is then disabled.
                        val here = VideoSync.here(s.id, VideoSync.curSid, VideoSync.curTel.value, LapCursor.atMs.value, s.startedAt, s.durationMs)
                        if (s.hasVideo()) {
                            TextButton(onClick = {
                                here?.let {
                                    // Uses the same shifted call as the shift buttons, with zero
                                    // delta, so the session bounds are applied the same way.
                                    Bookmarks.move(tMs, Bookmarks.shifted(s.startedAt + it, 0L, s.startedAt, s.durationMs))
                                }
                            }, enabled = here != null) { Text(stringResource(R.string.mk_move_here)) }
                        }
                        if (Bookmarks.orig(tMs) != null) {
                            TextButton(onClick = { Bookmarks.reset(tMs) }) { Text(stringResource(R.string.mk_reset)) }
                        }
                    }
                }
            }
        }
        if (s.hasVideo()) {
            val e = VideoSync.here(s.id, VideoSync.curSid, VideoSync.curTel.value, LapCursor.atMs.value, s.startedAt, s.durationMs)
            PSecondaryButton(stringResource(R.string.mk_add_here), {
                e?.let {
                    val nt = Bookmarks.shifted(s.startedAt + it, 0L, s.startedAt, s.durationMs)
                    // The new mark is added, then the rename dialog opens for it at once.
                    Bookmarks.addQuiet(nt); naming = nt
                }
            }, Modifier.fillMaxWidth(), enabled = e != null)
        }
        HintText(if (marks.isNotEmpty()) stringResource(R.string.mk_hint) else stringResource(R.string.mk_add_hint))
    }

    naming?.let { key ->
        var text by remember(key) { mutableStateOf(Bookmarks.name(key)) }
        AlertDialog(
            onDismissRequest = { naming = null },
            confirmButton = { TextButton(onClick = { Bookmarks.setName(key, text); naming = null }) { Text(stringResource(R.string.mark_save)) } },
            dismissButton = { TextButton(onClick = { naming = null }) { Text(stringResource(R.string.dlg_cancel)) } },
            title = { Text(stringResource(R.string.mark_rename)) },
            text = {
                OutlinedTextField(text, { text = it },
                    placeholder = { Text(stringResource(R.string.mark_name_hint)) }, singleLine = true)
            },
        )
    }
}
