/*
 * Builds the video card for one track session: choosing the phone video or a GoPro clip, syncing
 * its start by hand, choosing laps to cut, and setting the intro, export format and slow-motion
 * options. Compose state inside the card is seeded from the session, Prefs, ExportRes and
 * VideoSlowMo. Picker and dialog callbacks write the chosen URI, recording start and source back
 * to Repo and VideoMain. VideoCardOtherBody shows preview, cut and export controls behind the imp,
 * edt and exp flags. It starts a montage only when videoGen.tryStart() succeeds, shows progress on
 * the button and releases videoGen when the job reports back.
 */
package com.example.pitbox

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.pitbox.ui.components.SnackTone

// ─── Carte vidéo ─────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VideoCard(s: TrackSession, c: Circuit?, refresh: () -> Unit) {
    // The initial URI is the phone video when the session has one, otherwise the stored session's
    // non-empty light video, otherwise null. remember has no keys, so a later change to s does not
    // reset it while the card stays in composition.
    val ctx = LocalContext.current
    val snack = LocalSnack.current
    var uri by remember { mutableStateOf<Uri?>(
        if (s.videoPhone.isNotEmpty()) Uri.parse(s.videoPhone)
        else Repo.data.sessions.firstOrNull { it.id == s.id }?.video?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
    ) }
    // Starts from the session's GoPro recording time; the GoPro picker and manual syncing of the
    // open video overwrite it.
    var recorded by remember { mutableStateOf<Long?>(s.videoRecordedAt) }
    // Kept as text; after each manual sync it goes back to "0".
    var shift by remember { mutableStateOf("0") }
    var cutMode by remember { mutableStateOf("all") }
    // Lap numbers picked with the chips below; an empty set means no lap is picked.
    var pickedLaps by remember { mutableStateOf(emptySet<Int>()) }
    // Seeded from ExportRes.mode, and ResPicker writes each new choice back there so later cards
    // start from it.
    var resMode by remember { mutableStateOf(ExportRes.mode) }
    // Read from the "intro_on" preference, and the switch writes each change back under the same
    // key.
    var introOn by remember { mutableStateOf(Prefs.sp.getBoolean("intro_on", false)) }
    var introItems by remember { mutableStateOf<List<HudItem>>(emptyList()) }
    var introTexts by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var introOpen by remember { mutableStateOf(false) }
    var vertical by remember { mutableStateOf(false) }
    // Read once. The start and length are then held as free text that is not parsed in this card.
    val slowmo = remember { VideoSlowMo.read() }
    var slowOn by remember { mutableStateOf(false) }
    var slowStart by remember { mutableStateOf(slowmo.startSec.toString()) }
    var slowLen by remember { mutableStateOf(slowmo.durationSec.toString()) }
    // Starts empty on each new composition. Only HudEditor changes it, and it saves the layout to
    // Prefs outside rookie level.
    var hud by remember { mutableStateOf<List<HudItem>>(emptyList()) }
    // Résultat de la recherche de début par vidéo (manuel).
    var result by remember { mutableStateOf("") }

    // Calage auto : position de la vidéo (téléphone, caméra en plus ou GoPro).
    val preset = remember(s.id, s.videoOffsetS, s.videoSrc, uri?.toString()) {
        // Position passed to AutoCalage: "phone" when the session has a phone video. Otherwise
        // "mN" when the open URI is extra video N, for example the second entry gives "m1".
        // Otherwise the session's videoSrc. The preset is recomputed when the id, offset, source
        // or URI changes.
        val pos = if (s.videoPhone.isNotEmpty()) "phone"
            else MoreVideos.parse(s.videoMore).indexOfFirst { it.uri == uri?.toString() }
                .takeIf { it >= 0 }?.let { "m$it" } ?: s.videoSrc
        AutoCalage.preset(s, ctx, pos, uri?.toString())
    }
    // Calibration horodatage téléphone (téléphone seul, hors débutant).
    val needPhoneCal = !Level.rookie && Prefs.sp.getBoolean("needPhoneCal", false) && uri != null
        && s.videoPhone.isNotEmpty() && uri.toString() == s.videoPhone

    // A null result means the document picker was cancelled, and nothing changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u == null) return@rememberLauncherForActivityResult
        // Asks to keep read access to the document across restarts. runCatching swallows any
        // failure, so the import goes on without that permission.
        ctx.runCatching { contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        uri = u
        // Déjà importée ? Elle n'est pas écrasée silencieusement : un avertissement s'affiche.
        val gestion = VideoImport.etatSession(ctx, s.id)
        // True when the session already has at least one gallery copy. It travels in CopieEntree
        // so the user is warned before anything is overwritten.
        val dejaEnGallerie = gestion.compteGalerie > 0
        // Publishes the import request through VideoImport's shared state. Nothing in this method
        // reads it back.
        VideoImport.copieEntreeState.value = VideoImport.CopieEntree(
            session = s, uri = u, sourceLabel = "",
            // Replis : l'horodatage GoPro (si GoPro) sinon aucun.
            recordedAt = GoProMedia.lastStartMs.value.takeIf { it > 0L },
            eligibleDebut = true, connuDebut = false,
            dejaEnGallerie = dejaEnGallerie, gestion = gestion)
        // Keeps the session's existing phone delay, or stores -1000 when it has none.
        val delai = s.videoPhoneDelayS ?: -1000
        // VideoMain is switched to the phone source, not full, before the Repo update. The stored
        // session then gets an empty videoFull, source "phone", the delay and the recording time
        // read from the file.
        VideoMain.setFull(s.id, false)
        VideoMain.setSrc(s.id, "phone")
        Repo.update { if (it.id != s.id) it else it.copy(videoFull = "", videoSrc = "phone", videoPhoneDelayS = delai, videoRecordedAt = VideoOverlay.recordedAt(ctx, u)) }
        snack.show(ctx.getString(R.string.mont_imported), SnackTone.OK, ctx.getString(R.string.common_ok))
    }

    Card {
        Column {
            // Rapatriement des vidéos rangées sur le NAS.
            VideoNasBackups(session = s, onFetchBack = { k -> VideoNas.fetchBack(ctx, s.id, k) })

            // Vidéo GoPro choisie : allégée ou complète.
            GoProPicker(session = s, onPicked = { u: Uri, full: Boolean ->
                val st = GoProMedia.lastStartMs.value
                uri = u
                recorded = st.takeIf { it > 0L } ?: VideoOverlay.recordedAt(ctx, u)
                result = ""
                Repo.data.sessions.firstOrNull { it.id == s.id }?.let { cur ->
                    var n = if (full) cur.copy(videoFull = u.toString()) else cur.copy(video = u.toString())
                    if (st > 0L) n = n.copy(videoRecordedAt = st)
                    Repo.saveSession(n)
                }
                VideoMain.setSrc(s.id, "gopro")
                VideoMain.setFull(s.id, full)
            })

            // Playback is paused before the system picker opens, which lists only video MIME
            // types.
            OutlinedButton(onClick = {
                VideoPause.now("choix de la vid\u00e9o")
                pick.launch(arrayOf("video/*"))
            }) { Text(stringResource(R.string.mont_pick_video)) }

            // Disposition du HUD : mémorisée hors débutant.
            HudEditor(items = hud, onChange = {
                hud = it
                if (!Level.rookie) Prefs.hudLayout = HudLayout.toJson(it)
            })

            // ─── Calage manuel de la vidéo ───────────────────────────────────
            var calOpen by remember { mutableStateOf(needPhoneCal) }
            // The AutoCalage diagnosis is shown only when it is not empty.
            val why by remember { derivedStateOf { AutoCalage.diag } }
            if (why.isNotEmpty()) Text(why)
            // calOpen starts at needPhoneCal, so the dialog opens at once when a phone video still
            // needs its timestamp calibrated.
            TextButton(onClick = { calOpen = true }) { Text(stringResource(R.string.cal_open)) }
            // The latest stored copy of the session is used, falling back to the parameter when
            // Repo has none with this id.
            val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: s
            val u = uri
            // The dialog needs a URI, so with no video the button only sets the flag.
            if (calOpen && u != null) {
                val us = u.toString()
                val how = preset.how
                // sh is null when the dialog closes without a shift; then only calOpen changes.
                CalageDialog(session = cur, uri = u, onDone = { sh: Double?, link: PlayerLink ->
                    calOpen = false
                    if (sh != null) {
                        // The new start is computed from the linked player's recording time, the
                        // session start and the chosen shift.
                        val start = Calage.newStart(link.recorded.value, s.startedAt, sh)
                        val phone = link.which.value == "phone"
                        // "m0", "m1"… : index d'une caméra en plus.
                        val mi = link.which.value.takeIf { it.startsWith("m") }?.drop(1)?.toIntOrNull()
                        // "m2" gives mi = 2 and updates extra video 2. "phone" updates the phone
                        // start. Any other value, for example "main", where drop(1) is not a
                        // number, updates the GoPro start.
                        Repo.data.sessions.firstOrNull { it.id == s.id }?.let { saved ->
                            Repo.saveSession(when {
                                mi != null -> saved.copy(videoMore = MoreVideos.setStart(saved.videoMore, mi, start))
                                phone -> saved.copy(videoPhoneRecordedAt = start)
                                else -> saved.copy(videoRecordedAt = start)
                            })
                        }
                        // URI of the source just synced: the extra or phone video, or null for the
                        // GoPro.
                        val calU = when {
                            mi != null -> MoreVideos.parse(cur.videoMore).getOrNull(mi)?.uri
                            phone -> cur.videoPhone
                            else -> null
                        }
                        // Ni téléphone ni caméra en plus : c'est la GoPro.
                        val uIsGoPro = u.toString() != cur.videoPhone &&
                            MoreVideos.parse(cur.videoMore).none { it.uri == u.toString() }
                        // The local recording time changes only when the open video is the one
                        // just synced. For the GoPro case, that is when u is neither the phone
                        // video nor any extra video.
                        if (if (calU != null) u.toString() == calU else uIsGoPro) recorded = start
                        shift = "0"
                        // A manual override is noted with AutoCalage only when the preset came
                        // from "clock" or "fail". The label is "light", "full" or "m:" followed by
                        // the URI.
                        if (setOf("clock", "fail").contains(how)) {
                            AutoCalage.note(s.id,
                                if (us == cur.video) "light" else if (us == cur.videoFull) "full" else "m:$us",
                                "manual")
                        }
                        // The shift is logged signed with one decimal, for example -2.34 gives
                        // "-2.3 s". Every source other than the phone is labelled as GoPro.
                        RunLog.i("video", "Vid\u00e9o cal\u00e9e \u00e0 la main (session ${s.number}, " +
                            "${if (phone) "t\u00e9l\u00e9phone" else "GoPro"}) : ${"%+.1f".format(sh)} s")
                    }
                })
            }

            // ─── Découpe : tours choisis ─────────────────────────────────────
            CutModePicker(selected = cutMode, onSelect = { cutMode = it })
            // Lap stats are computed once per session id.
            val stats = remember(s.id) { LapStat.of(s) }
            // Null when the session has no laps. Then no chip gets a star; otherwise every lap
            // equal to the best time does, ties included.
            val bestMs = stats.minOfOrNull { it.timeMs }
            FlowRow {
                stats.forEach { l ->
                    FilterChip(
                        selected = pickedLaps.contains(l.lap),
                        onClick = {
                            pickedLaps = if (pickedLaps.contains(l.lap)) pickedLaps - l.lap else pickedLaps + l.lap
                        },
                        label = {
                            Text(stringResource(R.string.mont_lap_chip, l.lap, Units.lap(l.timeMs)) +
                                (if (bestMs == null || l.timeMs != bestMs) "" else " \u2605"))
                        },
                    )
                }
            }

            // ─── Intro du montage ────────────────────────────────────────────
            Row {
                Text(stringResource(R.string.mont_intro))
                Switch(checked = introOn, onCheckedChange = {
                    introOn = it
                    Prefs.sp.edit().putBoolean("intro_on", it).apply()
                })
            }
            TextButton(onClick = { introOpen = true }) { Text(stringResource(R.string.mont_intro_edit)) }
            // Saving stores items and texts in state, writes the layout to the "intro_layout"
            // preference and closes the editor.
            if (introOpen) {
                IntroEditor(items = introItems, texts = introTexts,
                    onSave = { it: List<HudItem>, tx: Map<String, String> ->
                        introItems = it
                        introTexts = tx
                        Prefs.putStr("intro_layout", Montage.introToJson(it))
                        introOpen = false
                    },
                    onDismiss = { introOpen = false })
            }

            // ─── Format et résolution d'export ───────────────────────────────
            Row {
                Text(stringResource(R.string.mont_vertical))
                // Not persisted, so it is false again whenever the card re-enters composition.
                Switch(checked = vertical, onCheckedChange = { vertical = it })
            }
            // Restarts when uri changes. The value is null until the size is read, and stays null
            // with no video.
            val src by produceState<Pair<Int, Int>?>(initialValue = null, uri) {
                value = uri?.let { VideoOverlay.videoSize(ctx, it) }
            }
            ResPicker(selected = resMode, src = src, onSelect = {
                resMode = it
                ExportRes.mode = it
            })

            // ─── Ralenti ─────────────────────────────────────────────────────
            Row {
                Text(stringResource(R.string.mont_slowmo))
                // Only the on state is kept here; the start and length fields take any text.
                Switch(checked = slowOn, onCheckedChange = { slowOn = it })
            }
            Row {
                OutlinedTextField(value = slowStart, onValueChange = { slowStart = it })
                OutlinedTextField(value = slowLen, onValueChange = { slowLen = it })
            }
        }
    }
}

