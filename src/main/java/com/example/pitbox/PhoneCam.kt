package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.video.Quality
import androidx.camera.video.Recording
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import androidx.camera.core.DynamicRange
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
import androidx.lifecycle.LifecycleOwner

/**
 * Caméra vidéo du TÉLÉPHONE (CameraX) : un seul téléphone, donc une seule instance.
 * L'enregistrement lui-même tourne dans le foreground service [PhoneCamService].
 */
object PhoneCam {
    val state = mutableStateOf("")            // "" = arrêtée, "starting" = lancement en cours
    val since = mutableLongStateOf(0L)
    val lastError = mutableStateOf("")
    // Aperçu caméra partagé.
    val preview = mutableStateOf<Preview?>(null)
    // Qualités proposées, de la plus haute à la plus basse.
    val QUALITIES = listOf("UHD", "FHD", "HD", "SD")
    val sensed = mutableStateOf<String?>(null)

    // ── Réglages persistés (défaut arrière, FHD, 30i/s, stab ON, son ON) ──
    var lens: String            // "back" | "front"
        get() = Prefs.sp.getString("cam_lens", "back") ?: "back"
        set(v) = Prefs.sp.edit().putString("cam_lens", v).apply()
    var quality: String         // "UHD" | "FHD" | "HD" | "SD"
        get() = Prefs.sp.getString("cam_quality", "FHD") ?: "FHD"
        set(v) = Prefs.sp.edit().putString("cam_quality", v).apply()
    var fps: Int
        get() = Prefs.sp.getInt("cam_fps", 30)
        set(v) = Prefs.sp.edit().putInt("cam_fps", v).apply()
    var stab: Boolean
        get() = Prefs.sp.getBoolean("cam_stab", true)
        set(v) = Prefs.sp.edit().putBoolean("cam_stab", v).apply()
    var audio: Boolean
        get() = Prefs.sp.getBoolean("cam_audio", true)
        set(v) = Prefs.sp.edit().putBoolean("cam_audio", v).apply()
    /** Orientation enregistrée : "auto" | "land" | "land2" | "port". */
    var orientation: String
        get() = Prefs.sp.getString("cam_orient", "auto") ?: "auto"
        set(v) = Prefs.sp.edit().putString("cam_orient", v).apply()

    /** Nom canonique → Quality CameraX (inconnu → FHD). */
    fun qualityOf(name: String): Quality = when (name) {
        "UHD" -> Quality.UHD
        "HD" -> Quality.HD
        "SD" -> Quality.SD
        else -> Quality.FHD
    }

    /** Quality CameraX → nom canonique affiché. */
    fun nameOf(q: Quality): String = when (q) {
        // Any other Quality, including LOWEST or HIGHEST, is shown as "FHD".
        Quality.UHD -> "UHD"; Quality.HD -> "HD"; Quality.SD -> "SD"; else -> "FHD"
    }

    /**
     * Cadences proposables pour un capteur donné : les cadences FIXES (min==max)
     * qu'il annonce, à défaut la cadence haute de chacune de ses plages, bornées
     * à 10–480 i/s, sans doublon et triées.
     */
    fun fpsChoices(ranges: List<Pair<Int, Int>>): List<Int> {
        // Fixed rates win. [(15,30),(30,30),(60,60)] gives [30, 60].
        val fixed = ranges.filter { it.first == it.second }.map { it.second }
        // With no fixed rate, each range's upper bound is used, so [(15,30),(15,60)] gives [30,
        // 60]. An empty list gives an empty result.
        val candidates = fixed.ifEmpty { ranges.map { it.second } }
        // Rates outside 10–480, such as 500, are dropped.
        return candidates.filter { it in 10..480 }.distinct().sorted()
    }

    /** Repères "rotation" CameraX figés à l'enregistrement. */
    fun rotationOf(o: String): Int = when (o) {
        "port" -> Surface.ROTATION_0
        "land2" -> Surface.ROTATION_270
        else -> Surface.ROTATION_90
    }

    /**
     * Orientation déduite de la gravité : null si le téléphone est à plat ou
     * trop peu incliné pour trancher.
     */
    fun orientFromGravity(x: Float, y: Float, z: Float): String? {
        // Gravity near 9.8 along z means the phone lies flat, and with x and y both under 3 the
        // tilt is too small to tell. Example: (0, 9.8, 0.5) gives "port", (9.8, 0, 0) gives
        // "land", and (-9.8, 0, 0) gives "land2".
        if (abs(z) > 8.5f || (abs(x) < 3f && abs(y) < 3f)) return null
        // When |y| equals |x|, the result is "port".
        return if (abs(y) >= abs(x)) "port" else if (x > 0f) "land" else "land2"
    }

    internal var recording: Recording? = null

