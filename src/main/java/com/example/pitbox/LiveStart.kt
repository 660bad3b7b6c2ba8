/*
 * Each call to LiveStart.frame() builds one HUD frame from the shared live sources. It keeps
 * smoothing state in private fields between calls, so results depend on how often it is called.
 * LiveStartView shows the camera preview with that frame drawn over it on a 16:9 box. It also
 * listens to battery broadcasts, applies the keep-screen-on toggle and opens the full dashboard.
 * GoProFrameScreen wraps GoProPreview in a full-screen dialog. GoProPreview starts the GoPro
 * stream and waits for the result before creating the decoder and its SurfaceView. After 10 s it
 * reports why no picture arrived.
 */
package com.example.pitbox

import kotlin.math.exp
import kotlin.math.roundToInt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/** Baut aus den Live-Quellen (RaceBox bzw. Telefon-GPS, OBD, Pulsgurt) den
 *  HUD-Frame. */
object LiveStart {
    /* Anzeige-Glättung: zuletzt gezeigte Drehzahl, Zeitpunkt des letzten
     * Frames und die geglätteten Telefon-GPS-Werte. */
    private var shown: Float? = null
    /**
     * Both the rpm and the phone-GPS smoothing use this shared timestamp. Because it starts at 0,
     * the first dt is clamped to 500 ms.
     */
    private var lastMs = 0L
    /**
     * These are null whenever the phone source is inactive, so smoothing restarts from scratch
     * when it returns.
     */
    private var sKmh: Float? = null
    private var sGl: Float? = null
    private var sGt: Float? = null
    /** Stabilisator für die Gangerkennung. */
    private val gearSt = Gears.Stable()

    /** Aktive Datenquellen; "phone" nur bei laufender Telefonaufnahme. */
    fun sources(phoneRec: Boolean): List<String> = listOfNotNull(
        if (phoneRec) "phone" else null,
        "data",
    )

    /** Bildschirmstufe 0/1/2: am Ladegerät 2, unter 20 % Akku 0, sonst 1. */
    fun screenLevel(plugged: Boolean, pct: Int?): Int =
        if (plugged) 2 else if (pct != null && pct < 20) 0 else 1

