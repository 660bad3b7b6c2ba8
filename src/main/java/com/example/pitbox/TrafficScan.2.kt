package com.example.pitbox

import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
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
import kotlinx.coroutines.launch

/** Settings section: download the detector model, run it on the current clip, show the result. */
@Composable
fun TrafficTestSection(uri: Uri?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf<Float?>(null) }
    var out by remember { mutableStateOf("") }
    var hasModel by remember { mutableStateOf(TrafficScan.modelFile(ctx).exists()) }

    Text(stringResource(R.string.trf_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.trf_hint))
    // Copy the delegated state into a local so it can be smart-cast to non-null and the progress
    // lambda reads one fixed value.
    val p = busy
    if (p != null) {
        LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
    }
    if (!hasModel) {
        PSecondaryButton(
            stringResource(R.string.trf_download),
            {
                busy = 0f
                out = ""
                scope.launch {
                    out = try {
                        TrafficScan.downloadModel(ctx) { busy = it }
                        // Check the file again rather than assuming success, so the run buttons
                        // appear only once the model is really on disk.
                        hasModel = TrafficScan.modelFile(ctx).exists()
                        ""
                    } catch (e: Exception) {
                        // A failure without a message leaves the output empty, so nothing is shown
                        // beyond the buttons becoming enabled again.
                        e.message.orEmpty()
                    }
                    // Cleared on both success and failure; the buttons stay disabled while this is
                    // non-null.
                    busy = null
                }
            },
            Modifier.fillMaxWidth(),
            p == null,
        )
    } else if (uri != null) {
        // Two buttons, CPU first, then GPU, sharing one progress state and one output.
        for (gpu in listOf(false, true)) {
            PSecondaryButton(
                stringResource(if (gpu) R.string.trf_run_gpu else R.string.trf_run_cpu),
                {
                    busy = 0f
                    // Clearing the output first also changes the result key below, so the cached
                    // result is re-read even if the new output text matches the old one.
                    out = ""
                    scope.launch {
                        out = try {
                            TrafficScan.scan(ctx, uri, gpu) { busy = it }
                        } catch (e: Exception) {
                            e.message.orEmpty()
                        }
                        busy = null
                    }
                },
                Modifier.fillMaxWidth(),
                p == null,
            )
        }
    }
    if (out.isNotEmpty()) {
        Text(out, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
    // Re-read the cached result whenever the clip or the last run's output changes.
    val res = remember(uri, out) {
        if (uri != null) {
            // With no result file the result is null and the detections button is not shown.
            TrafficScan.resultFile(ctx, uri).takeIf { it.exists() }
                ?.let { TrafficScan.fromJson(it.readText()) }
        } else {
            null
        }
    }
    var show by remember { mutableStateOf(false) }
    if (res != null && uri != null) {
        // Enabled only when at least one segment was found.
        PSecondaryButton(
            stringResource(R.string.trf_detections, res.first.size),
            { show = true },
            Modifier.fillMaxWidth(),
            res.first.isNotEmpty(),
        )
        if (show) {
            TrafficDetectionsDialog(uri, res.first, res.second, onClose = { show = false })
        }
    }
}

/** Full-screen player over the clip with the detection box drawn on top and one chip per segment. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TrafficDetectionsDialog(
    uri: Uri,
    segs: List<Pair<Long, Long>>,
    boxes: List<FloatArray>,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // Built on the application context and kept across recompositions; it is released when this
    // dialog leaves composition.
    val player = remember { ExoPlayer.Builder(ctx.applicationContext).build() }
    var ratio by remember { mutableStateOf(16f / 9f) }
    var pos by remember { mutableStateOf(0L) }
    // -1 means no segment chip is selected yet.
    var cur by remember { mutableStateOf(-1) }

    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero sizes are skipped so the ratio never divides by zero and keeps its previous
                // value.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    ratio = videoSize.width.toFloat() / videoSize.height
                }
            }
        }
        player.addListener(l)
        // Prepared but not started; playback begins when a segment chip is tapped.
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        onDispose {
            player.removeListener(l)
            player.release()
        }
    }
    // Track the playback position once per frame.
    LaunchedEffect(Unit) {
        while (true) {
            // Suspends until the next frame, so the position updates at frame rate; the loop ends
            // when the dialog leaves composition.
            withFrameMillis { }
            pos = player.currentPosition
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.trf_det_title, segs.size),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(onClick = onClose) { Text("\u2715") }
                }
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio(ratio)
                        .background(Color.Black)
                ) {
                    // The surface is attached here and detached on release, so the player never
                    // keeps a destroyed view.
                    AndroidView(
                        factory = { c ->
                            val view = SurfaceView(c)
                            player.setVideoSurfaceView(view)
                            view
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { v -> player.clearVideoSurfaceView(v) },
                    )
                    // Read outside the Canvas so the box follows each position change; a null box
                    // draws nothing.
                    val b = TrafficScan.boxLerp(boxes, pos)
                    Canvas(Modifier.fillMaxSize()) {
                        // Box is normalized [x1, y1, x2, y2].
                        if (b != null) {
                            // Example: box [0.25, 0.5, 0.75, 1.0] on a 400 by 300 area gives
                            // top-left (100, 150) and size 200 by 150.
                            drawRect(
                                Color(0xFFFFC107),
                                topLeft = Offset(b[0] * size.width, b[1] * size.height),
                                size = Size((b[2] - b[0]) * size.width, (b[3] - b[1]) * size.height),
                                style = Stroke(5f),
                            )
                        }
                    }
                }
                // The car label appears only while boxAt finds a box at the current position.
                Text(
                    TrafficScan.mmss(pos) +
                        if (TrafficScan.boxAt(boxes, pos) != null) {
                            "  \u00b7  " + stringResource(R.string.trf_det_car)
                        } else {
                            ""
                        },
                    fontFamily = FontFamily.Monospace,
                )
                HintText(stringResource(R.string.trf_det_hint))
                FlowRow(
                    Modifier.verticalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Example: a segment starting at 4000 ms seeks to 3000 ms; one starting at 500
                    // ms seeks to 0.
                    segs.forEachIndexed { i, (a, e) ->
                        FilterChip(
                            selected = i == cur,
                            onClick = {
                                cur = i
                                // Start a second before the segment, clamped to the clip start.
                                player.seekTo((a - 1000L).coerceAtLeast(0L))
                                player.play()
                            },
                            label = {
                                Text(TrafficScan.mmss(a) + " \u2192 " + TrafficScan.mmss(e), maxLines = 1)
                            },
                        )
                    }
                }
            }
        }
    }
}
