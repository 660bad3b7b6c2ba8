package com.example.pitbox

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pitbox.R
import kotlinx.coroutines.delay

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
    if (marks.isEmpty() && !hasVideo(s)) return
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
                        if (hasVideo(s)) {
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
                                if (hasVideo(s)) VideoSync.seek(to - s.startedAt, false)
                            }) { Text(lab) }
                        }
                        // here is null when no video position maps into this session; the move
                        // button is then disabled.
                        val here = VideoSync.here(s.id, VideoSync.curSid, VideoSync.curTel.value, LapCursor.atMs.value, s.startedAt, s.durationMs)
                        if (hasVideo(s)) {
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
        if (hasVideo(s)) {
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
