package com.example.pitbox

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Full-screen dialog for editing the HUD layout over a frame of the video.
@Composable
fun HudEditorDialog(
    s: TrackSession,
    video: Uri?,
    start: List<HudItem>,
    onDone: (List<HudItem>) -> Unit,
    onDismiss: () -> Unit,
    pip: Uri? = null,
    canvas0: Float = 16f / 9f,
    dark: Boolean = false,
) {
    val ctx = LocalContext.current
    // Frame aspect of the video, once it is known.
    val vidRatio = remember { mutableStateOf<Float?>(null) }
    // Canvas aspect: the video's when we have it, else canvas0.
    val canvas = vidRatio.value ?: canvas0
    // Working layout.
    val items = remember { mutableStateOf(HudLayout.normalize(start)) }
    val sel: MutableState<HudItem?> = remember { mutableStateOf(null) }
    val haptic = LocalHapticFeedback.current
    val hiddenLabel = stringResource(R.string.hud_hidden_tag)
    // Backdrop frame and the session matched to the video.
    val bg = remember { mutableStateOf<Bitmap?>(null) }
    val hs = remember { mutableStateOf<HudSession?>(null) }
    // Named layouts: the name being typed, the one loaded into `items` and the saved list.
    val name = remember { mutableStateOf("") }
    val current = remember { mutableStateOf<String?>(null) }
    val saveAs = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf(HudEdit.saved()) }
    // Undo stack; `undoN` mirrors its depth as Compose state.
    val undo = remember { HudEdit.Undo<List<HudItem>>() }
    val undoN = remember { mutableStateOf(0) }
    val names = remember { mutableStateOf<List<String>?>(null) }
    val askDelete = remember { mutableStateOf(false) }
    val cats = remember { mutableStateOf(emptySet<String>()) }
    // Small labels by default on wide screens, unless a choice was saved.
    val wideScreen = LocalConfiguration.current.screenWidthDp >= 600
    val small = remember { mutableStateOf(HudGuide.small ?: wideScreen) }
    val guide = remember { mutableStateOf(HudGuide.mode) }
    val cells = remember { mutableStateOf(HudGuide.cells) }
    val gx = remember { mutableStateOf(0.5f) }
    val gy = remember { mutableStateOf(0.5f) }
    val lines = HudGuide.lines(guide.value, cells.value, gx.value, gy.value, canvas)
    // Lets long-lived lambdas in the content read the latest guide lines without restarting when
    // the lines change.
    val linesNow = rememberUpdatedState(lines)
    val labels = remember { HudLabels.of(ctx) }
    val pipBg = remember { mutableStateOf<Bitmap?>(null) }
    val crop = remember { mutableStateOf(false) }
    // Decodes off the main thread, and decodes again whenever pip changes.
    LaunchedEffect(pip) { pipBg.value = withContext(Dispatchers.IO) { pipBitmap(pip, ctx) } }
    // Keyed on both the video and the session id, so changing either re-probes the aspect,
    // backdrop and matched session.
    LaunchedEffect(video, s.id) {
        withContext(Dispatchers.IO) { probeVideo(video, ctx, vidRatio, bg, s, hs) }
    }
    // Sample frame from the middle of the reference lap (else of the session),
    // or a fixed demo frame when there is no session.
    val frame = remember(hs.value) {
        // The reference-lap midpoint is clamped into the sample range. For example, ref.first 100
        // and size 41 give index 120. When there is no reference lap, the session's middle sample
        // is used instead.
        hs.value?.let { h ->
            h.ref?.let { ref ->
                HudData.frame(h, h.t.t[(ref.first + ref.size / 2).coerceIn(0, h.t.size - 1)])
            } ?: HudData.frame(h, h.t.t[h.t.size / 2])
        } ?: HudFrame(
            142, 3, 62_345L, -0.8f, 1.1f, 0, -0.21f,
            listOf(28.12f to 3, 31.4f to 2, null to 0),
            6200f, 80f, 92f, null, 0.32f, 4, 2_400L, 63_120L, 104f,
        ).also { it.intake = 38f }
    }.also { it.bestSoFar = hs.value?.best ?: 61_234L }
    val mkEnd = remember { mutableStateOf(false) }
    // Bumping the counter on close makes everything reading HudAccent.rev recompose with the
    // accent chosen here.
    DisposableEffect(Unit) { onDispose { HudAccent.rev.value += 1 } }
    val palTouch = remember { TouchCount() }
    val palAlpha = autoHideAlpha(palTouch)
    // Read so the dialog recomposes when the accent changes.
    HudAccent.rev.intValue
    // Without the platform default width the dialog can fill the screen, and it draws behind the
    // system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // bestSoFar is set outside remember, so it is reassigned on every recomposition. It falls
        // back to 61_234 when there is no session or it has no best.
        HudEditorDialogContent(
            palTouch, palAlpha, onDismiss, s, onDone, names, mkEnd, items, canvas, dark,
            undo, haptic, linesNow, small, sel, undoN, crop, pipBg, lines, frame,
            labels, ctx, hiddenLabel, bg, guide, hs, cats, pip, cells,
            gx, gy, current, saved, renaming, name, saveAs, askDelete,
        )
    }
}