    /** Ein Rahmen aus den aktuellen Live-Werten; fehlende Werte bleiben null. */
    fun frame(): HudFrame {
        val v = RbDash.view.value
        val nowTicks = System.currentTimeMillis()
        // Drehzahl exponentiell glätten (Zeitkonstante 90 ms)
        val rpm = Obd.values["rpm"]?.toFloat()?.let { target ->
            val dtMs = (nowTicks - lastMs).coerceIn(0L, 500L)
            // Weight of the new target for this step. A dt of 0 gives k = 0 (no change), a dt of
            // 90 ms gives k ≈ 0.63, and the 500 ms cap gives k ≈ 0.996.
            val k = 1f - exp(-dtMs / 90f)
            // With no previous value, the elvis branch takes the target directly, so the first
            // sample does not ramp up from zero.
            shown = shown?.plus((target - shown!!) * k) ?: target
            shown
        }
        // Forgetting the shown value means that when rpm reappears it jumps straight to the new
        // reading instead of easing from a stale one.
        if (rpm == null) shown = null
        // This is recomputed with the same clamp while lastMs still holds the previous frame's
        // time. lastMs is only advanced at the end, after all smoothing.
        val dt = (nowTicks - lastMs).coerceIn(0L, 500L)
        // Telefon-GPS glätten, solange keine RaceBox verbunden ist
        val phoneSpeed = RaceBoxBle.state.value != "connected" && PhoneGps.state.value == "on"
        val speed = if (phoneSpeed) {
            // The last argument is 110 for speed and 70 for both g values.
            val s = LiveSmooth.step(sKmh, v.kmh.toFloat(), dt, 110f)
            sKmh = s
            s.roundToInt()
        } else {
            sKmh = null
            v.kmh
        }
        val gLong = if (phoneSpeed) {
            val s = LiveSmooth.step(sGl, v.gLong.toFloat(), dt, 70f)
            sGl = s
            s
        } else {
            sGl = null
            v.gLong.toFloat()
        }
        val gLat = if (phoneSpeed) {
            val s = LiveSmooth.step(sGt, v.gLat.toFloat(), dt, 70f)
            sGt = s
            s
        } else {
            sGt = null
            v.gLat.toFloat()
        }
        // This must stay after every dt computation, or the next frame would see a zero interval.
        lastMs = nowTicks
        return HudFrame(
            speed,                                              // km/h
            v.laps + 1,                                         // 1-basiert
            v.lapMs ?: 0L,                                      // 0 ohne Rundenzeit
            gLong,
            gLat,
            0,
            v.deltaMs?.let { it / 1000f },                      // Delta in Sekunden
            v.sectors.map { (ms, phase) -> (ms?.let { it / 1000f }) to phase },
            rpm,
            // Gas aus Pedal bzw. Drosselklappe, mit der Kalibrierung des aktuellen Autos
            Gaz.live(Obd.values["pedal"], Obd.values["throttle"], ThrottleCal.liveCar())?.toFloat(),
            Obd.values["coolant"]?.toFloat(),
            HrLive.note(nowTicks, liveBpm(
                HeartRate.state.value == "connected", HeartRate.bpm.intValue)),
            v.gVert?.toFloat(),
            null,
            oil = Obd.values["oil"]?.toFloat(),
            track = RbDash.track(),
            pos = v.lat?.let { la -> v.lon?.let { lo -> la to lo } },
            ghost = ghost(v.lapMs),
        ).also { fr ->
            fr.bestSoFar = v.bestMs
            // volt and intake are assigned before EnginePower.live(fr) is called, so the frame it
            // receives already carries them.
            fr.volt = Obd.values["volt"]?.toFloat()
            fr.intake = Obd.values["intake"]?.toFloat()
            EnginePower.live(fr)
            // Zusatzwerte der Anzeige-Slots direkt aus den OBD-Werten
            fr.extra = ObdExtra.frame({ Obd.values[it] })
        }
    }

    /**
     * Returns the reference-lap position matching the current lap time. It gives null if the ghost
     * is off, there is no lap time, any reference array is missing, or ghostIndex yields nothing.
     */
    private fun ghost(lapMs: Long?): Pair<Double, Double>? {
        if (!Dash.ghostOn || lapMs == null) return null
        val t = RbDash.refT ?: return null
        val la = RbDash.refLat ?: return null
        val lo = RbDash.refLon ?: return null
        val gi = DashMap.ghostIndex(t, lapMs) ?: return null
        // Clamps the index to the last entry of the shorter array. For example, with 100 latitudes
        // and 98 longitudes, an index of 120 becomes 97.
        val g = gi.coerceAtMost(minOf(la.size, lo.size) - 1)
        return la[g] to lo[g]
    }

    /** Puls nur bei verbundenem Gurt und im Bereich 25…250, sonst null. */
    fun liveBpm(connected: Boolean, bpm: Int): Int? =
        if (connected && bpm in 25..250) bpm else null
}

/**
 * 🎬 Départ en direct : aperçu de la source choisie ("data" ou "phone") avec le HUD
 * dessiné par HudRender par-dessus, option écran toujours allumé et badge batterie
 * du téléphone.
 */
