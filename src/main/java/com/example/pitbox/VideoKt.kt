/*
 * Draws a session's video card and handles importing, calibrating, configuring and exporting its
 * video. VideoCard shows the import, edit and export parts according to its imp, edt and exp
 * flags, and almost all of its settings live in the shared VideoUi object, so several cards for
 * the same session show the same video, start time and export choices. A picked file goes through
 * onVideoPicked, which records it in the session repository, makes it the main source and starts
 * calibration in the background. A calibration the user saves goes through saveVideoStart, which
 * writes it back to the session. The export runs in the caller's coroutine scope, reporting
 * progress and watching a shared cancel flag; the smaller composables at the end are a foldable
 * warning, a hold-to-cancel button and a tap or long-press button used by the card.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Plain getter and setter pairs over MutableState cells, one pair per card setting; each one reads
 * or replaces the whole value and does nothing else, so a write triggers recomposition of every
 * reader just as a direct assignment would.
 */
internal fun readUri(state: MutableState<Uri?>): Uri? = state.value
internal fun writeUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }

internal fun readRecorded(state: MutableState<Long?>): Long? = state.value
internal fun writeRecorded(state: MutableState<Long?>, value: Long?) { state.value = value }

internal fun readShift(state: MutableState<String?>): String? = state.value
internal fun writeShift(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readCutMode(state: MutableState<String?>): String? = state.value
internal fun writeCutMode(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readPickedLaps(state: MutableState<Set<Int>>): Set<Int> = state.value
internal fun writePickedLaps(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

internal fun readResMode(state: MutableState<String?>): String? = state.value
internal fun writeResMode(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readIntroOn(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIntroOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readIntroItems(state: MutableState<List<HudItem>>): List<HudItem> = state.value
internal fun writeIntroItems(state: MutableState<List<HudItem>>, value: List<HudItem>) { state.value = value }

internal fun readIntroTexts(state: MutableState<Map<String, String>>): Map<String, String> = state.value
internal fun writeIntroTexts(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }

internal fun readIntroOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIntroOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readVertical(state: MutableState<Boolean>): Boolean = state.value
internal fun writeVertical(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readSlowOn(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSlowOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readSlowStart(state: MutableState<String?>): String? = state.value
internal fun writeSlowStart(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readSlowLen(state: MutableState<String?>): String? = state.value
internal fun writeSlowLen(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readSlowSpeed(state: MutableState<Float>): Float = state.value
internal fun writeSlowSpeed(state: MutableState<Float>, value: Float) { state.value = value }

internal fun readHud(state: MutableState<List<HudItem>>): List<HudItem> = state.value
internal fun writeHud(state: MutableState<List<HudItem>>, value: List<HudItem>) { state.value = value }

internal fun readProgress(state: MutableState<Float?>): Float? = state.value
internal fun writeProgress(state: MutableState<Float?>, value: Float?) { state.value = value }

internal fun readWas(state: MutableState<Boolean>): Boolean = state.value
internal fun writeWas(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readResult(state: MutableState<String>): String = state.value
internal fun writeResult(state: MutableState<String>, value: String) { state.value = value }

internal fun readMade(state: MutableState<Uri?>): Uri? = state.value
internal fun writeMade(state: MutableState<Uri?>, value: Uri?) { state.value = value }

/**
 * Registers onDisposeVideoCard as the dispose step of a DisposableEffect, so the card's cleanup
 * runs with the context captured when the effect started.
 */
private fun onVideoCardEffect(ctx: Context, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { onDisposeVideoCard(ctx) }

/**
 * Handles the document picker's result; a null Uri (picker dismissed) leaves every state
 * untouched. For a real file it stores the Uri and its recording time, clears the last result,
 * appends the file to the live session's extra videos, makes it the main source, logs the import
 * and starts background calibration.
 */
private fun onVideoPicked(ctx: Context, trackSession: TrackSession, uriState: MutableState<Uri?>, recordedState: MutableState<Long?>, resultState: MutableState<String>, u: Uri?) {
    if (u != null) {
        // Asks to keep read access across restarts; runCatching drops a refusal, so the import
        // still goes on for this run.
        runCatching {
            ctx.contentResolver.takePersistableUriPermission(
                u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        writeUri(uriState, u)
        // The recording time read from the file; null means it is unknown, and the offset hint
        // then says the video has no date.
        val picked = VideoOverlay.recordedAt(ctx, u)
        writeRecorded(recordedState, picked)
        writeResult(resultState, "")
        // Display name without its last extension, at most 30 characters: "run_03.final.mp4"
        // becomes "run_03.final". A failed query or an empty cursor gives null, and the localised
        // "imported" label is used instead.
        val name = runCatching {
            ctx.contentResolver.query(
                u,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()?.substringBeforeLast('.')?.take(30)
        // Works on the repository's current copy of the session rather than the one passed to the
        // card, so other edits made since it was drawn are not overwritten; if the session is
        // gone, nothing is added.
        Repo.data.sessions.firstOrNull { it.id == trackSession.id }?.let { live ->
            MoreVideos.add(
                live.videoMore,
                name ?: ctx.getString(R.string.vid_imported),
                u.toString(),
                readRecorded(recordedState) ?: 0,
            ).let { n ->
                Repo.saveSession(live.copy(videoMore = n))
                // Make the newly added extra video the session's main source
                val idx = MoreVideos.parse(n).indexOfFirst {
                    it.uri == u.toString()
                }
                if (idx >= 0) {
                    // Main-source keys for extra videos are "m" plus their list index, so the
                    // third extra video is "m2".
                    VideoMain.setSrc(trackSession.id, "m$idx")
                }
            }
        }
        RunLog.i(
            "video",
            "Vidéo importée dans la session " + trackSession.number + (
                if (readRecorded(recordedState) == null) " (sans date : à caler)"
                else ""
                ),
        )
        // Plain copies of the id and Uri string are taken for the background job.
        val vsid = trackSession.id
        val vuri = u.toString()
        // Runs on the app-wide scope, so the calibration keeps going after this card leaves the
        // screen; it can later write the found start into recordedState.
        PitBoxApp.scope.launch(Dispatchers.IO) {
            pickCalage(ctx, u, vsid, vuri, recordedState)
        }
    }
}

// Carte vidéo : titre, import, calage, choix de l'export, ralenti, intro,
// création de la vidéo et liste des exports déjà faits.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VideoCard(
    part: String,
    s: TrackSession,
    imp: Boolean,
    exp: Boolean,
    edt: Boolean,
    withTips: Boolean,
    expWords: VideoExports.Words,
    bestOnly: Boolean = false,
    fade: Boolean = false,
    scope: CoroutineScope,
    ui: VideoUi = remember(s.id) { VideoUi() },
) {
    // The part argument only selects the title; what is shown below it depends on imp, edt and
    // exp, so one call can draw several parts at once.
    val ctx = LocalContext.current
    // State keyed on s.id is reset when a different session is shown.
    // The video and its start are shared by the parts of the card (ui); the first part shown reads
    // the session's main video and its start, as VideoCard in Video.kt reads them.
    val uriState = remember(s.id) { ui.uri.apply { if (value == null) value = VideoMain.uriOf(s, VideoMain.key(s))?.let { Uri.parse(it) } } }
    var uri by uriState
    val recordedState = remember(s.id) {
        // A start saved on the session wins; 0 or below counts as not set, and the file's own
        // recording time is read instead. With no video, the start stays null.
        ui.recorded.apply { if (value == null) value = uri?.let { u -> VideoMain.startOf(s, VideoMain.key(s)).takeIf { it > 0L } ?: VideoOverlay.recordedAt(ctx, u) } }
    }
    var recorded by recordedState
    // The last outcome code: "" for none, "ok", or an error code mapped to a message near the end
    // of the card. Unlike the settings, it is local to this card.
    val resultState = remember(s.id) { mutableStateOf("") }
    var result by resultState
    // OpenDocument is used so the picked Uri can have its permission made persistent in
    // onVideoPicked.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { picked ->
        onVideoPicked(ctx, s, uriState, recordedState, resultState, picked)
    }
    // The chosen HUD items, shared with the player preview, the calibration dialog and the export.
    var hud by ui.hud
    // Décalage manuel vidéo↔télémétrie en secondes.
    // A saved calibration moves the video's start itself (Calage.newStart), so the shift starts at 0.
    var shift by ui.shift
    // One of "all", "best" or "laps"; the export sends "best" instead whenever bestOnly is set.
    var cutMode by ui.cutMode
    // The intro layout saved by the intro editor, else the default one.
    var introItems by ui.introItems
    var introTexts by ui.introTexts
    // Résolution d'export.
    var resMode by ui.resMode
    var vertical by ui.vertical
    var slowOn by ui.slowOn
    var slowLen by ui.slowLen
    var slowStart by ui.slowStart
    var slowSpeed by ui.slowSpeed
    // The export's progress from 0 to 1, or null when no export runs; it decides between the size
    // estimate and make button and the progress bar and cancel button.
    var progress by ui.progress
    // The state object itself goes to the export, so a hold-to-cancel after launch is seen by the
    // running job.
    val cancelAsk = ui.cancelAsk
    var introOn by ui.introOn
    // Local, unlike the intro settings, so each card opens its own intro editor.
    var introOpen by remember { mutableStateOf(false) }
    // Tours cochés pour le mode « laps ».
    var pickedLaps by ui.pickedLaps
    var made by remember { mutableStateOf(false) }

    PCard {
        CardTitle(stringResource(when (part) {
            "export" -> R.string.vid_t_export
            "import" -> R.string.vid_t_import
            "edit" -> R.string.vid_t_edit
            else -> R.string.vid_title
        }))
        // La session à jour dans le dépôt, sinon celle reçue.
        val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: s
        // Outside the import part, with no video there is nothing to set up, so only this hint
        // appears; the later video sections all need a Uri as well.
        if (!imp && uri == null) {
            HintText(stringResource(R.string.vid_need_video))
        }

        if (imp) {
            InfoHint(stringResource(R.string.vid_intro))
            // Vidéos présentes seulement sur le NAS.
            for (rel in VideoNas.nasOnlyOf(s.id)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HintText(stringResource(R.string.vs_nasonly_here, stringResource(
                        when (rel) {
                            "hud" -> R.string.vs_k_hud
                            "light" -> R.string.vs_k_light
                            "phone" -> R.string.vs_k_phone
                            else -> R.string.vs_k_full
                        })), Modifier.weight(1f))
                    TextButton(onClick = {
                        VideoNas.fetchBack(ctx, s.id, rel)
                    }) { Text(stringResource(R.string.vs_renvideo)) }
                }
            }
            // A GoPro download becomes the card's video; the start is cleared because it belonged
            // to the previous file.
            GoProFetchSection(cur) { fetched, _ ->
                uri = fetched
                recorded = null
                result = ""
            }
            // The inline player is hidden while an export runs and when a wide screen has its
            // expert player on; in the second case a session with a video gets a hint pointing to
            // that player.
            if (progress == null && (!isWide() || !WidePlayer.inExpert.value)) {
                // The shift may be typed with a decimal comma: "1,5" is read as 1.5 and text that
                // does not parse counts as 0.
                SessionVideoPlayer(cur, shift.replace(',', '.').toDoubleOrNull() ?: 0.0, hud)
            } else if (cur.hasVideo()) {
                InfoHint(stringResource(R.string.vp_wide_hint))
            }
            PSecondaryButton(stringResource(R.string.vid_pick), { pick.launch(arrayOf("video/*")) },
                Modifier.fillMaxWidth())
        }

        // Incrustation : clé, URI et départ de la vidéo secondaire, si elle existe.
        val pipKey = VideoMain.pipKey(cur)
        // Key, Uri string and start of the picture-in-picture video; null when the session has no
        // such key or no Uri for it.
        val pipC = pipKey?.let { k ->
            VideoMain.uriOf(cur, k)?.let { Triple(k, it, VideoMain.startOf(cur, k)) }
        }
        if (edt && uri != null) {
            HudChooser(
                hud,
                cur, uri,
                pipC?.second?.let { Uri.parse(it) }
            ) { l -> hud = l }
        }

        // Copied into a local value so it is seen as non-null below while the state can still
        // change.
        val u = uri
        if (u != null) {
            // Textes par défaut de l'intro, reconstruits depuis la session.
            val defaultTexts = Montage.introTexts(
                Repo.day(cur.dayId)?.track ?: "",
                Repo.day(cur.dayId)?.date?.let { Montage.dateText(it) } ?: "",
                cur.number, HudText.driver(cur.id),
                HudText.car(Repo.day(cur.dayId)?.let { Repo.car(it.carId) }, cur.id),
                cur.lapStats.filter { it.lap > 0 && it.timeMs > 0 }.minOfOrNull { it.timeMs },
                stringResource(R.string.intro_best_label),
                stringResource(R.string.intro_session_label)
            )
            if (imp) {
                // Whole seconds between the video's start and the session's start, truncated
                // toward zero: 1_000_065_400 and 1_000_000_000 give 65, and a video starting 1.5 s
                // early gives -1.
                val off = recorded?.let { (it - s.startedAt) / 1000L }
                // A session start of 0 counts as unknown, so the no-date text is shown even when
                // the video has a start.
                HintText(if (off != null && s.startedAt > 0L)
                    stringResource(R.string.vid_offset, off) else stringResource(R.string.vid_no_date))
                // Calage vidéo ↔ télémétrie, pour n'importe quelle vidéo de la liste.
                var calOpen by remember { mutableStateOf(false) }
                val us = u.toString()
                // The calibration note is kept per video: "light" for the session's video field,
                // "full" for its full version, and "m:" followed by the Uri for any other; the
                // first matching branch wins if two fields hold the same Uri.
                val how = when (us) {
                    cur.video -> AutoCalage.noteOf(s.id, "light")
                    cur.videoFull -> AutoCalage.noteOf(s.id, "full")
                    else -> AutoCalage.noteOf(s.id, "m:$us")
                }
                // La note dit comment le calage automatique a été fait.
                val auto = how in setOf("gps", "speed", "acc")
                if (auto) {
                    HintText(stringResource(R.string.cal_auto_done,
                        stringResource(when (how) {
                            "gps" -> R.string.cal_gp_by_gps
                            "speed" -> R.string.cal_gp_by_speed
                            else -> R.string.cal_gp_by_acc
                        })))
                }
                // "clock" and "fail" mean no automatic match was found; the warning only appears
                // when there is telemetry to match against.
                if (how in setOf("clock", "fail") && s.telemetry.isNotEmpty()) {
                    // Starts empty and is filled in the background for the current Uri; a new
                    // video restarts it, and while it is empty or unknown no reason is added to
                    // the warning.
                    val why by produceState("", us) { produceWhy(ctx, u) }
                    val whyText = when (why) {
                        "nometa" -> "\n\n" + stringResource(R.string.cal_why_nometa)
                        "nogps" -> "\n\n" + stringResource(R.string.cal_why_nogps)
                        "other" -> "\n\n" + stringResource(R.string.cal_why_other)
                        else -> ""
                    }
                    WarningFold(stringResource(R.string.cal_auto_fail_t),
                        stringResource(R.string.cal_auto_fail) + whyText)
                }
                // Without telemetry there is nothing to calibrate against, so the button is not
                // shown; after an automatic calibration it offers to correct it rather than to
                // open it.
                if (s.telemetry.isNotEmpty()) {
                    PSecondaryButton(stringResource(
                        if (auto) R.string.cal_fix else R.string.cal_open), { calOpen = true },
                        Modifier.fillMaxWidth())
                }
                // Kept as its own block so the pause call is made while the dialog is open, before
                // the dialog itself is composed.
                if (calOpen) {
                    VideoPause.OnOpen("calage")
                }
                if (calOpen) {
                    CalageDialog(cur,
                        shift.replace(',', '.').toDoubleOrNull() ?: 0.0, hud) { sh, _ ->
                        // A saved shift becomes the video's new start (Calage.newStart), so the
                        // manual shift goes back to 0.
                        if (sh != null) {
                            // The new start is written to the video's own field and reread into
                            // recorded, so the offset hint, the lap cursor and the export use it
                            // at once.
                            recorded = saveVideoStart(cur, us, Calage.newStart(recorded, s.startedAt, sh))
                            shift = "0"
                        }
                        // The dialog closes whether or not a shift came back; a null shift leaves
                        // the start and the manual shift unchanged.
                        calOpen = false
                    }
                }
            }

            if (exp) {
                Text(stringResource(R.string.mont_keep), fontWeight = FontWeight.SemiBold)
                ChoiceRow(listOf(
                    "all" to stringResource(R.string.mont_all),
                    "best" to stringResource(R.string.vid_best_only),
                    "laps" to stringResource(R.string.mont_laps)
                ), cutMode) { cutMode = it }
                if (cutMode == "laps") {
                    // Only laps numbered above 0 with a time above 0 can be picked; each one
                    // toggles in or out of pickedLaps.
                    val stats = cur.lapStats.filter { it.lap > 0 && it.timeMs > 0 }
                    val bestMs = stats.minOfOrNull { it.timeMs }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        stats.forEach { st ->
                            val on = st.lap in pickedLaps
                            TextButton(onClick = {
                                pickedLaps = if (on) pickedLaps - st.lap else pickedLaps + st.lap
                            }) {
                                // A tick marks a picked lap and a star the best time; laps tied on
                                // the best time all get the star.
                                Text((if (on) "✓ " else "") + st.lap +
                                    (if (st.timeMs == bestMs) " ★" else ""))
                            }
                        }
                    }
                    HintText(stringResource(R.string.mont_laps_hint))
                }
            }

            if (edt) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The choice is also stored in Prefs so later cards start with it.
                    Checkbox(introOn, { introOn = it; Prefs.introOn = it })
                    Text(stringResource(R.string.mont_intro))
                }
                if (introOn) {
                    PSecondaryButton(stringResource(R.string.mont_intro_edit), { introOpen = true },
                        Modifier.fillMaxWidth())
                }
                if (introOpen) {
                    VideoPause.OnOpen("écran d'intro")
                }
                if (introOpen) {
                    // Opens with the saved intro texts, or with the session's default texts when
                    // there are none.
                    IntroEditorDialog(cur, u, introItems, introTexts ?: defaultTexts, { items, texts ->
                        introItems = items
                        introTexts = texts
                        // The layout is kept in Prefs as JSON under "intro_layout"; here only the
                        // items are written there, the texts stay in the shared state.
                        Prefs.putStr("intro_layout", Montage.introToJson(items))
                        introOpen = false
                    }) { introOpen = false }
                }
            }

            if (exp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(vertical, { vertical = it })
                    Text(stringResource(R.string.vid_vertical))
                }
                // Taille de la vidéo source, pour chiffrer l'option « max ».
                val src by produceState<Pair<Int, Int>?>(null, u) {
                    value = VidSize.source(ctx, u)?.let { it.w to it.h }
                }
                Text(stringResource(R.string.vid_res_title), fontWeight = FontWeight.SemiBold)
                ChoiceRow(ExportRes.MODES.map { m ->
                    m to if (m == "max") {
                        stringResource(R.string.vid_res_max,
                            src?.let { ExportRes.label(it.first, it.second) } ?: "…")
                    } else {
                        stringResource(ExportRes.name(m))
                    }
                }, resMode) { resMode = it; ExportRes.mode = it }
            }

            if (edt) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(slowOn, { slowOn = it; Prefs.slowOn = it })
                    Text(stringResource(R.string.slow_title))
                }
                if (slowOn) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The field keeps whatever is typed, but Prefs is updated only when the
                        // text parses as a Double, so a half-typed value is not stored.
                        NumField(slowStart, { slowStart = it; it.toDoubleOrNull()?.let { v -> Prefs.slowStart = v } },
                            stringResource(R.string.slow_start), Modifier.weight(1f))
                        NumField(slowLen, { slowLen = it; it.toDoubleOrNull()?.let { v -> Prefs.slowLen = v } },
                            stringResource(R.string.slow_len), Modifier.weight(1f))
                    }
                    // Le curseur de tour donne le début du ralenti.
                    val at = LapCursor.atMs.value
                    // Needs a lap cursor and a known session start; the video start falls back to
                    // the session start when the video has none.
                    if (at != null && s.startedAt > 0L) {
                        PSecondaryButton(stringResource(R.string.slow_cursor), {
                            val shiftSecs = shift.replace(',', '.').toDoubleOrNull() ?: 0.0
                            val from = recorded ?: s.startedAt
                            // Converts the cursor's clock time to seconds into the video and adds
                            // the manual shift: a cursor 90 000 ms after the video start with a
                            // shift of 1.5 gives "91.5". Locale.US keeps a dot as decimal
                            // separator.
                            slowStart = "%.1f".format(Locale.US, (at - from) / 1000.0 + shiftSecs)
                        }, Modifier.fillMaxWidth())
                    }
                    // The values are the playback speeds, so 0.5 plays at half speed and 0.25 at a
                    // quarter.
                    ChoiceRow(listOf(
                        0.5f to stringResource(R.string.slow_x2),
                        0.25f to stringResource(R.string.slow_x4)
                    ), slowSpeed) { slowSpeed = it; Prefs.slowSpeed = it }
                    HintText(stringResource(R.string.slow_hint))
                }
                // When slow motion is off, the card shows SlowMoList for the session instead of
                // the slow-motion settings.
                if (!slowOn) {
                    SlowMoList(cur)
                }
            }

            if (exp) {
                val p = progress
                // Loaded separately from the size above because the estimate also needs the
                // source's duration and frame rate; it stays null until the source has been read,
                // and then no estimate is shown.
                val vsrc by produceState<VidSize.Src?>(null, u) {
                    value = VidSize.source(ctx, u)
                }
                // Estimation de la taille et de la durée de l'export.
                val est = vsrc?.let { src1 ->
                    val (w0, h0) = ExportRes.target(src1.w, src1.h, resMode)
                    val (w, h) = if (vertical) VideoCut.verticalSize(w0, h0) else w0 to h0
                    val slowSecs = if (slowOn) {
                        VideoCut.slowWindow(slowStart, slowLen)?.let { (it.second - it.first) / 1000.0 }
                    } else null
                    // The output length uses the cut mode, the picked laps, every lap's time, the
                    // intro and the slow part at its speed.
                    val durationMs = VidSize.durationMs(src1.durMs, cutMode, pickedLaps,
                        s.lapStats.map { it.lap to it.timeMs }, introOn, slowSecs, slowSpeed)
                    // The last argument tells whether there is no slow-motion part; the estimate
                    // keeps both the raw size and that size times VidSize.factor.
                    val raw = VidSize.raw(w, h, src1.fps, durationMs, slowSecs == null)
                    VidEst(ExportRes.label(w, h), durationMs, raw, (raw * VidSize.factor).toLong())
                }
                // Only shown before an export starts and when the estimated length is above zero.
                if (p == null && est != null && est.durMs > 0L) {
                    val (n1, g1) = VidSize.amount(est.bytes)
                    val secs = est.durMs / 1000L
                    // Under a minute the length is in seconds; otherwise it is minutes and
                    // two-digit seconds, so 125 s becomes 2 and "05".
                    val dTxt = if (secs < 60L) {
                        stringResource(R.string.vsz_sec, secs.toInt())
                    } else {
                        stringResource(R.string.vsz_min, (secs / 60L).toInt(), "%02d".format(secs % 60L))
                    }
                    HintText(stringResource(R.string.vsz_line,
                        stringResource(if (g1) R.string.vsz_gb else R.string.vsz_mb, n1),
                        est.res, dTxt))
                    // Place libre dans le cache ; inconnue = on ne prévient pas.
                    val free = runCatching { ctx.cacheDir.usableSpace }.getOrDefault(Long.MAX_VALUE)
                    // Warns when free space is below what the export needs, showing both amounts
                    // in MB or GB.
                    if (free < VidSize.needed(est.bytes)) {
                        val (n2, g2) = VidSize.amount(free)
                        val (n3, g3) = VidSize.amount(VidSize.needed(est.bytes))
                        GommeMsg(stringResource(R.string.vsz_low,
                            stringResource(if (g2) R.string.vsz_gb else R.string.vsz_mb, n2),
                            stringResource(if (g3) R.string.vsz_gb else R.string.vsz_mb, n3)))
                    }
                }
                if (p != null) {
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                }
                if (p != null) {
                    HoldToCancelButton(stringResource(R.string.vid_cancel_hold), Modifier.fillMaxWidth()) {
                        cancelAsk.value = true
                    }
                } else {
                    // The cancel flag is cleared before the job starts, so an earlier cancel does
                    // not stop this export.
                    PButton(stringResource(R.string.vid_make), {
                        cancelAsk.value = false
                        result = ""
                        // Setting progress to 0 at once swaps the button for the progress bar and
                        // the cancel button before the job reports anything.
                        progress = 0f
                        // Runs in the scope given by the caller, so the export's lifetime follows
                        // that scope and not this card.
                        scope.launch {
                            val r = VideoMain.export(
                                ctx, s, u, pipC, est, hud, vertical, recorded,
                                shift.replace(',', '.').toDoubleOrNull() ?: 0.0, resMode,
                                if (slowOn) VideoCut.slowWindow(slowStart, slowLen) else null, slowSpeed,
                                if (bestOnly) "best" else cutMode, pickedLaps,
                                if (introOn) introItems else null, introTexts ?: defaultTexts,
                                withTips, fade, expWords, cancelAsk
                            ) { progress = it }
                            // Once the export returns, whatever its result, the progress goes back
                            // to null so the make button returns, and its result code is kept for
                            // the message below.
                            progress = null
                            result = r
                            if (r == "ok") made = true
                        }
                    }, Modifier.fillMaxWidth(), s.telemetry.isNotEmpty())
                }
                // Without telemetry there is nothing to overlay, and this hint says that telemetry
                // data is needed.
                if (s.telemetry.isEmpty()) {
                    HintText(stringResource(R.string.vid_need_racebox))
                }
            }
        }

        // The traffic test is only for expert mode with Level.traffic on, and only in the edit
        // part.
        if (edt && Prefs.expert && Level.traffic) {
            TrafficTestSection(uri)
        }
        // The heart-rate prompt, the lap image, the result message and the list of exports only
        // belong to the export part.
        if (!exp) return@PCard

        // FC : à noter avant l'export pour l'incruster.
        HrVideoPrompt(s.id)
        if (s.telemetry.isNotEmpty()) {
            var limgEdit by remember { mutableStateOf(false) }
            // A tap shares the lap image in the background, giving it resultState so it can report
            // through the same result text; a long press opens the editor.
            LongPressButton(
                stringResource(R.string.vid_lap_image),
                stringResource(R.string.limg_long),
                { scope.launch { shareImage(ctx, s, resultState) } },
                { limgEdit = true }
            )
            if (limgEdit) {
                VideoPause.OnOpen("image du tour")
            }
            if (limgEdit) {
                LapImageEditor(s) { limgEdit = false }
            }
        }
        // A successful result wins; then an export cut off by the device stopping, shown only
        // while no export runs; then any other error code, where an unknown code gets the generic
        // failure text.
        if (result == "ok") {
            Text(stringResource(R.string.vid_ok), color = MaterialTheme.colorScheme.primary)
        } else if (VideoJob.interruptedFor(s.id) && progress == null) {
            // L'appareil s'est arrêté en plein export.
            GommeMsg(stringResource(R.string.l372_vid_interrupted))
        } else if (result.isNotEmpty()) {
            GommeMsg(stringResource(when (result) {
                "nodata" -> R.string.vid_need_racebox
                "nolaps" -> R.string.mont_no_laps
                "cancelled" -> R.string.vid_cancelled
                else -> R.string.vid_fail
            }))
        }

        // Relit la liste des exports quand elle change.
        VideoExports.tick.intValue
        var expDel by remember { mutableStateOf<VideoExports.Item?>(null) }
        // Les exports déjà faits, du plus récent au plus vieux.
        val exports = VideoExports.list(s.id).reversed()
        if (exports.isNotEmpty()) {
            Text(stringResource(R.string.exp_title), fontWeight = FontWeight.SemiBold)
            // Built once per recomposition and used for every row; it formats each export's time
            // with the phone's date and time pattern.
            val format = SimpleDateFormat(PhoneTime.dateHm(), Locale.getDefault())
            for (item in exports) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PSecondaryButton("▶️ ${item.label} · ${format.format(Date(item.at))}",
                        { GalleryActions.play(ctx, item.uri) }, Modifier.weight(1f))
                    // Deleting goes through a confirmation dialog; expDel holds the export to
                    // delete until that dialog closes.
                    TextButton(onClick = { expDel = item }) { Icon(Icons.Filled.Delete, null) }
                }
            }
        }
        expDel?.let { item ->
            VideoPause.OnOpen("suppression")
            ExportDeleteDialog(s, item) { expDel = null }
        }
    }
}

/** Saves [start] as the start of the session's video [uri] (the GoPro versions share one) and
 *  returns it. */
private fun saveVideoStart(s: TrackSession, uri: String, start: Long): Long {
    // When the session is no longer in the repository, nothing is saved and the start is still
    // returned for the caller to use.
    val live = Repo.data.sessions.firstOrNull { it.id == s.id } ?: return start
    val i = MoreVideos.parse(live.videoMore).indexOfFirst { it.uri == uri }
    // The phone video has its own start field and an extra video stores its start in its list
    // entry; any other Uri is written to the common start field. The phone check comes first, so a
    // phone Uri that is also in the extra list goes to the phone field.
    Repo.saveSession(when {
        uri == live.videoPhone -> live.copy(videoPhoneStartMs = start)
        i >= 0 -> live.copy(videoMore = MoreVideos.setStart(live.videoMore, i, start))
        else -> live.copy(videoStartMs = start)
    })
    // Bumping the tick tells readers of VideoMain that the start changed.
    VideoMain.tick.intValue++
    RunLog.i("video", "Calage enregistré (session ${s.number})")
    return start
}

/** Leaving the card stops the making notification (see [StopVideoMake]). */
private fun onDisposeVideoCard(ctx: Context) = StopVideoMake(ctx).dispose()

/** A warning whose title always shows and whose text opens with a tap. */
@Composable
fun WarningFold(title: String, text: String) {
    // Closed at first; each tap on the box opens or closes the text.
    var open by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.errorContainer)
            .clickable { open = !open }
            .padding(12.dp)
    ) {
        Text("⚠ $title", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onErrorContainer)
        if (open) Text(text, color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/** A button that fires [onCancel] once it has been held down for a second and a half; the bar
 *  fills while it is held (see [HoldToCancelPointerHandler]). */
@Composable
fun HoldToCancelButton(text: String, modifier: Modifier = Modifier, onCancel: () -> Unit) {
    // The hold handler is built once (the pointerInput key is Unit); it takes this scope, a 1500
    // ms duration, the cancel action and the fill state.
    val scope = rememberCoroutineScope()
    val hold = remember { mutableStateOf(0f) }
    // Kept up to date so the handler, created only once, always calls the newest onCancel.
    val cancel by rememberUpdatedState(onCancel)
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.error, shape)
            .pointerInput(Unit, HoldToCancelPointerHandler(scope, 1500L, { cancel() }, hold)),
        contentAlignment = Alignment.Center,
    ) {
        // A red layer whose width is the hold fraction, anchored at the start edge so the bar
        // grows from the left as the button is held.
        Box(Modifier.matchParentSize().fillMaxWidth(hold.value).align(Alignment.CenterStart)
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.3f)))
        Text(text, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
    }
}

/** A button with an action on tap and another on a long press, with [hint] saying so below it. */
@Composable
private fun LongPressButton(text: String, hint: String, onClick: () -> Unit, onLong: () -> Unit) {
    // Tap and long press are read by combinedClickable on the bordered box, and the hint under it
    // tells the user that a long press does something else.
    val shape = RoundedCornerShape(24.dp)
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(shape)
                .border(1.dp, MaterialTheme.colorScheme.outline, shape)
                .combinedClickable(onClick = onClick, onLongClick = onLong)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text(text) }
        Text(hint, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 12.dp))
    }
}
