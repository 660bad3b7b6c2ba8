package com.example.pitbox

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * GOMME PARLE — UN SEUL ENDROIT qui parle à l'utilisateur.
 *
 * Niveaux « Gomme parle » (Prefs.gommeLevel) :
 *  - 0 : seules les alertes urgentes (prio 2) passent.
 *  - 1 : hors session, une annonce ordinaire (prio 0) au plus toutes les 15 min.
 *  - autres : hors session, une annonce ordinaire (prio 0) au plus toutes les 4 min.
 * Les alertes de batterie critiques (prio 2) passent à tout niveau.
 */
object GommeSays {
    data class Note(val key: String, val mood: Mood, val chip: String, val text: String, val prio: Int = 0, val go: String? = null)

    val current = mutableStateOf<Note?>(null)
    private var lastAt = 0L
    private var lastKey = ""
    private var hotAt = 0L
    private var peekAt = 0L
    private var gpSaid = 100   // dernier seuil GoPro annoncé
    private var rbSaid = 100   // dernier seuil RaceBox annoncé

    // Durée d'affichage : 8 s de base + 60 ms par caractère au-delà de 60, plafonnés à 20 s.
    const val MIN_MS = 8_000L
    const val MAX_MS = 20_000L
    fun showMs(n: Note): Long {
        val len = n.chip.length + n.text.length
        // Example: chip plus text of 100 chars gives 8000 + 40 × 60 = 10400 ms. At 260 chars or
        // more the result reaches the 20000 ms cap.
        return (MIN_MS + (len - 60).coerceAtLeast(0) * 60L).coerceAtMost(MAX_MS)
    }

    fun say(n: Note) {
        val now = System.currentTimeMillis()
        val level = Prefs.gommeLevel
        if (!allowed(n.prio, n.key, now, lastAt, lastKey, SessionStart.recording, level)) return
        lastAt = now
        lastKey = n.key
        RunLog.d("gomme", "Annonce de Gomme : ${n.chip} — ${n.text}")
        current.value = n
    }

    // « A-t-on le droit de dire cette note ? » — LOGIQUE PURE, sans code Android. Règles :
    //  - pas deux fois LE MÊME message en moins d'une minute ;
    //  - l'urgence (prio 2) PASSE TOUJOURS ;
    //  - sinon rien au niveau 0, rien pendant une session, rien deux fois de suite avec la même clé ;
    //  - prio 1 passe, prio 0 seulement après gapMs(level) depuis la dernière annonce.
    fun allowed(prio: Int, key: String, now: Long, lastAt: Long, lastKey: String, driving: Boolean, level: Int): Boolean {
        // Even urgent notes are held back if the same key was said less than a minute ago. This
        // stops a prio 2 alert from repeating on every tick.
        if (key == lastKey && now - lastAt < 60_000L) return false
        if (prio >= 2) return true
        if (level <= 0 || driving) return false
        // For prio below 2, a key never passes twice in a row, however long ago it was said.
        if (key == lastKey) return false
        return if (prio == 1) true else (now - lastAt) >= gapMs(level)
    }

    // Écart minimal entre deux annonces ordinaires : 15 min au niveau 1, 4 min sinon.
    fun gapMs(level: Int): Long = if (level == 1) 15 * 60_000L else 4 * 60_000L

    // Seuil à annoncer (20 % puis 10 %), une seule fois par seuil, jamais sur secteur.
    fun batteryStep(pct: Int?, plugged: Boolean, said: Int): Int? {
        if (pct == null || plugged) return null
        // Example: pct 15 with said 100 gives 20. Then pct 8 with said 20 gives 10. A drop
        // straight to 5 % gives 10 and skips 20.
        return if (pct <= 10 && said > 10) 10 else if (pct <= 20 && said > 20) 20 else null
    }