@Composable
fun LiveStartView(gear: List<String>) {
    val ctx = LocalContext.current
    val view = LocalView.current

    // Recording counts only with both state "rec" and a preview object. Otherwise the source list
    // is just "data".
    val phoneRec = PhoneCam.state.value == "rec" && PhoneCam.preview.value != null
    val srcs = LiveStart.sources(phoneRec)
    val src = remember { mutableStateOf("phone") }
    // Dashboard en grand tant que [full] est vrai ; sa fermeture repasse [full] à faux.
    val full = remember { mutableStateOf(false) }
    // While full is true, the dashboard is composed ahead of the column, and Dash.fromMenu is
    // reset to false on every such recomposition.
    if (full.value) { Dash.fromMenu = false; DashboardScreen(null, { full.value = false }) }
    // The chosen source falls back to the first available one without overwriting src. If
    // recording stops, "data" is shown, and "phone" returns once recording resumes.
    val cur = if (srcs.contains(src.value)) src.value else srcs.first()
    val keepOn = remember { mutableStateOf(Prefs.sp.getBoolean("live_screen_on", false)) }

    // Badge batterie téléphone + état secteur (pour l'alerte d'autonomie).
    val pct = remember { mutableStateOf<Int?>(null) }
    val plugged = remember { mutableStateOf(false) }
    // Keyed on Unit, so the receiver lives exactly as long as this composable. Because
    // ACTION_BATTERY_CHANGED is sticky, the current level is delivered soon after registering.
    DisposableEffect(Unit) {
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Unlike BatteryReceiver, this gives null when the scale is missing or not
                // positive. For example, level 45 of scale 50 gives 90.
                pct.value = if (level >= 0 && scale > 0) level * 100 / scale else null
                plugged.value = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            }
        }
        ContextCompat.registerReceiver(ctx, rx, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose { ctx.unregisterReceiver(rx) }
    }
    // Garde l'écran allumé (View.keepScreenOn) selon le toggle.
    DisposableEffect(keepOn.value) {
        // Keyed on the toggle, so each change first disposes the old effect (clearing the flag)
        // and then applies the new value.
        view.keepScreenOn = keepOn.value
        onDispose { view.keepScreenOn = false }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Plein écran ouvert d'office à l'arrivée, puis toujours accessible par le bouton.
        LaunchedEffect(Unit) { full.value = true }
        PButton(stringResource(R.string.dashb_full), { full.value = true }, Modifier.fillMaxWidth())

        // The source picker appears only when both "phone" and "data" are available.
        if (srcs.size > 1) {
            ChoiceRow(srcs.map { it to stringResource(if (it == "phone") R.string.live_phone else R.string.live_data) }, cur, { src.value = it })
        }

        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
            if (cur == "phone") PhonePreview()
            // Recomputed only when the source changes. The hr, tips and countdown elements are
            // left out of this preview.
            val hud = remember(cur) { HudLayout.current().filter { it.id != "hr" && it.id != "tips" && it.id != "countdown" } }
            val units = remember { HudLabels.of(ctx) }
            // A new frame is built on each recomposition of this box, and each call also advances
            // LiveStart's smoothing state.
            val frame = LiveStart.frame()
            Canvas(Modifier.fillMaxSize()) {
                drawContext.canvas.nativeCanvas.let { c ->
                    HudRender.draw(c, size.width, size.height, hud, frame, null, units, emptyList())
                }
            }
        }

        // Couleur d'alerte d'autonomie selon le niveau renvoyé par screenLevel.
        val level = LiveStart.screenLevel(plugged.value, pct.value)
        // Level 2 (plugged in) and level 1 (normal) have their own colours. Level 0 (under 20 %)
        // falls to the else branch.
        val alert = when (level) { 1 -> Color(0xFFB7791F); 2 -> Color(0xFF1E7A46); else -> Color(0xFFB3261E) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preference is written on every toggle, so the choice survives the next visit.
            // keepOn also re-keys the screen-on effect above.
            Checkbox(checked = keepOn.value, onCheckedChange = { keepOn.value = it; Prefs.sp.edit().putBoolean("live_screen_on", it).apply() },
                colors = CheckboxDefaults.colors(checkedColor = alert, uncheckedColor = alert))
            Text(stringResource(R.string.live_screen_on), fontWeight = FontWeight.SemiBold)
            // Shows the percentage followed by a plug marker when charging. With no reading yet,
            // the percentage part is empty.
            Text("  ${pct.value?.let { "$it %" } ?: ""}${if (plugged.value) " \uD83D\uDD0C" else ""}", color = alert, fontWeight = FontWeight.Bold)
        }

        HintText(stringResource(if (keepOn.value) { if (plugged.value) R.string.live_on_plugged else R.string.live_on_battery } else R.string.live_off))
    }
}