    /** Vidéo du téléphone enregistrée : URI et plage [startMs, endMs] en ms. */
    data class Clip(val uri: String, val startMs: Long, val endMs: Long)

    fun encode(c: List<Clip>): String =
        JSONArray().apply {
            /**
             * The short keys "u", "s" and "e" must stay in step with decode.
             */
            c.forEach { put(JSONObject().put("u", it.uri).put("s", it.startMs).put("e", it.endMs)) }
        }.toString()

    /**
     * Bad JSON or a missing key in any entry yields an empty list, so the whole buffer is lost
     * rather than partly read.
     */
    fun decode(t: String): List<Clip> = runCatching {
        JSONArray(t).let { a -> (0 until a.length()).map { a.getJSONObject(it).run { Clip(getString("u"), getLong("s"), getLong("e")) } } }
    }.getOrDefault(emptyList())

    /**
     * Le meilleur clip pour une plage de session : celui qui la recouvre le plus
     * (≥10 s, sinon rien — un clip de 3 s capté par erreur ne se rattache pas).
     */
    fun best(clips: List<Clip>, from: Long, to: Long): Clip? = clips
        .map { it to (minOf(it.endMs, to) - maxOf(it.startMs, from)) }
        .filter { it.second >= 10_000L }
        .maxByOrNull { it.second }
        ?.first

    /** Buffer des vidéos captées (borné à 60 entrées, persisté entre processus). */
    var clips: List<Clip>
        get() = decode(Prefs.sp.getString("cam_clips", "[]") ?: "[]")
        set(v) = Prefs.sp.edit().putString("cam_clips", encode(v.takeLast(60))).apply()

    /** Permissions à demander : caméra, plus micro si le son est activé. */
    fun perms(): List<String> = listOfNotNull(
        android.Manifest.permission.CAMERA,
        android.Manifest.permission.RECORD_AUDIO.takeIf { audio },
    )
    fun allowed(ctx: Context) = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    fun micAllowed(ctx: Context) = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    fun selector(): CameraSelector =
        if (lens == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

    fun start(ctx: Context) {
        // A non-empty state means the camera is starting or running, so repeated calls never
        // launch a second service.
        if (state.value.isNotEmpty()) return
        if (!allowed(ctx)) {
            // Pas d'autorisation caméra : pas de vidéo, mais c'est tracé.
            RunLog.w("camera", "Caméra du téléphone : autorisation refusée, pas de vidéo")
            return
        }
        // This is set before the launch so that a stop() arriving during startup sees "starting"
        // and stops the service.
        state.value = "starting"
        lastError.value = ""
        val i = Intent(ctx, PhoneCamService::class.java)
        try {
            ContextCompat.startForegroundService(ctx, i)
        } catch (e: Exception) {
            // Service non lançable : on revient à l'arrêt (pas d'état « starting »
            // fantôme) et l'échec est tracé.
            state.value = ""
            RunLog.w("camera", "Caméra du téléphone impossible à lancer : ${e.javaClass.simpleName}")
        }
    }

    fun stop(ctx: Context) {
        // On ferme d'abord l'enregistrement en cours pour que le clip soit finalisé.
        recording?.stop()
        // Cleared so that a second stop() does not stop the same recording again.
        recording = null
        // Service encore en cours de lancement : on l'arrête ici.
        if (state.value == "starting") {
            state.value = ""
            ctx.stopService(Intent(ctx, PhoneCamService::class.java))
        }
    }

    /**
     * Rattache une vidéo du téléphone à la session (buffer [clips], clip qui
     * recouvre le plus la plage du run). Idempotent (déjà liée → rien).
     * Vrai si une vidéo vient d'être liée.
     */
    fun attach(s: TrackSession): Boolean {
        // A start time of zero or less means the run never started. An existing link returns
        // false, which keeps attach idempotent.
        if (s.startedAt <= 0L || s.videoPhone.isNotEmpty()) return false
        // The run covers [startedAt, startedAt + durationMs]. A clip overlapping it by less than
        // 10 s is ignored.
        val c = best(clips, s.startedAt, s.startedAt + s.durationMs) ?: return false
        // The clip's start time is stored alongside its URI.
        Repo.saveSession(s.copy(videoPhone = c.uri, videoPhoneStartMs = c.startMs))
        RunLog.i("camera", "Vidéo du téléphone jointe à la session ${s.number}")
        VideoNas.kick(PitBoxApp.instance)
        return true
    }

    /**
     * Rattache les vidéos aux sessions des dernières 24 h ; un échec sur une
     * session n'interrompt pas les autres.
     */
    internal fun attachRecent() {
        // The window is 24 × 3,600,000 = 86,400,000 ms. runCatching keeps one failing session from
        // stopping the loop.
        Repo.data.sessions.filter { it.startedAt > System.currentTimeMillis() - 24 * 3600_000L }.forEach { runCatching { attach(it) } }
    }
}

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