    // Réarme les seuils (100) dès que l'appareil est branché ou remonté au-dessus de 40 %.
    fun batteryRearm(pct: Int?, plugged: Boolean, said: Int): Int =
        if (!plugged && (pct == null || pct <= 40)) said else 100

    private fun once(key: String): Boolean {
        val k = "gs_$key"
        val today = LocalDate.now().toString()
        // Stores today's date per key. It returns true only on the first call of each calendar
        // day, and that call marks the key as used.
        if (Prefs.sp.getString(k, "") == today) return false
        Prefs.sp.edit().putString(k, today).apply()
        return true
    }

    private fun today(): TrackDay? {
        val s = LocalDate.now().toString()
        return Repo.data.days.firstOrNull { it.date == s }
    }

    /** ALERTES MATÉRIEL, appelées à chaque tick : batteries GoPro et RaceBox, chaleur. */
    fun tick(ctx: Context) {
        val a = AppLocale.wrap(ctx)
        // BATTERIE GoPro : on n'annonce qu'au franchissement d'un seuil, une seule fois par seuil.
        if (GoProBle.state.value == "connected") {
            val st = GoProBle.status.value
            val plugged = st.usb == true
            // Re-arming runs before the step check, so that plugging in and then unplugging can
            // announce the same threshold again.
            gpSaid = batteryRearm(st.battery, plugged, gpSaid)
            val step = batteryStep(st.battery, plugged, gpSaid)
            if (step != null) {
                // The threshold counts as used even if say() then refuses the note, so a refused
                // 20 % warning is not retried.
                gpSaid = step
                // If the reading is null, the chip shows the threshold value instead.
                say(Note("gp_batt$step", if (step <= 10) Mood.PANIC else Mood.FLAT, a.getString(R.string.gs_gp_chip, st.battery ?: step), a.getString(if (step <= 10) R.string.gs_batt_crit else R.string.gs_gp_low), prio = if (step <= 10) 2 else 0))
            }
        }
        // BATTERIE RaceBox : même logique que la GoPro, prio 2 sous 10 %.
        if (RaceBoxBle.state.value == "connected") {
            val s = RaceBoxBle.live.value
            val plugged = s?.charging == true
            rbSaid = batteryRearm(s?.battery, plugged, rbSaid)
            val step = batteryStep(s?.battery, plugged, rbSaid)
            if (step != null) {
                rbSaid = step
                say(Note("rb_batt$step", if (step <= 10) Mood.PANIC else Mood.FLAT, a.getString(R.string.gs_rb_chip, s?.battery ?: step), a.getString(if (step <= 10) R.string.gs_batt_crit else R.string.gs_rb_low), prio = if (step <= 10) 2 else 0))
            }
        }
        val hot = CabinHeat.hot()
        // Une défaillance des astuces ne doit pas avaler l'alerte chaleur plus bas.
        try {
            GommeTips.tick(ctx)
        } catch (t: Throwable) {
            RunLog.d("gomme", "Astuce pas montrée : ${t.javaClass.simpleName}")
        }
        // UNE FOIS PAR HEURE AU PLUS, et jamais pendant l'enregistrement.
        if (hot != null && System.currentTimeMillis() - hotAt > 3_600_000L && !SessionStart.recording) {
            // The hour starts counting even when say() rejects this prio 0 note because of the gap
            // rule.
            hotAt = System.currentTimeMillis()
            say(Note("hot", Mood.MELT, a.getString(R.string.gs_temp_chip, "%.0f".format(hot)), a.getString(R.string.gs_hot)))
        }
    }

    /** Salut du jour de piste, une fois par jour. */
    fun hello(ctx: Context) {
        val day = today() ?: return
        if (!once("hello")) return
        val a = AppLocale.wrap(ctx)
        val month = LocalDate.now().monthValue
        say(Note("hello", GommeFace.hello(month),
            day.track.ifEmpty { a.getString(R.string.gs_hello_chip) },
            a.getString(R.string.gs_hello), prio = 1))
    }

