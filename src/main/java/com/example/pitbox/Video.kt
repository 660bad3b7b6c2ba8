package com.example.pitbox

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme.colorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun VideoCard(

    s: TrackSession,

    part: String = "all",

    ui: VideoUi = remember(s.id) { VideoUi() }) {

  val ctx = LocalContext.current

  val scope = rememberCoroutineScope()

  // tick : relit l'URI et le moment d'enregistrement quand VideoMain signale un changement.

  val tick = VideoMain.tick.intValue

  // part chooses the sections shown: "all" shows all three, and a value matching none of "import",
  // "edit" or "export" shows none of them.
  val imp = part == "all" || part == "import"

  val edt = part == "all" || part == "edit"

  val exp = part == "all" || part == "export"

  // Keyed on every video field and on tick, so any change to them re-derives the URI and replaces
  // one picked below.
  var uri by remember(s.id, s.video, s.videoFull, s.videoPhone, s.videoMore, tick) {

    mutableStateOf(VideoMain.uriOf(s, VideoMain.key(s))?.let { Uri.parse(it) })

  }

  // `recorded` = début de la vidéo choisie : celui noté dans la séance s'il est
  // connu (> 0), sinon lu dans la vidéo elle-même ; null sans vidéo.

  var recorded by remember(s.id, s.video, s.videoFull, s.videoPhone, s.videoMore, s.videoStartMs, s.videoPhoneStartMs, tick) {

    mutableStateOf(uri?.let { u -> VideoMain.startOf(s, VideoMain.key(s)).takeIf { it > 0L } ?: VideoOverlay.recordedAt(ctx, u) })

  }

  val shift by ui.shift

  var cutMode by ui.cutMode

  val pickedLaps by ui.pickedLaps

  val fade = true

  val introOn by ui.introOn

  var resMode by ui.resMode

  val introItems by ui.introItems

  val introTexts by ui.introTexts

  val introOpen by remember { mutableStateOf(false) }

  // Only the value "best" limits cuts and eligible laps to the best ones.
  val bestOnly = cutMode == "best"

  val vertical by ui.vertical

  val slowOn by ui.slowOn

  val slowStart by ui.slowStart

  val slowLen by ui.slowLen

  val slowSpeed by ui.slowSpeed

  val hud by ui.hud

  // Conseils affichés dès qu'un élément « tips » du HUD est actif.
  val withTips = hud.any { (it.id == "tips" || it.id == "p_conseil") && it.on }

  var progress by ui.progress

  // Le service de premier plan tourne tant qu'une génération est en cours.
  if (exp == true) {

    val making = progress != null

    // Runs on first composition and whenever making flips, so opening the card while idle also
    // calls stop.
    LaunchedEffect(making) {

      if (making) VideoMakeService.start(ctx.applicationContext)

      else VideoMakeService.stop(ctx.applicationContext)

    }

    // Signale le début de la génération à VideoJob, puis sa fin si elle avait été vue démarrer.
    var was by remember { mutableStateOf(false) }

    // On first composition while idle, was is still false, so ended() is skipped and only follows
    // a start seen here.
    LaunchedEffect(making) {

      if (making) { VideoJob.started(s.id); was = true }

      else if (was) VideoJob.ended()

    }

    // Rien n'est arrêté en quittant l'écran : la génération se poursuit en fond.
    DisposableEffect(Unit) {

      onDispose { }

    }

  }

  val cancelAsk = ui.cancelAsk

  var result by ui.result

  var made by ui.made

  val words =

    VideoExports.Words(

      stringResource(R.string.mont_all),

      stringResource(R.string.exp_lap),

      stringResource(R.string.exp_laps),

      stringResource(R.string.exp_and),

      stringResource(R.string.exp_intro),

      stringResource(R.string.exp_vertical),

      stringResource(R.string.exp_slow))

  val pick =

    androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->

      if (picked != null) {
        // The picked video stays selected until one of the remember keys above changes. Clearing
        // result removes a message that belonged to the previous video.
        uri = picked

        // Le moment d'enregistrement est relu dans la vidéo choisie (null s'il est inconnu).
        recorded = VideoOverlay.recordedAt(ctx, picked)

        result = null

      }

    }

  PCard {

      if (imp == true) {

        Spacer(Modifier.height(10.dp))

        AlertsMini(s, ctx)

        Spacer(Modifier.height(10.dp))

        Button(

          onClick = { pick.launch(arrayOf("video/mp4", "video/*")) }, shape = RoundedCornerShape(14.dp), border = ButtonDefaults.outlinedButtonBorder,

          colors = ButtonDefaults.buttonColors(PuceBlanc, colorScheme.onSurface, PuceBlanc.copy(alpha = 0.5f), colorScheme.onSurface.copy(alpha = 0.38f))

        ) { Text(stringResource(R.string.pick)) }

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
          VideoOverlay.tipLines(s, recorded, scopeReport(s, VideoCards.Scope.DRIVER)) else emptyList()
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

        // Customization is locked while progress is non-null, so the HUD cannot change during a
        // generation.
        HudCustomizer(hud = hud, enabled = exp == true && !(progress != null))

        if (exp == true) {

          // Bandeau « revenir sur l'export » (persiste tant qu'un travail tourne).
          GenerationStatus(selectedCam = null, swap = false)

        }

        Text(stringResource(R.string.cuts), color = colorScheme.onBackground, fontSize = 10.sp)

        Chips(

          options =

            listOf(stringResource(R.string.cuts_all), stringResource(R.string.cuts_best)),

          hasSelected = bestOnly == true, onClick = { cutMode = it })

      }

      if (edt == true) {

        // Segments de la vidéo, avec le format d'export et les tours à garder.
        val segs = videoSegments(s, VideoMain.tick.intValue)

        Spacer(Modifier.height(8.dp))

        Text(stringResource(R.string.export_format_label), color = colorScheme.onBackground, fontSize = 10.sp)

        FormatChips(selected = resMode) { resMode = it }

        VideoLapSelection(

          segments = segs, selected = pickedLaps, strings = words)

      }

      if (exp == true) {

        VideoExportSettings(

          hasVideo = uri != null, eligibleLaps = videoLaps(s, uri, bestOnly == true),

          vertical = vertical, slowOn = slowOn, slowStart = slowStart, slowLen = slowLen,

          slowSpeed = slowSpeed, strings = words)

        // Non-null means a generation is running. It drives the button state, the spinner and the
        // cancel dialog.
        val busyCam = progress       // progression en cours (null = aucune)

        // Segments are read again at click time. A clip is dropped only when its segment says keep
        // == false, so clips past the end of the segment list are kept; with 3 clips and 2
        // segments where index 1 is not kept, clips 0 and 2 go out.
        Button(

          onClick = {

            val segs = videoSegments(s, VideoMain.tick.intValue)

            val keepClips = videoClips(s).filterIndexed { i, _ -> segs.getOrNull(i)?.keep != false }

            // Un seul montage à la fois : une nouvelle tentative est refusée avec un message.
            if (!videoGen.tryStart()) {
                videoBlock("Montage d'épreuve", "encodage gros volume déjà en cours : voici l'adversaire")
                // Returning here means makeCamVideo never runs, and videoGen.end() is not called
                // because tryStart() did not take the slot.
                return@Button
            }
            VideoWork.makeCamVideo(ctx, s, keepClips, resMode,
              shift = shift, introOn = introOn, introItems = introItems, introTexts = introTexts,
              pickedLaps = pickedLaps, fadeOut = fade,
              // Réglages d'overlay actuels, passés maintenant : le rendu se fait hors composable.
              speedTicks = VideoOverlay.speedTicksEnabled(ctx),
              onProgress = { p -> scope.launch { progress = p } }) { err, _ ->

              videoGen.end()

              // State goes through the card's coroutine scope. If the card has left composition,
              // that scope is cancelled and these updates are dropped.
              scope.launch {

                // Clearing progress re-enables the button and lets the effects above stop the
                // service and report the end to VideoJob.
                progress = null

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

          busyCam != null -> colorScheme.onBackground.copy(alpha = 0.10f)

          else -> Pistache

        }, Graphite, colorScheme.onSurface, colorScheme.onSurface.copy(alpha = 0.38f))) {

          Text(

            when {

              // For progress 42 this shows the making label, then "42% ·", then the keep-open
              // text.
              busyCam != null -> "${stringResource(R.string.making)} ${busyCam}% · ${stringResource(R.string.keep_open)}"

              else -> stringResource(R.string.make_chrono)

            }, fontWeight = FontWeight.Bold)

        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {

          if (busyCam != null) PSpin(12, CesiumAccent)

          if (busyCam != null) Text(

            "${stringResource(R.string.making)} $busyCam%  —  ${stringResource(R.string.keep_open)}",

            color = colorScheme.onBackground.copy(alpha = 0.8f), fontSize = 12.sp)

        }

        // Shown only while a generation runs. Confirming sets VideoWork.generationCancelled as
        // well as calling videoGen.cancel().
        if (cancelAsk.value == true && busyCam != null) {

          AlertDialog(

            onDismissRequest = { cancelAsk.value = false },

            title = { Text(stringResource(R.string.cancel_make)) },

            text = { Text(stringResource(R.string.cancel_make_ask)) },

            confirmButton = { TextButton(onClick = { videoGen.cancel(); VideoWork.generationCancelled = true; cancelAsk.value = false }) { Text(stringResource(R.string.stop_make)) } },

            dismissButton = { TextButton(onClick = { cancelAsk.value = false }) { Text(stringResource(R.string.keep_making)) } })

        }

        // A finished export's message comes first, then an error, then the hint.
        Text(

          made ?: result

          ?: stringResource(R.string.min_hint), color = PDeltaPlus, fontSize = 11.sp)

      }

  }

}
