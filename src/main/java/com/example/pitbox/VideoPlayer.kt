/*
 * Shows one session's video in a Media3 ExoPlayer and keeps it in step with the session telemetry,
 * with a HUD drawn over the picture when the session is live. The source key, its URI and the
 * recording start time are worked out first. Position, duration, play state and the aspect ratio
 * live in Compose state, which a per-frame loop and player listeners keep up to date. That state
 * is shared with VideoSync, LapCursor and VideoPause, so seek requests, the lap cursor, bottom-bar
 * playback and pause requests from other players all act on this player. The player is released in
 * onDispose, and the picture shows either inline or in a full-screen dialog.
 */
package com.example.pitbox

import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * True when any of the four video fields is non-empty or videoMore is non-blank, so a videoMore
 * made only of spaces counts as no video.
 */
fun TrackSession.hasVideo(): Boolean {
    return video.isNotEmpty() || videoFull.isNotEmpty() || videoHud.isNotEmpty() ||
    videoPhone.isNotEmpty() || videoMore.isNotBlank()
}

/**
 * Plays the selected video of session s. shiftS goes into every VideoSync time conversion, hud is
 * handed to HudRender, and link, when given, receives the position, start time and key after each
 * recomposition and supplies relative seeks through its tick and delta.
 */
@Composable
fun SessionVideoPlayer(
    s: TrackSession,
    shiftS: Double,
    hud: List<HudItem>,
    link: PlayerLink? = null
) {
    val context = LocalContext.current
    // Parsed again only when the videoMore string changes.
    val more = remember(s.videoMore) { MoreVideos.parse(s.videoMore) }
    // The value is discarded; reading it makes this composable recompose whenever VideoMain bumps
    // its tick.
    VideoMain.tick.intValue
    val has = VideoMain.has(s)
    // With no key or no URI, nothing at all is composed for this session.
    val which = VideoMain.key(s)
    ?: return
    val uri = VideoMain.uriOf(s, which)?.let(Uri::parse)
    ?: return
    // Live needs telemetry and a positive start time, and it gates the HUD, cursor sync, bar
    // playback and the best-lap button.
    val live = s.telemetry.isNotEmpty() && s.startedAt > 0
    val drawHud = live && VideoMain.withHud
    // Stays null until sessionHud finishes on the IO dispatcher, and it is loaded again when the
    // telemetry or OBD file changes.
    val hs = remember(s.id) { mutableStateOf<HudSession?>(null) }
    LaunchedEffect(s.id, s.telemetry, s.obdFile) {
        hs.value = withContext(Dispatchers.IO) { sessionHud(context, s) }
    }
    val labels = remember { HudLabels.of(context) }
    // Start time of the chosen file. For example, "phone" with videoPhoneStartMs > 0 uses that
    // value. "m2" uses entry 2 of more if its startMs > 0, and otherwise reads the file through
    // VideoOverlay.recordedAt, as a non-numeric suffix (index -1) also does. "phone" without a
    // start, and "hud", read the file too. Other keys use videoStartMs when it is positive.
    val recorded = remember(s.videoStartMs, s.videoPhoneStartMs, more, uri, which) {
        if (which == "phone" && s.videoPhoneStartMs > 0) s.videoPhoneStartMs
        else if (which.startsWith("m"))
        more.getOrNull(which.drop(1).toIntOrNull() ?: -1)?.startMs?.takeIf { it > 0 }
        ?: VideoOverlay.recordedAt(context, uri)
        else if (which == "hud" || which == "phone" || which.startsWith("m")) VideoOverlay.recordedAt(context, uri)
        else if (s.videoStartMs > 0) s.videoStartMs
        else VideoOverlay.recordedAt(context, uri)
    }
    // Created once with the application context and released only in the DisposableEffect below.
    val player = remember {
        ExoPlayer.Builder(context.applicationContext).build()
    }
    // 16:9 until the first non-zero video size arrives.
    val ratio = remember { mutableFloatStateOf(16f / 9f) }
    val pos = remember { mutableLongStateOf(0L) }
    val dur = remember { mutableLongStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    val full = remember { mutableStateOf(false) }
    // Bumped on every full-screen toggle so that AndroidView's update, which reads it, attaches
    // the surface again.
    val surfaceTick = remember { mutableStateOf(0) }
    // End position in ms of the best-lap replay; the frame loop pauses there and clears it.
    val bestEnd = remember { mutableStateOf<Long?>(null) }
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0)
                    // Uses the display width, so 1440×1080 with a pixel ratio of 1.333 gives about
                    // 1.78.
                    ratio.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // ExoPlayer reports an unset (negative) duration until it is known, and that case
                // is stored as 0.
                dur.longValue = player.duration.coerceAtLeast(0)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }
        }
        player.addListener(l)
        onDispose {
            player.removeListener(l)
            // After this the player can't be used again; a new composition makes a new one.
            player.release()
            RunLog.d("video", "Lecteur vidéo de la session ${s.number} libéré")
        }
    }

    // A new URI, for example after a source switch, loads the new media and resets the position
    // and duration shown.
    LaunchedEffect(uri) {
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        pos.longValue = 0L
        dur.longValue = 0L
        RunLog.i("video", "Lecture de la vidéo de la session ${s.number} ($which)")
    }
    // Runs after each committed recomposition, so the link always sees the latest position.
    SideEffect {
        link?.let {
            it.pos.longValue = pos.longValue
            it.recorded.value = recorded
            it.which.value = which
        }
    }
    SideEffect {
        // Publishes the current telemetry time and the session id for other screens.
        VideoSync.curTel.value = VideoSync.telMs(pos.longValue, recorded, s.startedAt, shiftS)
        VideoSync.curSid = s.id
    }
    // Tick 0 is ignored. Each later tick pauses, then moves by link.delta from the live position,
    // never below 0.
    val seekTick = link?.tick?.intValue ?: 0
    LaunchedEffect(seekTick) {
        val l = link
        if (l == null || seekTick == 0) return@LaunchedEffect
        player.pause()
        val p = (player.currentPosition + l.delta).coerceAtLeast(0L)
        player.seekTo(p)
        pos.longValue = p
    }
    val pauseN = VideoPause.tick.intValue
    // Captured at first composition, so only later VideoPause bumps pause this player and cancel
    // the best-lap stop.
    val pause0 = remember { pauseN }
    LaunchedEffect(pauseN) {
        if (pauseN == pause0) return@LaunchedEffect
        bestEnd.value = null
        if (player.isPlaying || player.playWhenReady) {
            player.pause()
            RunLog.d("video", "Vidéo de la session ${s.number} en pause (autre menu vidéo)")
        }
    }
    val fromPlayer = remember { mutableStateOf<Float?>(null) }

    // Place le curseur du tour à l'instant de la vidéo p (ms).
    fun syncCursor(p: Long) {
        val t = hs.value?.t ?: return
        if (!live) return
        val h = VideoOverlay.hud(t, VideoSync.telMs(p, recorded, s.startedAt, shiftS)) ?: return
        val tr = LapCursor.trace.value ?: return
        VideoSync.cursorDist(h.i, tr.first, tr.dist)?.let {
            fromPlayer.value = it
            LapCursor.cursor.value = it
        }
    }

    // At first composition, a request is still honoured if it was made within the last 3000 ms, so
    // a seek asked just before this player appeared still lands.
    val askN = VideoSync.seekN.intValue
    val startN = remember { askN }
    LaunchedEffect(askN) {
        if (askN == startN && System.currentTimeMillis() - VideoSync.seekAt > 3000) return@LaunchedEffect
        val wanted = VideoSync.seekTel.value ?: return@LaunchedEffect
        var p = VideoSync.posMs(wanted, recorded, s.startedAt, shiftS)
        // With an unknown duration there is no upper bound. Otherwise a target of -500 ms becomes
        // 0 and one past the end becomes the duration, with a warning.
        val max = if (dur.longValue > 0) dur.longValue else Long.MAX_VALUE
        val clamped = p.coerceIn(0, max)
        if (clamped != p) RunLog.w(
            "video",
            "Marque-page hors de la vidéo ($p ms, vidéo de ${dur.longValue} ms) : bord de la vidéo"
        )
        p = clamped
        player.pause()
        player.seekTo(p)
        pos.longValue = p
        syncCursor(p)
        RunLog.i("video", "Vidéo de la session ${s.number} ($which) placée à $p ms")
    }
    // These are read here so that a change to any of them restarts the effect.
    val handCursor = LapCursor.cursor.value
    val lapPlaying = LapCursor.playing.value
    val cursorHs = hs.value
    LaunchedEffect(handCursor, lapPlaying, cursorHs) {
        val c = handCursor ?: return@LaunchedEffect
        // Skipped while the video or the bar is playing, or when the cursor value was set by this
        // player.
        if (!live || playing.value || LapCursor.playing.value || c == fromPlayer.value) return@LaunchedEffect
        val t = hs.value?.t ?: return@LaunchedEffect
        val tr = LapCursor.trace.value ?: return@LaunchedEffect
        // Each cursor change cancels the pending delay, so the seek happens only once the cursor
        // has been still for 120 ms.
        delay(120)
        // The trace offset plus the index under the cursor, clamped to the valid range of the
        // loaded samples.
        val idx = (tr.first + tr.indexAt(c)).coerceIn(0, t.size - 1)
        val p = VideoSync.posMs(t.t[idx], recorded, s.startedAt, shiftS)
        // Unlike seek requests, out-of-video positions are dropped rather than clamped.
        if (p < 0 || dur.longValue > 0 && p > dur.longValue) return@LaunchedEffect
        player.seekTo(p)
        pos.longValue = p
        fromPlayer.value = c
    }
    // When bar playback starts, the video seeks to the cursor (or to 0f without one), plays at the
    // bar speed and becomes master. When playback stops, only the master pauses and goes back to
    // speed 1.
    val barPlay = LapCursor.playing.value
    val barHs = hs.value
    LaunchedEffect(barPlay, barHs) {
        if (!live) return@LaunchedEffect
        if (barPlay) {
            val t = hs.value?.t
            ?: return@LaunchedEffect
            val tr = LapCursor.trace.value
            ?: return@LaunchedEffect
            val idx = (tr.first + tr.indexAt(LapCursor.cursor.value ?: 0f)).coerceIn(0, t.size - 1)
            val p = VideoSync.posMs(t.t[idx], recorded, s.startedAt, shiftS)
            if (p < 0 || dur.longValue > 0 && p > dur.longValue) return@LaunchedEffect
            player.seekTo(p)
            pos.longValue = p
            player.setPlaybackSpeed(LapCursor.speed.floatValue)
            player.play()
            LapCursor.videoMaster.value = true
            RunLog.d("video", "Lecture depuis la barre du bas (×${LapCursor.speed.floatValue.toInt()})")
        } else if (LapCursor.videoMaster.value) {
            player.pause()
            player.setPlaybackSpeed(1f)
            LapCursor.videoMaster.value = false
        }
    }
    val barSpeed = LapCursor.speed.floatValue
    // A speed change applies only while this player drives the bar playback.
    LaunchedEffect(barSpeed) {
        if (LapCursor.videoMaster.value) player.setPlaybackSpeed(barSpeed)
    }
    // Restarted on each play-state change. Every frame it polls the position and duration,
    // publishes the telemetry time and moves the cursor. It stops at bestEnd, and after one pass
    // it exits when not playing, so a pause still records the final position.
    LaunchedEffect(playing.value) {
        while (true) {
            withFrameMillis { }
            pos.longValue = player.currentPosition
            dur.longValue = player.duration.coerceAtLeast(0)
            VideoSync.curTel.value = VideoSync.telMs(pos.longValue, recorded, s.startedAt, shiftS)
            syncCursor(pos.longValue)
            val l = bestEnd.value
            if (l != null && pos.longValue >= l) {
                player.pause()
                bestEnd.value = null
            }
            if (!playing.value) break
        }
    }
    Text(
        stringResource(R.string.vp_title),
        fontWeight = FontWeight.SemiBold
    )
    // Pairs each version key with a label. "m<n>" keys use the name of that extra video, and the
    // generic label when the name is blank or missing.
    val choices = VideoMain.versions(has).map { k ->
        k to when (k) { "full" ->stringResource(R.string.vm_gp_full)
            "light" ->
            stringResource(R.string.vm_gp_light)
            "phone" ->
            stringResource(R.string.vp_phone)
            else ->
            more.getOrNull(
            k.drop(1).toIntOrNull() ?: -1
            )?.name?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.pip_src_gopro)
        }
    }
    // Other players are paused first. "light" and "full" both select the gopro source and differ
    // only in the full flag.
    ChoiceRow(choices, which) { k ->
        VideoPause.now("version de la vidéo")
        if (k == "light" || k == "full") {
            VideoMain.setFull(s.id, k == "full")
            VideoMain.setSrc(s.id, "gopro")
        } else VideoMain.setSrc(s.id, k)
    }
    if (live) Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = VideoMain.withHud,
            onCheckedChange = { VideoMain.withHud = it })
        Text(stringResource ( R.string.vm_with_hud))
    }
    // Counts touches on the video box so the palette button can fade out when it is not in use.
    val palTouch = remember { TouchCount() }

    // Used both inline and inside the dialog, and each use creates its own SurfaceView.
    @Composable
    fun Screen(modifier: Modifier) {
        // Read only so that an accent change redraws the HUD.
        HudAccent.rev.intValue
        val palAlpha = autoHideAlpha(palTouch)
        Box(
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
                .countTouches(palTouch),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory attaches the new surface, onRelease detaches it when the view leaves
            // composition, and update reattaches it after a toggle.
            AndroidView(
                factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
                modifier = Modifier.fillMaxSize(),
                update = {
                    if (surfaceTick.value >= 0) player.setVideoSurfaceView(it)
                },
                onRelease = { player.clearVideoSurfaceView(it) }
                )
            val session = hs.value
            if (drawHud && session != null) {
                // Built from the current position in telemetry time, so the HUD follows every
                // position update from the frame loop.
                val frame = HudData.frame(
                    session,
                    VideoSync.telMs(pos.longValue, recorded, s.startedAt, shiftS)
                )
                Canvas(Modifier.fillMaxSize()) {
                    HudRender.draw(
                        drawContext.canvas.nativeCanvas,
                        size.width,
                        size.height,
                        hud,
                        frame,
                        session,
                        labels,
                        emptyList()
                    )
                }
                AccentPaletteButton(Modifier.align(Alignment.TopEnd).padding(8.dp), palAlpha)
            }
        }
    }

    @Composable
    fun Controls() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            TextButton(onClick = {
                if (player.isPlaying) player.pause() else {
                    // Restarts from the beginning near the end: with a duration of 60000 and a
                    // position of 59850, it seeks to 0 first.
                    if (dur.longValue > 0 && pos.longValue >= dur.longValue - 200) player.seekTo(0L)
                    player.play()
                }
            }) {
                Text(stringResource(if (playing.value) R.string.lc_pause else R.string.lc_play))
            }
            Text(
                stringResource(R.string.vp_time, Units.lap(pos.longValue), Units.lap(dur.longValue)),
                Modifier.weight(1f),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = {
                full .value = !full .value
                surfaceTick.value++
            }) {
                Text(stringResource(if (full.value) R.string.vp_small else R.string.vp_big))
            }
        }
        val h = hs.value
        // Shown only for live sessions whose HUD data has a ref.
        if (live && h != null && h .ref != null) {
            // The lap window is worked out against the telemetry time of video position 0, then
            // clipped to the duration; null means the lap lies outside the video.
            TextButton(onClick = {
                val w = VideoPause.clip(
                    VideoCut.lapWindow(h, VideoSync.telMs(0, recorded, s.startedAt, shiftS)),
                    dur.longValue
                )
                if (w == null) RunLog.w(
                    "video",
                    "Meilleur tour hors de la vidéo (session ${s.number})"
                )
                else {
                    player.seekTo(w.first)
                    pos.longValue = w.first
                    syncCursor(w.first)
                    bestEnd.value = w.second
                    player.play()
                    RunLog.i(
                        "video",
                        "Meilleur tour revu seul (session ${s.number}) : ${w.first} → ${w.second} ms"
                    )
                }
            }) {
                Text(
                    stringResource(
                        if (bestEnd.value != null) R.string.l295_best_playing else R.string.l295_best_play
                    )
                )
            }
        }
        // Uses the 0–1 fraction of the duration; a drag cancels the best-lap stop. With a duration
        // of 120000, a value of 0.25 seeks to 30000.
        Slider(
            value = if (dur.longValue > 0) pos.longValue.toFloat() / dur.longValue else 0f,
            onValueChange = {
                bestEnd.value = null
                if (dur.longValue > 0) {
                    player.seekTo((dur.longValue * it).toLong())
                    pos.longValue = (dur.longValue * it).toLong()
                    syncCursor(pos.longValue)
                }
            },
            modifier = Modifier.fillMaxWidth()
            )
        if (full.value) Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Steps in seconds, clamped to the video: at 3000 ms, −5 gives 0.
            listOf(-10, -5, -1, 1, 5, 10).forEach { d ->
                TextButton(onClick = {
                    val max = if (dur.longValue > 0) dur.longValue else Long.MAX_VALUE
                    val p = (player.currentPosition + d * 1000L).coerceIn(0L, max)
                    player.seekTo(p)
                    pos.longValue = p
                    syncCursor(p)
                }) {
                    Text(
                        "${if (d > 0) "+$d" else "−${-d}"} s",
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
    // The aspect ratio is clamped to 0.5–2.5, so a 4:1 stream is shown at 2.5.
    if (!full.value) {
        Screen(
            Modifier
                .fillMaxWidth()
                .aspectRatio(ratio.floatValue.coerceIn(0.5f, 2.5f))
        )
        Controls()
        if (drawHud) InfoHint(stringResource(R.string.vp_hint))
    // Plein écran dans une modale (retour géré comme la fermeture, avec
    // invalidation de la surface).
    } else Dialog(
        onDismissRequest = { full.value = false; surfaceTick.value++ },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.Start) {
                Screen(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(ratio.floatValue.coerceIn(0.5f, 2.5f))
                )
                // Réglages dans un panneau opaque (lisible sur la vidéo noire).
                Surface(color = MaterialTheme. colorScheme . surface) {
                    Column(Modifier.padding(horizontal = 8.dp), Arrangement.Top, Alignment.Start) { Controls() }
                }
            }
        }
    }
}