    /** Avant la première session du jour : alerte froid, sinon coup d'œil à la piste puis rappel
     *  20 min plus tard, chacun une fois par jour. */
    fun beforeSession(ctx: Context) {
        val day = today() ?: return
        if (Repo.sessionsOf(day.id).isNotEmpty() || SessionStart.recording) return
        val a = AppLocale.wrap(ctx)
        // Température de l'air du jour, sinon dernière mesure Ruuvi de moins de 30 min.
        val at = day.airTemp
            ?: (Ruuvi.last.value?.takeIf { System.currentTimeMillis() - it.second < 30 * 60_000L }?.first?.tempC)
        if (at != null && at < 10.0 && once("cold")) {
            say(Note("cold", Mood.FROZEN, a.getString(R.string.gs_temp_chip, "%.0f".format(at)),
                a.getString(R.string.gs_cold), prio = 1))
            // On the cold path the peek step is skipped for this call. It can run on a later call,
            // since "cold" is then used up.
            return
        }
        if (day.trackTemp != null) return
        val now = System.currentTimeMillis()
        if (once("peek")) {
            peekAt = now
            say(Note("peek", Mood.PEEK, a.getString(R.string.gs_peek_chip), a.getString(R.string.gs_peek)))
        } else if (peekAt > 0L && now - peekAt > 20 * 60_000L && once("side")) {
            say(Note("side", Mood.SIDE, a.getString(R.string.gs_side_chip), a.getString(R.string.gs_side)))
        }
    }

    /** Fin de session : met à jour le record du jour, puis annonce le record ou le bilan des tours. */
    fun sessionEnded(ctx: Context, times: List<Long>) {
        val a = AppLocale.wrap(ctx)
        val valid = times.filter { it > 0 }
        val best = valid.minOrNull()
        val before = RbDash.dayBestMs
        // The record is updated at once, but the coroutine compares against the earlier value. The
        // first session of the day (before null) therefore announces the lap summary, not a
        // record.
        if (best != null && (before == null || best < before)) RbDash.dayBestMs = best
        PitBoxApp.scope.launch(Dispatchers.Main) {
            // Petite respiration avant l'annonce de fin.
            delay(1500)
            if (best != null && before != null && best < before) {
                say(Note("best", Mood.PROUD, Units.lap(best), a.getString(R.string.gs_best), prio = 1))
            } else {
                // The lap count includes non-positive times, which are excluded from best.
                val chip = if (times.size == 1) a.getString(R.string.session_lap_1)
                    else if (times.isNotEmpty()) a.getString(R.string.gs_end_chip_laps, times.size)
                    else a.getString(R.string.gs_end_chip)
                say(Note("end", Mood.DANCE, chip, a.getString(R.string.gs_end), prio = 1))
            }
        }
    }
}

/**
 * Overlay de Gomme en bas de l'écran : affiche [GommeSays.current] tant
 * qu'elle ne s'auto-efface pas. Glisser la carte vers le bas la ferme.
 *
 * [watch]=true : Gomme dit bonjour au lancement puis repasse toutes les
 * 30 s (sauf en arrière-plan).
 */