// Another version of the body of VideoCard in Video.kt (moved here from there): it needs
// OverlayPreview, VideoPreview, VideoIntro, HudCustomizer, Chips, FormatChips, VideoLapSelection,
// VideoExportSettings, VideoWork, videoGen … that exist nowhere. Video.kt's VideoCard hands its
// parameters to the card in VideoKt.kt instead.
@Composable
private fun VideoCardOtherBody() {
  // Three nullable flags gate the sections: imp for picking and preview, edt for intro, HUD, cuts
  // and format, and exp for export. Each is compared with true, so null counts as off.
  PCard {

      if (imp == true) {

        Spacer(Modifier.height(10.dp))

        AlertsMini(s, ctx)

        Spacer(Modifier.height(10.dp))

        // The picker offers MP4 first and then any video type.
        Button(

          onClick = { pick.launch(arrayOf("video/mp4", "video/*")) }, shape = RoundedCornerShape(14.dp), border = ButtonDefaults.outlinedButtonBorder,

          colors = ButtonDefaults.buttonColors(PuceBlanc, colorScheme.onSurface, PuceBlanc.copy(alpha = 0.5f), colorScheme.onSurface.copy(alpha = 0.38f))

        ) { Text(stringResource(R.string.pick)) }

        // With no video a replay hint is shown; otherwise a one-line label, cut with an ellipsis.
        if (uri == null) {

          Text(stringResource(R.string.replay), color = colorScheme.onBackground.copy(alpha = 0.55f), fontSize = 10.sp)

        } else {

          Text(stringResource(R.string.video_sel), color = colorScheme.onBackground.copy(alpha = 0.55f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)

        }

        // Aperçu de l'incrustation avant l'export.
        OverlayPreview(s, uri, recorded, includeLaps = edt == true,

          hudEnabled = exp == true && hud.any { it.on }, hudItems = VideoOverlay.DEFAULT_HUD,

          tipsEnabled = exp == true && withTips == true)

        // Encart : télémétrie (haut-droit) + conseil discret (sous la télémétrie).
        val tipLines = if (exp == true && withTips == true)
          // Tips need both exp and withTips and are built from the driver-scope report.
          VideoOverlay.tipLines(s, recorded, scopeReport(s, VideoCards.Scope.DRIVER)) else emptyList()
        // HUD lines use VideoOverlay.DEFAULT_HUD, not the hud list. The list only decides whether
        // any line is shown at all.
        VideoPreview(
          seg = null, uri = uri,
          overlay = if (exp == true && hud.any { it.on })
            VideoOverlay.hudLines(s, recorded, VideoOverlay.DEFAULT_HUD) else emptyList(),
          overlayPos = VideoOverlay.Anchor.TOP_RIGHT,
          tips = tipLines)

      }

      if (edt == true) {

        VideoIntro(

          s = s, shift = shift, introOn = introOn, introItems = introItems,

          introTexts = introTexts, introOpen = introOpen, strings = words)

        // Customizing is locked while progress is non-null, that is while a montage runs.
        HudCustomizer(hud = hud, enabled = exp == true && !(progress != null))

        if (exp == true) {

          // Bandeau « revenir sur l'export » (persiste tant qu'un travail tourne).
          GenerationStatus(selectedCam = null, swap = false)

        }

        Text(stringResource(R.string.cuts), color = colorScheme.onBackground, fontSize = 10.sp)

        // The best-only chip is marked selected from bestOnly; a tap stores the tapped option in
        // cutMode.
        Chips(

          options =

            listOf(stringResource(R.string.cuts_all), stringResource(R.string.cuts_best)),

          hasSelected = bestOnly == true, onClick = { cutMode = it })

      }

      if (edt == true) {

        // Segments de la vidéo, avec le format d'export et les tours à garder.
        val segs = videoSegments(s, VideoMain.tick.intValue)

        // Segments are read with VideoMain.tick, so a tick change gives a fresh list.
        Spacer(Modifier.height(8.dp))

        Text(stringResource(R.string.export_format_label), color = colorScheme.onBackground, fontSize = 10.sp)

        FormatChips(selected = resMode) { resMode = it }

        VideoLapSelection(

          segments = segs, selected = pickedLaps, strings = words)

      }

      if (exp == true) {

        // Eligible laps come from videoLaps, restricted to the best lap when bestOnly is true.
        VideoExportSettings(

          hasVideo = uri != null, eligibleLaps = videoLaps(s, uri, bestOnly == true),

          vertical = vertical, slowOn = slowOn, slowStart = slowStart, slowLen = slowLen,

          slowSpeed = slowSpeed, strings = words)

        val busyCam = progress       // progression en cours (null = aucune)

        // Segments are recomputed at click time. Clip i is dropped only when segment i exists and
        // has keep == false. With 5 clips and 3 segments where the second is false, clips 0, 2, 3
        // and 4 go to the montage.
        Button(

          onClick = {

            val segs = videoSegments(s, VideoMain.tick.intValue)

            val keepClips = videoClips(s).filterIndexed { i, _ -> segs.getOrNull(i)?.keep != false }

            // Un seul montage à la fois : une nouvelle tentative est refusée avec un message.
            if (!videoGen.tryStart()) {
                // When a montage already holds videoGen, this message is shown and the click
                // returns without starting a new job.
                videoBlock("Montage d'épreuve", "encodage gros volume déjà en cours : voici l'adversaire")
                return@Button
            }
            VideoWork.makeCamVideo(ctx, s, keepClips, resMode,
              shift = shift, introOn = introOn, introItems = introItems, introTexts = introTexts,
              pickedLaps = pickedLaps, fadeOut = fade,
              // Réglages d'overlay actuels, passés maintenant : le rendu se fait hors composable.
              speedTicks = VideoOverlay.speedTicksEnabled(ctx),
              onProgress = { p -> scope.launch { progress = p } }) { err, _ ->

              videoGen.end()

              // videoGen is released before the UI state update is posted to the scope. Clearing
              // progress enables the button again.
              scope.launch {

                progress = null

                // On error the message goes to result. Otherwise the previous result moves to made
                // and result is cleared.
                if (err != null) {
                  result = err

                } else {
                  made = result; result = null
                }

              }

            }

          }, enabled = busyCam == null, shape = RoundedCornerShape(14.dp), border = when { busyCam != null -> ButtonDefaults.outlinedButtonBorder

          else -> null }, colors = ButtonDefaults.buttonColors(when

          {

          // While a job runs the button is dimmed and outlined, and it stays disabled.
          busyCam != null -> colorScheme.onBackground.copy(alpha = 0.10f)

          else -> Pistache

        }, Graphite, colorScheme.onSurface, colorScheme.onSurface.copy(alpha = 0.38f))) {

          Text(

            when {

              // Shows the job's percent, for example 42 gives "… 42% · …", followed by the
              // keep-open reminder.
              busyCam != null -> "${stringResource(R.string.making)} ${busyCam}% · ${stringResource(R.string.keep_open)}"

              else -> stringResource(R.string.make_chrono)

            }, fontWeight = FontWeight.Bold)

        }

        // Spinner and progress text appear only while progress is non-null.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {

          if (busyCam != null) PSpin(12, CesiumAccent)

          if (busyCam != null) Text(

            "${stringResource(R.string.making)} $busyCam%  —  ${stringResource(R.string.keep_open)}",

            color = colorScheme.onBackground.copy(alpha = 0.8f), fontSize = 12.sp)

        }

        // The cancel prompt shows only during a job. Confirming cancels videoGen, raises
        // VideoWork.generationCancelled and closes the prompt.
        if (cancelAsk.value == true && busyCam != null) {

          AlertDialog(

            onDismissRequest = { cancelAsk.value = false },

            title = { Text(stringResource(R.string.cancel_make)) },

            text = { Text(stringResource(R.string.cancel_make_ask)) },

            confirmButton = { TextButton(onClick = { videoGen.cancel(); VideoWork.generationCancelled = true; cancelAsk.value = false }) { Text(stringResource(R.string.stop_make)) } },

            dismissButton = { TextButton(onClick = { cancelAsk.value = false }) { Text(stringResource(R.string.keep_making)) } })

        }

        // Shows made first, then result, and the minimum hint only when both are null.
        Text(

          made ?: result

          ?: stringResource(R.string.min_hint), color = PDeltaPlus, fontSize = 11.sp)

      }

  }
}