/** Aperçu CameraX de l'enregistreur téléphone, branché sur une PreviewView. */
@Composable
private fun PhonePreview() {
    val ctx = LocalContext.current
    // Nothing is drawn until the recorder exposes a Preview.
    val pv = PhoneCam.preview.value ?: return
    val v = remember { PreviewView(ctx) }
    // Keyed on the Preview, so a new Preview object takes over the view, and the old one has its
    // surface provider cleared.
    DisposableEffect(pv) { pv.setSurfaceProvider(v.surfaceProvider); onDispose { pv.setSurfaceProvider(null) } }
    AndroidView({ v }, Modifier.fillMaxSize())
}

/**
 * 📷 GoPro — aperçu plein écran + consigne de cadrage, fermable d'un tap
 * n'importe où.
 */
@Composable
fun GoProFrameScreen(onClose: () -> Unit) {
    // Full-width dialog drawn behind the system bars. The inner column's safeDrawingPadding keeps
    // the preview and text clear of them.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Box(Modifier.aspectRatio(16f / 9f).background(Color(0xFF111111))) { GoProPreview(framing = true) }
                    }
                    Text(stringResource(R.string.gp_frame_note), Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.gp_frame_back), Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp), color = Color(0xFFBDBDBD))
                }
                // Drawn last, this empty box sits above everything else, so a tap anywhere closes
                // the screen.
                Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onClose() } })
            }
        }
    }
}

@Composable
private fun GoProPreview(framing: Boolean = false) {
    val ctx = LocalContext.current
    // null means the start is pending, true means started, and false means it failed.
    val ok = remember { mutableStateOf<Boolean?>(null) } // null = en cours
    LaunchedEffect(Unit) { ok.value = GoProLive.start(ctx.applicationContext) }
    DisposableEffect(Unit) { onDispose { GoProLive.stop(ctx.applicationContext) } }
    // Until the stream has started, only the join or failure message is shown. The decoder and
    // SurfaceView below are created only after success.
    if (ok.value != true) {
        Text(stringResource(if (ok.value == null) R.string.live_gopro_join else R.string.live_gopro_fail), color = Color.White, modifier = Modifier.padding(16.dp)); return
    }
    val dec = remember { GoProDecoder() }
    // The decoder is stopped both when this composable leaves and when the surface is destroyed.
    DisposableEffect(dec) { onDispose { dec.stop() } }
    AndroidView({ c ->
        SurfaceView(c).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) { dec.start(h.surface) }
                override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
                override fun surfaceDestroyed(h: SurfaceHolder) { dec.stop() }
            })
        }
    }, Modifier.fillMaxSize())
    // diagnostic : remet le compteur d'octets à zéro, attend 10 s, puis signale
    // un aperçu resté sans image et le journalise.
    val late = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The byte counter is reset first so the later checks count only this 10 s window. late is
        // set only if the decoder produced no frames by then.
        GoProLive.bytes.set(0); delay(10_000)
        late.value = dec.frames == 0
        com.example.pitbox.RunLog.i("gopro", "Aperçu GoPro après 10 s : réponse au départ du flux ${GoProLive.startCode}, ${dec.summary()}")
    }
    if (late.value) {
        // code de réponse au départ du flux hors 0 et 200 : refus ; sinon on regarde
        // si des octets sont arrivés.
        // Hors cadrage seulement, aucun octet + caméra qui n'enregistre pas = "pas
        // d'enregistrement" ; en cadrage l'aperçu ne dépend pas de l'enregistrement.
        val msg = when {
            // Checks are ordered. For example, code 403 gives refused. Code 200 with no bytes,
            // outside framing and with recording not true (including unknown), gives
            // not-recording. No bytes while framing gives no-data. Bytes without frames gives the
            // generic message.
            GoProLive.startCode != 0 && GoProLive.startCode != 200 -> R.string.live_gopro_refused
            !framing && GoProLive.bytes.get() == 0L &&
                GoProBle.status.value.recording != true -> R.string.live_gopro_notrec
            GoProLive.bytes.get() == 0L -> R.string.live_gopro_nodata
            else -> R.string.live_gopro_none
        }
        Text(stringResource(msg),
            color = Color.White, modifier = Modifier.padding(16.dp))
    }
}