@Composable
fun GommeToast(watch: Boolean = true) {
    val ctx = LocalContext.current
    val note = GommeSays.current.value

    // Keyed on Unit, so this starts once when the overlay enters composition and later changes to
    // watch do not restart it. The loop runs until the overlay leaves composition: greet first,
    // then try every 30 s, skipping ticks while in the background.
    LaunchedEffect(Unit) {
        if (!watch) return@LaunchedEffect
        GommeSays.hello(ctx)
        while (true) {
            delay(30_000L)
            if (!BgGuard.inBackground) GommeSays.tick(ctx)
        }
    }

    if (watch) {
        // La carte s'efface seule après sa durée d'affichage, si elle est toujours là.
        LaunchedEffect(note) {
            if (note == null) return@LaunchedEffect
            // Keyed on note, so a new note cancels this wait and starts its own. The equality
            // check keeps an older timer from clearing a note that replaced it.
            delay(GommeSays.showMs(note))
            if (GommeSays.current.value == note) GommeSays.current.value = null
        }
    }

    // Garde la dernière carte pour l'animation de sortie.
    val last = remember { mutableStateOf<GommeSays.Note?>(null) }
    if (note != null) last.value = note

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(
            visible = note != null,
            enter = slideInVertically(tween(450)) { it * 2 },
            exit = slideOutVertically(tween(350)) { it * 2 } + fadeOut(tween(350)),
        ) {
            // Nothing is drawn until a first note has been stored in last.
            val n = last.value ?: return@AnimatedVisibility
            // Keyed on the note, so each new card starts at zero drag offset.
            var dy by remember(n) { mutableFloatStateOf(0f) }
            val far = with(LocalDensity.current) { 48.dp.toPx() }
            GommeCard(
                n,
                Modifier
                    .navigationBarsPadding()
                    .padding(12.dp)
                    .graphicsLayer {
                        translationY = dy
                        // Fades with drag distance. At dy = far, alpha is 1 - 1/3 ≈ 0.67. From dy
                        // = 1.8 × far onward, alpha stays at its floor of 0.4.
                        alpha = 1f - (dy / (3f * far)).coerceIn(0f, 0.6f)
                    }
                    .draggable(
                        state = rememberDraggableState { d -> dy = (dy + d).coerceAtLeast(0f) },
                        orientation = Orientation.Vertical,
                        onDragStopped = {
                            if (dy > far) {
                                RunLog.d("gomme", "Carte de Gomme gliss\u00e9e vers le bas")
                                GommeSays.current.value = null
                            } else {
                                dy = 0f
                            }
                        },
                    ),
                n.go?.let { g ->
                    {
                        GommeTips.go.value = g
                        GommeSays.current.value = null
                    }
                },
            )
        }
    }
}

/** Carte de Gomme : couleur selon l'humeur, Gomme animée, boutons optionnels. */
@Composable
fun GommeCard(
    n: GommeSays.Note,
    modifier: Modifier = Modifier,
    onGo: (() -> Unit)? = null,
    goText: Int = R.string.l300_go,
    onSkip: (() -> Unit)? = null,
    skipText: Int = R.string.l415_skip,
) {
    val (a, b) = moodColors(n.mood)
    val time = remember { mutableFloatStateOf(0f) }
    // Read once per card composition, so a settings change only applies to cards composed later.
    val still = remember { Motion.reduced(PitBoxApp.instance) }

    LaunchedEffect(n) {
        // Animations réduites : Gomme reste figée sur une pose fixe.
        if (still) {
            time.floatValue = 1.2f
            return@LaunchedEffect
        }
        // The first frame sets the origin, so time restarts at 0 for every new note. For example,
        // 1500 ms later it reads 1.5.
        val start = withFrameMillis { it }
        while (true) {
            withFrameMillis { time.floatValue = (it - start) / 1000f }
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(190.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.verticalGradient(listOf(a, b)))
            .testTag("gomme_card"),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // For a 190 × 360 area, r = min(55.1, 75.6) = 55.1. The centre sits at 1.02 × height,
            // just below the bottom edge, so only the upper part of Gomme shows.
            val r = min(size.height * 0.29f, size.width * 0.21f)
            drawGomme(n.mood, time.floatValue, size.width / 2f, r, false, 0f, cy = size.height * 1.02f)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                n.chip,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                n.text,
                color = Color.White.copy(alpha = 0.95f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (onSkip != null) {
            TextButton(
                onSkip,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
                    .testTag("gomme_skip"),
            ) {
                Text(stringResource(skipText), color = Color.White)
            }
        }
        if (onGo != null) {
            FilledTonalButton(
                onGo,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .testTag("gomme_go"),
            ) {
                Text(stringResource(goText))
            }
        }
    }
}
