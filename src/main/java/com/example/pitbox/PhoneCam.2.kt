package com.example.pitbox

import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/** Reads the installed lenses and, for the chosen lens, the supported qualities
 *  (sorted along the quality ladder), fps choices and stabilization support. */
private fun capsOf(p: ProcessCameraProvider, lens: String): CamCaps {
    val infos = p.availableCameraInfos
    val lenses = listOfNotNull(
        if (CameraSelector.DEFAULT_BACK_CAMERA.filter(infos).isEmpty()) null else "back",
        if (CameraSelector.DEFAULT_FRONT_CAMERA.filter(infos).isNotEmpty()) "front" else null,
    )
    val sel = if (lens == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    val info = sel.filter(infos).firstOrNull()
        ?: return CamCaps(lenses, emptyList(), emptyList())
    val qs = Recorder.getVideoCapabilities(info).getSupportedQualities(DynamicRange.SDR)
    val named = qs.map { q ->
        PhoneCam.nameOf(q) to
            (QualitySelector.getResolution(info, q)?.let { "${it.width}\u00d7${it.height}" } ?: "")
    }
    val fps = PhoneCam.fpsChoices(info.supportedFrameRateRanges.map { it.lower to it.upper })
    // A failing stabilization query counts as unsupported.
    val stab = runCatching { Recorder.getVideoCapabilities(info).isStabilizationSupported }
        .getOrDefault(false)
    // Qualities are ordered by their place in PhoneCam.QUALITIES. A name missing from that list
    // gets index -1 and sorts first.
    return CamCaps(lenses, named.sortedBy { PhoneCam.QUALITIES.indexOf(it.first) }, fps, stab)
}

@Composable
fun PhoneCamBody(onAsk: () -> Unit) {
    val ctx = LocalContext.current
    // Read so the body recomposes when permissions change.
    AppPermissions.tick.intValue
    var lens by remember { mutableStateOf(PhoneCam.lens) }
    var quality by remember { mutableStateOf(PhoneCam.quality) }
    var fps by remember { mutableStateOf(PhoneCam.fps) }
    var audio by remember { mutableStateOf(PhoneCam.audio) }
    var orient by remember { mutableStateOf(PhoneCam.orientation) }
    var preview by remember { mutableStateOf(false) }
    // Keyed on lens, so the caps are read again for each lens. The value stays null while loading
    // and also when reading fails, so the "reading" hint then remains shown.
    val caps by produceState<CamCaps?>(null, lens) {
        val f = ProcessCameraProvider.getInstance(ctx)
        f.addListener({
            // The listener runs after the future completes, so get() returns at once here.
            value = runCatching { capsOf(f.get(), lens) }.getOrNull()
        }, ContextCompat.getMainExecutor(ctx))
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shown when the camera is not allowed, or when audio is on but the microphone is not
        // allowed.
        if (!(PhoneCam.allowed(ctx) && (!audio || PhoneCam.micAllowed(ctx)))) {
            PButton(stringResource(R.string.cam_allow), onAsk, Modifier.fillMaxWidth())
        }
        val c = caps
        if (c != null && c.lenses.size > 1) {
            ChoiceRow(
                c.lenses.map {
                    it to stringResource(if (it == "front") R.string.cam_front else R.string.cam_back)
                },
                lens,
            ) {
                lens = it
                PhoneCam.lens = it
                // Switching lens closes the preview.
                preview = false
            }
        }
        if (c != null && c.qualities.isNotEmpty()) {
            Text(stringResource(R.string.cam_res), fontWeight = FontWeight.SemiBold)
            // When the stored quality is not offered by this lens, it falls back to the first
            // sorted entry. The fallback is also written to PhoneCam so both stay in step.
            if (c.qualities.none { it.first == quality }) {
                quality = c.qualities.first().first
                PhoneCam.quality = quality
            }
            ChoiceRow(
                c.qualities.map { (k, res) -> k to if (res.isEmpty()) k else "$k \u00b7 $res" },
                quality,
            ) {
                quality = it
                PhoneCam.quality = it
            }
        }
        if (c != null && c.fps.isNotEmpty()) {
            Text(stringResource(R.string.cam_fps), fontWeight = FontWeight.SemiBold)
            if (fps !in c.fps) {
                // Unsupported choice: fall back to the highest rate up to 30, else the first one.
                fps = c.fps.lastOrNull { it <= 30 } ?: c.fps.first()
                PhoneCam.fps = fps
            }
            ChoiceRow(c.fps.map { it to stringResource(R.string.cam_fps_n, it) }, fps) {
                fps = it
                PhoneCam.fps = it
            }
            HintText(stringResource(R.string.cam_fps_hint))
        }
        if (c != null && c.stab) {
            // Re-read from PhoneCam.stab whenever this block re-enters composition.
            var st by remember { mutableStateOf(PhoneCam.stab) }
            SwitchRow(
                stringResource(R.string.cam_stab),
                st,
                { st = it; PhoneCam.stab = it },
                stringResource(R.string.cam_stab_hint),
            )
        }
        if (c == null) HintText(stringResource(R.string.cam_reading))
        if (Prefs.expert) {
            Text(stringResource(R.string.cam_orient), fontWeight = FontWeight.SemiBold)
            ChoiceRow(
                listOf(
                    "auto" to stringResource(R.string.cam_auto),
                    "land" to stringResource(R.string.cam_land),
                    "land2" to stringResource(R.string.cam_land2),
                    "port" to stringResource(R.string.cam_port),
                ),
                orient,
            ) {
                orient = it
                PhoneCam.orientation = it
            }
        }
        // Shown whenever orientation is auto, even when the chooser is hidden.
        if (orient == "auto") HintText(stringResource(R.string.cam_auto_hint))
        SwitchRow(
            stringResource(R.string.cam_audio),
            audio,
            { audio = it; PhoneCam.audio = it },
            stringResource(R.string.cam_audio_hint),
        )
        if (PhoneCam.state.value == "rec") {
            Text(
                stringResource(
                    R.string.cam_rec_since,
                    (System.currentTimeMillis() - PhoneCam.since.longValue) / 60000L,
                ),
                fontWeight = FontWeight.SemiBold,
            )
        } else if (PhoneCam.allowed(ctx)) {
            PSecondaryButton(
                stringResource(if (preview) R.string.cam_preview_off else R.string.cam_preview),
                { preview = !preview },
                Modifier.fillMaxWidth(),
            )
            if (preview) CamPreview(lens)
        }
        if (PhoneCam.lastError.value.isNotEmpty()) {
            HintText(stringResource(R.string.cam_error, PhoneCam.lastError.value))
        }
        HintText(stringResource(R.string.cam_hint))
    }
}

/** Live preview of the chosen lens; the camera is unbound on dispose unless a recording is active. */
@Composable
private fun CamPreview(lens: String) {
    val ctx = LocalContext.current
    // Without a LifecycleOwner there is nothing to bind to, so no preview is shown.
    val owner = ctx as? LifecycleOwner ?: return
    // One view is kept across lens changes; only the binding is redone.
    val view = remember { PreviewView(ctx) }
    DisposableEffect(lens) {
        val f = ProcessCameraProvider.getInstance(ctx)
        f.addListener({
            runCatching {
                val provider = f.get()
                // Drops every use case bound earlier, including a preview for another lens, before
                // binding this one.
                provider.unbindAll()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                val selector =
                    if (lens == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                provider.bindToLifecycle(owner, selector, preview)
            }.onFailure { RunLog.w("camera", "Aper\u00e7u impossible : ${it.javaClass.simpleName}") }
        }, ContextCompat.getMainExecutor(ctx))
        onDispose {
            runCatching {
                // Unbinds only while the state is empty, so any non-empty state, such as an active
                // recording, keeps its camera bound when the preview closes.
                if (PhoneCam.state.value.isEmpty()) ProcessCameraProvider.getInstance(ctx).get().unbindAll()
            }
        }
    }
    AndroidView(
        { view },
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)),
    )
}
