/*
 * Builds a full-screen session start dialog where the user picks the gear for a day or a quick
 * session, watches each device's connection and calibration level, and starts or stops recording.
 * SessionStartDialog creates the screen's MutableState holders (gear, quick car, framing step,
 * sensor chooser, camera lens, no-calibration hint) and runs the effects that connect devices and
 * prepare or release the GoPro. It then hands those holders, not their values, through
 * sessionStartDialogBody to SessionStartContent, which re-reads SessionStart, Repo and the device
 * objects on every recomposition. The plain handlers for taps, camera choice, calibration, volume
 * keys and start/stop write back through the same holders. Flags in global objects, such as
 * SessionStart.screenOpen and VolumeKeys.go, are set by effects and cleared in their onDispose, so
 * their lifetime follows the dialog's composition.
 */
package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.awaitCancellation
import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.launch
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip

@Composable
fun SessionStartDialog(dayId: String, onDismiss: () -> Unit) {
    // A null day means a quick session, and every later branch keys on that, for example the gear
    // source, the car choice and where the current car comes from.
    val day = Repo.day(dayId)
    val ctx = LocalContext.current
    // Équipement de la session : celui de la journée si elle existe, sinon l'équipement rapide.
    val gearDelegate = remember(dayId) {
        // Keyed on dayId, so gear edits survive recompositions but are rebuilt from the day or
        // quick gear if the dialog is shown for another day.
        mutableStateOf(
            if (day != null) SessionStart.gearFor(day) else SessionStart.quickGear()
        )
    }
    // Reading through the delegate makes every effect and value below that uses gear follow edits
    // to the list.
    val gear by gearDelegate
    // Accordéon « équipement supplémentaire ».
    val showExtDelegate = remember(dayId) { mutableStateOf(false) }
    // Sensor choice (long press on the master tile).
    val choosingDelegate = remember { mutableStateOf(false) }
    // Not keyed, so the framing step stays open or closed across day changes until something
    // writes it.
    val framingDelegate = remember { mutableStateOf(false) }
    // Starts from the global PhoneCam.lens, which pickCamera also writes, so a reopened dialog
    // shows the lens picked last time.
    val camLensDelegate = remember { mutableStateOf(PhoneCam.lens) }
    // Set by onTileTap when keeping the last calibration fails, and shown further down as a hint
    // until the RaceBox is calibrated today.
    val noPrevDelegate = remember { mutableStateOf(false) }
    // Lu pour recomposer l'écran à chaque tick de calibration.
    val gaugeTick = RbCalib.tick.intValue
    // Auto rapide : celle déjà choisie, sinon la dernière auto utilisée.
    val qCarDelegate = remember {
            // ifEmpty falls back to Repo.lastCarId() only when no quick car is chosen yet; without
            // a key the fallback is computed once per dialog.
            mutableStateOf(SessionStart.quickCar.ifEmpty { Repo.lastCarId() })
        }
    val quickCar by qCarDelegate
    // Le choix de l'auto n'est demandé que hors journée et hors session en cours.
    val needsCarChoice = day == null && !SessionStart.recording &&
        SessionStart.needsCarChoice(
            LocalDate.now().toString(),
            Repo.data.days,
            Repo.data.cars.size
        )
    // Runs on first composition and whenever needsCarChoice flips. It fills SessionStart.quickCar
    // only while it is empty, so an earlier choice is never overwritten: with quickCar "" and a
    // last car "c1", quickCar becomes "c1".
    LaunchedEffect(needsCarChoice) {
        if (needsCarChoice && SessionStart.quickCar.isEmpty()) {
            SessionStart.quickCar = quickCar
        }
    }
    // The day's car wins over the quick car. It is written to ObdKnown.dayCarId during
    // composition, so every recomposition sets it again.
    val curCar = day?.carId ?: quickCar
    com.example.pitbox.ObdKnown.dayCarId = curCar
    // Closing the screen with no track recording releases the Bluetooth GPS receiver.
    DisposableEffect(Unit) {
        StopExtGpsOnDispose()
    }
    // Connecte les sources de l'équipement à chaque retour au premier plan, hors session.
    LaunchedEffect(BgGuard.back.intValue) {
        // While a session records, its links are left alone. The effect reruns on each change of
        // BgGuard.back, so returning after a recording stops connects again.
        if (SessionStart.recording) return@LaunchedEffect
        // Only the modules that toConnect picks from the current gear, judged by
        // SessionStart.known and SessionStart.stateOf, get a connect call.
        val want = SessionStart.toConnect(gear, SessionStart::known, SessionStart::stateOf)
        for (m in want) SessionStart.connect(ctx, m)
    }
    // GoPro cochée et connectée : on la prépare hors session.
    val goproReady = gear.contains("gopro") &&
        GoProBle.state.value == "connected"
    // Fires only when goproReady changes. A GoPro that was already connected when the dialog
    // opened is prepared at first composition, because the effect always runs once.
    LaunchedEffect(goproReady) {
        if (goproReady && !SessionStart.recording) {
            GoProBle.prepare("écran de départ")
        }
    }
    // GoPro décochée : sa liaison est lâchée si elle est inactive, ainsi que les GoPro annexes.
    val goproInGear = gear.contains("gopro")
    // Also runs once on first composition, so opening the dialog with no GoPro in the gear
    // releases links that are left over.
    LaunchedEffect(goproInGear) {
        if (goproInGear) return@LaunchedEffect
        // The main link is dropped only outside a session, when a link state exists and the media
        // side is idle or in error, so a GoPro busy with media keeps its link.
        if (!SessionStart.recording &&
            GoProBle.state.value.isNotEmpty() &&
            (GoProMedia.state.value
                in SessionStart.GOPRO_IDLE ||
                GoProMedia.state.value.startsWith("error"))
        ) {
            RunLog.i(
                "gopro",
                "GoPro pas dans l'équipement de la session : liaison lâchée, elle peut dormir"
            )
            GoProBle.disconnect()
        }
        // Extra GoPros are dropped whenever nothing records, whatever the media state.
        if (!SessionStart.recording && GoProMulti.extras.isNotEmpty()) {
            GoProMulti.disconnectAll()
            RunLog.i("gopro", "Autres GoPro lâchées (GoPro retirée de l'équipement)")
        }
    }
    // Keyed like the LaunchedEffect above, so both run on the same change. This one also needs
    // GoProPrepare.require to agree, with the automatic-GoPro setting passed in.
    DisposableEffect(goproReady) {
        if (goproReady && !SessionStart.recording &&
            GoProPrepare.require(
                goproInGear = true,
                recording = false,
                settingOn = Prefs.goproAuto
            )
        ) {
            GoProBle.prepare("écran de départ")
        }
        // Nothing to undo when goproReady changes or the dialog leaves.
        onDispose { }
    }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per dialog composition, not on every recomposition.
        GommeSays.beforeSession(ctx)
    }
    // usePlatformDefaultWidth = false lets the dialog fill the screen. decorFitsSystemWindows =
    // false leaves the insets to safeDrawingPadding in SessionStartContent.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false
        )
    ) {
        // The holders themselves are passed down so that the body and the handlers can write the
        // same state this function reads.
        sessionStartDialogBody(
            dayId, ctx, gearDelegate, onDismiss, needsCarChoice, qCarDelegate, framingDelegate, choosingDelegate, showExtDelegate, camLensDelegate, noPrevDelegate
        )
    }
}

/**
 * These read and write pairs let non-composable handlers such as pickCamera and toggleRecording
 * work on the state without Compose delegates.
 */
private fun readGear(st: MutableState<List<String>>): List<String> = st.value
private fun writeGear(st: MutableState<List<String>>, v: List<String>) { st.value = v }

private fun readShowExt(st: MutableState<Boolean>): Boolean = st.value
private fun writeShowExt(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readChoosing(st: MutableState<Boolean>): Boolean = st.value
private fun writeChoosing(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readFraming(st: MutableState<Boolean>): Boolean = st.value
private fun writeFraming(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readCamLens(st: MutableState<String>): String = st.value
private fun writeCamLens(st: MutableState<String>, v: String) { st.value = v }
private fun readNoPrev(st: MutableState<Boolean>): Boolean = st.value
private fun writeNoPrev(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readQCar(st: MutableState<String>): String = st.value
private fun writeQCar(st: MutableState<String>, v: String) { st.value = v }

// Marks the session-start screen as open while the dialog is shown.
private fun DisposableEffectScope.screenOpenEffect(): DisposableEffectResult {
    // Set inside the effect, not during composition, so the flag turns true only once the dialog
    // has committed, and onDispose clears it when the dialog leaves.
    SessionStart.screenOpen = true
    return onDispose { SessionStart.screenOpen = false }
}

/**
 * Ties a notification job to the effect's lifetime. The job starts only when goproReady is true,
 * and disposal cancels it.
 */
private fun DisposableEffectScope.jobEffect(
    ctx: Context,
    goproReady: Boolean,
): DisposableEffectResult {
    // The background job runs on the application context, not the dialog's own `ctx`.
    val app = ctx.applicationContext
    // When the GoPro is not ready no job exists, and onDispose still removes the notification by
    // its id.
    val job = if (goproReady) {
        // Launched on PitBoxApp.scope rather than a composition scope, so only the cancel in
        // onDispose stops it.
        PitBoxApp.scope.launch { sessionStartDialogJob(app) }
    } else null
    return onDispose { job?.cancel(); removeNotify(app, RecSetup.SESSION_NOTIF_ID) }
}

/** Notification ids of the session start screen. */
object RecSetup {
    /** Silent notice shown while the start screen waits with a ready GoPro. */
    const val SESSION_NOTIF_ID = 1403
}

/** Removes notification [id], if it is shown. */
internal fun removeNotify(ctx: Context, id: Int) {
    // getSystemService may return null, and then nothing is cancelled. Cancelling an id that is
    // not shown has no effect.
    ctx.getSystemService(NotificationManager::class.java)?.cancel(id)
}

/** While the start screen waits with the GoPro ready, a silent notice says so until the job is
 *  cancelled (the screen closes or the GoPro leaves the gear). */
internal suspend fun sessionStartDialogJob(app: Context) {
    // Notification strings are read through t, the context that AppLocale.wrap returns, not
    // through app directly.
    val t = AppLocale.wrap(app)
    // SINGLE_TOP with CLEAR_TOP brings the existing MainActivity forward instead of stacking a new
    // one. FLAG_IMMUTABLE is required for PendingIntents on recent Android, and
    // FLAG_UPDATE_CURRENT refreshes a matching one that already exists.
    val tap = PendingIntent.getActivity(app, 16, Intent(app, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Ongoing and silent, so the notice cannot be swiped away and makes no sound. It lives exactly
    // as long as this job.
    val n = NotificationCompat.Builder(app, Notifier.CH_SYNC)
        .setSmallIcon(R.drawable.ic_stat_pitbox)
        .setContentTitle(t.getString(R.string.st_title))
        .setContentText(t.getString(R.string.st_ready_named, GoProKnown.label(Prefs.goproAddress)))
        .setOngoing(true).setSilent(true).setContentIntent(tap).build()
    // A SecurityException from notify ends the job at once. Nothing is shown, and jobEffect's
    // cancel finds a finished job.
    try { app.getSystemService(NotificationManager::class.java)?.notify(RecSetup.SESSION_NOTIF_ID, n) }
    catch (_: SecurityException) { return }
    // Suspends until the job is cancelled. That keeps the notification's lifetime equal to the
    // effect that owns the job.
    awaitCancellation()
}

private fun DisposableEffectScope.keepScreenOnEffect(dialogView: View): DisposableEffectResult {
    // keepScreenOn on the dialog's own view keeps the display awake only while that view is
    // attached. onDispose resets it.
    dialogView.keepScreenOn = true
    return onDispose { dialogView.keepScreenOn = false }
}

@Composable
private fun sessionStartDialogBody(
    dayId: String,
    ctx: Context,
    gearDelegate: MutableState<List<String>>,
    onDismiss: () -> Unit,
    askCar: Boolean,
    qCarDelegate: MutableState<String>,
    framingDelegate: MutableState<Boolean>,
    choosingDelegate: MutableState<Boolean>,
    showExtDelegate: MutableState<Boolean>,
    camLensDelegate: MutableState<String>,
    noPrevDelegate: MutableState<Boolean>,
) {
    // Inside Dialog, LocalView is the dialog window's view, so keepScreenOn acts on the window the
    // user is looking at.
    val dialogView = LocalView.current
    // Both effects are keyed on Unit, so they run once when the body enters composition and undo
    // themselves when it leaves.
    DisposableEffect(Unit) { keepScreenOnEffect(dialogView) }
    DisposableEffect(Unit) { screenOpenEffect() }
    Surface(
        modifier = Modifier.fillMaxSize().volumeKeys(),
        color = MaterialTheme.colorScheme.background,
    ) { SessionStartContent(dayId, ctx, gearDelegate, onDismiss, askCar, qCarDelegate, framingDelegate, choosingDelegate, showExtDelegate, camLensDelegate, noPrevDelegate) }
}

/**
 * Re-reads global state from SessionStart and the device objects on each recomposition and lays
 * out three blocks: a title row, a weighted scrolling column with the car, banners, master tile,
 * chooser and device tiles, and a pinned bottom block with calibration, hints, the start/stop
 * button and timers. It writes state only through the holders it was given and through handlers
 * such as onTileTap, calibrateAll and toggleRecording.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SessionStartContent(
    dayId: String, ctx: Context, gear: MutableState<List<String>>,
    onDismiss: () -> Unit, askCar: Boolean, qCarState: MutableState<String>,
    framingState: MutableState<Boolean>, choosingState: MutableState<Boolean>,
    showExtState: MutableState<Boolean>, camLensState: MutableState<String>,
    noPrevState: MutableState<Boolean>
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title follows SessionStart.recording, so it switches as soon as a
                    // session starts or stops.
                    Text(
                        androidx.compose.ui.res.stringResource(
                            if (SessionStart.recording) R.string.st_running else R.string.st_title),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                }

                val scroll = rememberScrollState()
                // weight(1f) gives the scrolling area all the height the title row and the bottom
                // block leave, so the start button never scrolls out of view.
                Column(Modifier.weight(1f).verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Car of the quick session, kept in qCarState.
                    if (askCar) PCard { CarSection(qCarState) }

                    // Session en cours : zone live.
                    if (SessionStart.recording) {
                        LiveStartView(gear.value)
                    }

                    // Étape cadrage GoPro, hors session.
                    if (framingState.value && !SessionStart.recording) {
                        // The callback closes the framing step by clearing the same flag the long
                        // press set.
                        GoProFrameScreen { framingState.value = false }
                    }

                    // The banner gets only whether a GoPro is in the gear.
                    WifiOffBanner(gear.value.contains("gopro"))
                    // Indicateur cabine : uniquement si un RuuviTag est configuré.
                    if (Prefs.ruuviCabin.isNotEmpty()) RuuviListening()
                    // Alerte chaleur cabine, hors session.
                    if (!SessionStart.recording) CabinHeat.hot()?.let {
                        // CabinHeat.hot() gives null when no alert applies. "%.0f" rounds the
                        // value, so 31.6 is shown as 32, using the default locale's format.
                        GommeMsg(
                            stringResource(R.string.cabin_alert_title, String.format("%.0f", it)) + " " +
                                stringResource(R.string.cabin_alert_text)
                        )
                    }

                    GoProChoice()
                    if (!SessionStart.recording && "obd" in gear.value)
                        // An empty dayId, the quick session, is passed as "rapide".
                        ObdOtherCarAsk(dayId.ifEmpty { "rapide" })
                    // Plusieurs GoPro connues sans choix : bouton pour ouvrir le choix.
                    if (!SessionStart.recording && "gopro" in gear.value && GoProKnown.list.size > 1
                        && GoProKnown.choice.isEmpty() && !GoProKnown.searching.value) {
                        // Remembered per ctx, so recompositions hand TextButton the same lambda.
                        val onGoproConnect = remember(ctx) { { connectAnotherGoPro(ctx) } }
                        TextButton(onClick = onGoproConnect) { Text(stringResource(R.string.st_gopro_pick)) }
                    }
                    // Pastille maître : un appui connecte tous les capteurs cochés,
                    // un appui long ouvre le choix des capteurs.
                    if (!SessionStart.recording && gear.value.isNotEmpty()) {
                        // Computed the same way as in the foreground effect, so a tap connects
                        // what that effect would connect.
                        val toConnect = SessionStart.toConnect(gear.value, SessionStart::known, SessionStart::stateOf)
                        val allOk = gear.value.all { SessionStart.levelNow(it) == 2 }
                        // The first matching case wins. If every module is at level 2, all is OK.
                        // If nothing is left to connect, the tile waits. Otherwise it offers to
                        // connect all: gear [gopro, obd] with a ready GoPro and a known but idle
                        // OBD gives cap_connect_all.
                        val status = stringResource(when {
                            allOk -> R.string.st_all_ok
                            toConnect.isEmpty() -> R.string.st_all_wait
                            else -> R.string.cap_connect_all
                        })
                        val statusColor = when {
                            allOk -> Color(0xFF1E7A46)
                            toConnect.isEmpty() -> Color(0xFF5C6B7A)
                            else -> Color(0xFF1565C0)
                        }
                        Box(
                            Modifier.fillMaxWidth().height(68.dp).clip(RoundedCornerShape(18.dp))
                                .background(statusColor)
                                .combinedClickable(onLongClick = { choosingState.value = true }) {
                                    connectMissing(toConnect, ctx)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(status, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
                                Text(stringResource(R.string.st_long_press),
                                    fontSize = 12.sp, color = Color.White.copy(alpha = 0.85f))
                            }
                        }
                    }
                    // Unlike the long press on the master tile, this button toggles the chooser,
                    // and it is shown even when the gear is empty.
                    if (!SessionStart.recording) TextButton(onClick = { choosingState.value = !choosingState.value }) {
                        GearEditLabel(choosingState)
                    }

                    // Choix des capteurs du matériel.
                    if (choosingState.value) FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One checkbox per Gear entry, in enum order, whatever the order of the
                        // gear list.
                        Gear.entries.forEach { s ->
                            val sel = s.id in gear.value
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(sel, {
                                    // + and - build new lists, so the state sees a new value and
                                    // recomposes. This edit only changes the state; nothing here
                                    // saves it to the day or the quick gear.
                                    gear.value = if (it) gear.value + s.id else gear.value - s.id
                                })
                                Text("${s.emoji} ${gearName(s.id)}", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // With empty gear the master tile is hidden, so this hint is the only prompt.
                    if (gear.value.isEmpty()) HintText(stringResource(R.string.st_no_gear))
                    // Tuile téléphone : hors session, sans boîtier GPS prêt, GPS accordé.
                    val phoneTile = !SessionStart.recording && !SessionStart.rbReady(gear.value)
                        && PhoneGps.granted(ctx)
                    // tileOrder sets the tile order and adds "phone" when phoneTile is true; that
                    // id gets the phone tile instead of a device tile.
                    SessionStart.tileOrder(gear.value, phoneTile).forEach { id ->
                        if (id == "phone") { PhoneTile("extgps" in gear.value); return@forEach }
                        // on is the raw connection. level folds in the connection, today's RaceBox
                        // calibration and the module's GPS fix; the code below reads 2 as ready
                        // and 1 as a partial state.
                        val on = SessionStart.connected(id)
                        val level = SessionStart.level(id, on, RbRecorder.calibratedToday, SessionStart.gpsOkFor(id))
                        // GoPro connectée mais pas encore prête : reste en orange.
                        val gpNotReady = id == "gopro" && on && !SessionStart.recording && !GoProBle.ready.value
                        // A connected GoPro at level 2 that is not yet ready is shown as level 1,
                        // so it keeps the partial color and the long press opens framing.
                        val lv = if (gpNotReady && level == 2) 1 else level
                        // En session, les capteurs prêts ne sont plus affichés.
                        if (SessionStart.recording && lv == 2) return@forEach
                        // A connected RaceBox or external GPS without a GPS fix is waiting for
                        // satellites. The status then shows the satellite count, and calibration
                        // is not offered.
                        val waitSats = (id == "racebox" && on && !SessionStart.rbGpsOk())
                            || (id == "extgps" && on && !SessionStart.extGpsOk())
                        // A module is busy while its state string is "connecting"; that disables
                        // the tile and takes priority in the status.
                        val busy = when (id) {
                            "extgps" -> ExtGps.state.value == "connecting"
                            "hr" -> HeartRate.state.value == "connecting"
                            "obd" -> Obd.state.value == "connecting"
                            "gopro" -> GoProBle.state.value == "connecting"
                            "racebox" -> RaceBoxBle.state.value == "connecting"
                            else -> false
                        }
                        // Any level other than 1 or 2 gets the third color, the same as the stop
                        // button.
                        val bg = Color(when (lv) {
                            1 -> 0xFFB7791F
                            2 -> 0xFF1E7A46
                            else -> 0xFFB3261E
                        })
                        // For a RaceBox at level 1 that is not waiting for satellites, what is
                        // missing is calibration, so the tap and the long press act on
                        // calibration.
                        val calibNeeded = id == "racebox" && lv == 1 && !waitSats
                        val showFrame = id == "gopro" && lv == 2 && !SessionStart.recording
                        val canRecal = SessionStart.canRecalibrate(id, lv, on, RbCalib.keptFrom() != null,
                            SessionStart.recording)
                        val ico = when (lv) {
                            1 -> "⚠️"; 2 -> "✅"; else -> "❌"
                        }
                        // Tiles with an extra line (framing or recalibration) are taller. The bar
                        // gets the RaceBox progress only while it calibrates, and -1f otherwise.
                        val tileMod = Modifier.fillMaxWidth().height(if (showFrame || canRecal) 100.dp else 88.dp)
                                .clip(RoundedCornerShape(18.dp)).background(bg).calibBar(
                            if (id == "racebox" && RbRecorder.calibBusy.value) RbRecorder.calibProgress.floatValue
                            else -1f
                        )
                        // A tile is tappable when it is not ready, or when it is ready but offers
                        // framing or recalibration. It is never tappable while connecting or
                        // during a RaceBox calibration: a ready OBD tile is disabled.
                        val enabled = (lv < 2 || showFrame || canRecal) && !busy
                            && !(id == "racebox" && RbRecorder.calibBusy.value)
                        // The long press prefers framing for a GoPro, ready or not, and otherwise
                        // starts a RaceBox calibration when one is needed or offered.
                        Row(
                            tileMod.combinedClickable(
                                enabled = enabled,
                                onLongClick = {
                                    if (showFrame || gpNotReady) framingState.value = true
                                    else if (calibNeeded || canRecal) RbRecorder.calibrate()
                                }
                            ) {
                                // onTileTap keeps its result in noPrevState, which decides
                                // whether the "no calibration" hint further down is shown.
                                onTileTap(showFrame, canRecal, calibNeeded, gpNotReady, id, ctx, noPrevState)
                            }.padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(ico, fontSize = 40.sp)
                            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                                Text(gearName(id), color = Color.White,
                                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                // The first matching branch wins, so the order is the priority:
                                // RaceBox memory download, measuring, connecting, GoPro not ready,
                                // satellites, then the ready texts and the level-1 texts. A
                                // connected RaceBox at level 1 with no stored calibration date
                                // falls through to st_calib_long.
                                val status = when {
                                    id == "racebox" && on && RaceBoxBle.download.value == "running" ->
                                        stringResource(R.string.st_rb_mem, RaceBoxBle.progress.intValue)
                                    id == "racebox" && RbRecorder.calibBusy.value ->
                                        stringResource(R.string.l396_rb_measuring)
                                    busy -> stringResource(R.string.st_busy)
                                    gpNotReady -> stringResource(R.string.st_gp_notready)
                                    waitSats -> stringResource(R.string.st_wait_sats,
                                        if (id == "extgps") SessionStart.extSats() else SessionStart.rbSats())
                                    // RbCalib.keptFrom() is called again for the text after the
                                    // null check in the condition.
                                    lv == 2 && id == "racebox" && RbCalib.keptFrom() != null ->
                                        stringResource(R.string.st_calib_kept, RbCalib.keptFrom()!!)
                                    lv == 2 && id == "gopro" -> {
                                        // A blank preset name counts as none and falls back to the
                                        // plain "ready" text with the GoPro's label.
                                        val preset = GoProPresets.chosen(Prefs.goproAddress)?.second
                                            ?.takeIf { it.isNotBlank() }
                                        preset?.let {
                                            stringResource(R.string.st_ready_preset,
                                                GoProKnown.label(Prefs.goproAddress), it)
                                        } ?: stringResource(R.string.st_ready_named,
                                            GoProKnown.label(Prefs.goproAddress))
                                    }
                                    // The label of the known external GPS whose address matches is
                                    // used; if none matches, the device name is shown.
                                    lv == 2 && id == "extgps" -> stringResource(
                                        R.string.l330_ready,
                                        ExtGpsKnown.list.firstOrNull { it.address == ExtGps.address }?.label()
                                            ?: ExtGps.deviceName,
                                        SessionStart.extSats()
                                    )
                                    lv == 2 && (id == "phonecam" || id == "racebox") ->
                                        stringResource(R.string.st_ready_f)
                                    lv == 2 -> stringResource(R.string.st_ready)
                                    // A level-1 module with a stored calibration date offers to
                                    // keep it; without a date it asks for a long calibration.
                                    lv == 1 && RbCalib.lastDate() != null ->
                                        stringResource(R.string.st_calib_keep, RbCalib.lastDate()!!)
                                    lv == 1 -> stringResource(R.string.st_calib_long)
                                    // For a module below level 1, a known device asks for a tap to
                                    // connect and an unknown one shows st_unknown.
                                    SessionStart.known(id) -> stringResource(R.string.st_tap_connect)
                                    else -> stringResource(R.string.st_unknown)
                                }
                                Text(status, color = Color.White, fontSize = 15.sp)
                                if (showFrame) Text(stringResource(R.string.st_gp_frame),
                                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                                // The recalibration hint is hidden while a calibration runs,
                                // because the status line already says it is measuring.
                                if (canRecal && !RbRecorder.calibBusy.value) Text(stringResource(R.string.l345_recal),
                                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                            }
                        }
                    }
                }

                // Calibration de tous les capteurs en un bouton.
                run {
                    // rbOn needs the RaceBox both in the gear and connected. A RaceBox that is
                    // only checked does not count.
                    val rbOn = "racebox" in gear.value && RaceBoxBle.state.value == "connected"
                    val granted = PhoneGps.granted(ctx)
                    // Either calibration running disables the button and switches its label to the
                    // busy text.
                    val calibBusy = RbRecorder.calibBusy.value || AccCalib.busy.value
                    // targets is the pair that calibrateAll reads: RaceBox first, phone second,
                    // each worked out from the recording, connection, busy and permission flags.
                    val targets = CalibAll.targets(SessionStart.recording, rbOn, RbRecorder.calibBusy.value,
                        granted, AccCalib.busy.value)
                    // CalibAll.shows decides whether the button appears at all. targets and the
                    // progress are computed even when it is hidden.
                    if (CalibAll.shows(SessionStart.recording, rbOn, granted)) {
                        // The bar gets CalibAll.progress of only the calibrations that are
                        // running. takeIf drops idle ones, so with neither running the list is
                        // empty.
                        Button(
                            onClick = { calibrateAll(targets, ctx) },
                            modifier = Modifier.fillMaxWidth().height(56.dp).calibBar(
                                CalibAll.progress(listOfNotNull(
                                    RbRecorder.calibProgress.floatValue.takeIf { RbRecorder.calibBusy.value },
                                    AccCalib.progress.floatValue.takeIf { AccCalib.busy.value }
                                ))
                            ),
                            enabled = !calibBusy,
                            shape = RoundedCornerShape(18.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = CalibAll.VIOLET,
                                contentColor = Color.White,
                                disabledContainerColor = CalibAll.VIOLET.copy(alpha = 0.7f),
                                disabledContentColor = Color.White
                            )
                        ) {
                            CalibrateAllLabel(calibBusy)
                        }
                        HintText(stringResource(R.string.l425_all_hint))
                    }
                }
                // Outside a session, a connected RaceBox that is uncalibrated today or lacks a GPS
                // fix gets this hint.
                if (!SessionStart.recording && "racebox" in gear.value && RaceBoxBle.state.value == "connected"
                    && (!RbRecorder.calibratedToday || !SessionStart.rbGpsOk()))
                    HintText(stringResource(R.string.st_rb_anyway))
                // The hint shown when keeping the last calibration failed stays until the RaceBox
                // is calibrated today.
                if (noPrevState.value && !RbRecorder.calibratedToday)
                    HintText(stringResource(R.string.st_calib_none))

                // GoPro cochée mais non connectée : message de mise en veille après un délai.
                val gpAsleep = "gopro" in gear.value && !SessionStart.recording
                    && GoProBle.state.value != "connected"
                // Remembered, so the delay's result survives recompositions while gpAsleep keeps
                // its value.
                var sleepShown by remember { mutableStateOf(false) }
                // Restarts on each change of gpAsleep and hides the message first. If the GoPro
                // connects within 3000 ms, the coroutine is cancelled and the message never
                // appears.
                LaunchedEffect(gpAsleep) {
                    sleepShown = false
                    if (gpAsleep) {
                        delay(3000)
                        sleepShown = true
                    }
                }
                if (gpAsleep && sleepShown) GommeMsg(stringResource(R.string.st_gp_sleep), Mood.PEEK)
                // warningText maps each current warning to its string. All of them are shown at
                // once, in the order warningsNow returns.
                SessionStart.warningsNow(gear.value).forEach {
                    GommeMsg(stringResource(warningText(it)), Mood.CALM)
                }
                if (SessionStart.recording && RbBackup.active.value)
                    GommeMsg(stringResource(R.string.rbk_active), Mood.CALM)

                // Read once per composition. The effects below use it as a key, so starting or
                // stopping reruns them.
                val recording = SessionStart.recording
                val allReady = gear.value.all { SessionStart.levelNow(it) == 2 }
                if (!recording && !allReady && gear.value.isNotEmpty())
                    HintText(stringResource(R.string.st_not_all))
                // Reruns autoConnect whenever the day, the gear list or the recording state
                // changes, except while recording. Nothing is undone on dispose.
                DisposableEffect(dayId, gear.value, recording) {
                    if (!recording) SessionStart.autoConnect(ctx, dayId, gear.value)
                    onDispose { }
                }
                // The volume keys start the session while nothing records.
                DisposableEffect(recording) { bindVolumeKeys(recording, ctx, dayId, gear) }
                // A session that is recording shows the same color as a level-0 tile. Otherwise
                // goGreen, given full readiness, usable phone GPS without a ready RaceBox and
                // today's phone calibration, chooses the level-2 color or the level-1 color.
                Button(
                    onClick = { toggleRecording(recording, ctx, dayId, gear) },
                    modifier = Modifier.fillMaxWidth().height(96.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (recording) Color(0xFFB3261E)
                        else if (SessionStart.goGreen(allReady,
                                !SessionStart.rbReady(gear.value) && PhoneGps.granted(ctx),
                                AccCalib.calibratedToday)) Color(0xFF1E7A46)
                        else Color(0xFFB7791F)
                    )
                ) {
                    StartStopContent(recording)
                }
                // RbRecorder.state reports the result of the last recording; "short" and "nogps"
                // each get their own message.
                if (!recording && RbRecorder.state.value == "short")
                    GommeMsg(stringResource(R.string.st_too_short), Mood.CALM)
                if (!recording && RbRecorder.state.value == "nogps")
                    GommeMsg(stringResource(R.string.st_nogps), Mood.CALM)
                // Mémoire RaceBox presque pleine.
                if (!recording && "racebox" in gear.value) {
                    // Shown only with a record known and a size above zero. With size 100000 and
                    // stored 98600, 98600 >= 98500, so the message appears; the margin is 1500 in
                    // the record's own units.
                    val rec = RaceBoxBle.rec.value
                    if (rec != null && rec.size > 0L && rec.stored >= rec.size - 1500L)
                        GommeMsg(stringResource(R.string.st_rb_full), Mood.CALM)
                }
                // While fetching, a one-second ticker updates now, so waitLeft is recomputed. The
                // loop is cancelled when this branch leaves composition.
                if (!recording && RbRecorder.state.value == "fetching") {
                    var now by remember { mutableStateOf(System.currentTimeMillis()) }
                    LaunchedEffect(Unit) {
                        while (true) {
                            delay(1000)
                            now = System.currentTimeMillis()
                        }
                    }
                    val left = RbRecorder.waitLeft(now)
                    // Only a wait of more than 1 is displayed, so the text disappears just before
                    // it would reach zero.
                    if (left > 1L) Text(stringResource(R.string.st_wait_saving, left),
                        style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                }
                if (recording) {
                    // Each branch keeps its own ticker, so the clock starts again when recording
                    // begins.
                    var now by remember { mutableStateOf(System.currentTimeMillis()) }
                    LaunchedEffect(Unit) {
                        while (true) {
                            delay(1000)
                            now = System.currentTimeMillis()
                        }
                    }
                    // A start time of 0 means none is known yet, and the text then shows the point
                    // count without a timer.
                    val started = SessionStart.startedAt.longValue
                    // Points RaceBox s'il y en a, sinon points GPS du téléphone.
                    val points = RbRecorder.points.intValue.takeIf { it > 0 } ?: PhoneGps.points.intValue
                    val text = if (started > 0L) {
                        // elapsed splits the time since start into minutes and seconds. The
                        // seconds are zero-padded, so 7 is shown as "07".
                        val (min, sec) = SessionStart.elapsed(now - started)
                        stringResource(R.string.st_recording_t, points, min.toInt(), String.format("%02d", sec))
                    } else {
                        stringResource(R.string.st_recording, points)
                    }
                    Text(text, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                }
        }
        // Placed in the outer Box, so the overlay draws over the column at the top center instead
        // of taking layout space.
        VolumeOverlay(Modifier.align(Alignment.TopCenter))
        GommeToast(false)
    }
}

// This part holds the dialog's chip rows (phone GPS, camera, GoPro), their
// click handlers, and the calibrate, connect and recording actions. Members
// used here and declared in other parts:
// fun readGear(gearState: MutableState<List<String>>): List<String>
// fun writeGear(gearState: MutableState<List<String>>, list: List<String>)
// fun readShowExt(showExtState: MutableState<Boolean>): Boolean
// fun writeShowExt(showExtState: MutableState<Boolean>, z: Boolean)
// fun writeFraming(framingState: MutableState<Boolean>, z: Boolean)
// fun readCamLens(camLensState: MutableState<String>): String
// fun writeCamLens(camLensState: MutableState<String>, s: String)
// fun writeNoPrev(noPrevState: MutableState<Boolean>, z: Boolean)
// @Composable fun gearChip(gearState: MutableState<List<String>>, showExtState: MutableState<Boolean>, dayId: String, name: String)

/** Phone GPS chip when it applies; otherwise the RaceBox and external GPS chips. */
@Composable
internal fun GpsChips(
    showExtState: MutableState<Boolean>,
    gearState: MutableState<List<String>>,
    dayId: String,
) {
    // When phoneGpsChip says so, a single chip that is always selected stands for the phone GPS.
    // Tapping it sets showExtState, which phoneGpsChip gets on the next composition.
    if (SessionStart.phoneGpsChip(readGear(gearState), readShowExt(showExtState))) {
        val onClick = remember(showExtState) { { writeShowExt(showExtState, true) } }
        FilterChip(
            selected = true,
            onClick = onClick,
            label = { Text(stringResource(R.string.st_phone_gps)) },
        )
    } else {
        // Otherwise the RaceBox and external GPS are offered as separate gear chips.
        gearChip(gearState, showExtState, dayId, "racebox")
        gearChip(gearState, showExtState, dayId, "extgps")
    }
}

/** Back/front phone camera chips, followed by the GoPro chip. */
@Composable
internal fun CameraChips(
    gearState: MutableState<List<String>>,
    dayId: String,
    camLensState: MutableState<String>,
    showExtState: MutableState<Boolean>,
) {
    // One chip per lens key, "back" then "front", each with its own label.
    for ((k, r) in listOf("back" to R.string.st_cam_back, "front" to R.string.st_cam_front)) {
        // A chip is selected only when "phonecam" is in the gear and the current lens equals that
        // chip's key.
        val selected = readGear(gearState).contains("phonecam") && readCamLens(camLensState) == k
        val onClick = remember(gearState, k, dayId) {
            { pickCamera(k, dayId, gearState, camLensState) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(stringResource(r)) },
        )
    }
    gearChip(gearState, showExtState, dayId, "gopro")
}

/** Applies a lens choice, then saves the gear to the day (or to the quick gear when there is no day). */
internal fun pickCamera(
    k: String,
    dayId: String,
    gearState: MutableState<List<String>>,
    camLensState: MutableState<String>,
) {
    // pickCam returns both the new gear and the new lens from the current ones and the tapped key;
    // both are written back below.
    val (g, l) = SessionStart.pickCam(readGear(gearState), k, readCamLens(camLensState))
    writeGear(gearState, g)
    writeCamLens(camLensState, l)
    // The global PhoneCam.lens is updated too, so a reopened dialog starts from this lens.
    PhoneCam.lens = l
    val day = Repo.day(dayId)
    if (day != null) {
        // Filtering SessionStart.ALL stores the gear in ALL's order and drops any id not in ALL,
        // whatever the order of the state list.
        Repo.saveDay(day.copy(gear = SessionStart.ALL.filter { readGear(gearState).contains(it) }))
    } else {
        SessionStart.saveQuickGear(readGear(gearState))
    }
    // The log names the lens only when phonecam stays in the gear; otherwise it logs "aucune".
    RunLog.i("depart", "Caméra du téléphone : " + (if (g.contains("phonecam")) l else "aucune"))
}

/** Long press on a device tile: recalibrate, prepare the GoPro or open framing. */
internal fun onTileLongPress(
    needCal: Boolean,
    canRecal: Boolean,
    goNotReady: Boolean,
    canFrame: Boolean,
    framingState: MutableState<Boolean>,
) {
    // A calibration starts when one is needed or offered, but only a recalibration is logged.
    if (needCal || canRecal) {
        RbRecorder.calibrate()
        if (canRecal) {
            RunLog.i("rbble", "Calibration relancée (appui long sur la tuile)")
        }
    }
    // The three checks are independent, so one press can calibrate, prepare the GoPro and open
    // framing together.
    if (goNotReady) {
        GoProBle.prepare("appui long")
    }
    if (canFrame) {
        writeFraming(framingState, true)
        RunLog.i("gopro", "Cadrage de la GoPro (appui long)")
    }
}

/** Tap on a device tile; does nothing when framing or recalibration is offered. */
internal fun onTileTap(
    canFrame: Boolean,
    canRecal: Boolean,
    needCal: Boolean,
    goNotReady: Boolean,
    id: String,
    ctx: Context,
    noPrevState: MutableState<Boolean>,
) {
    // When framing or recalibration is offered, a tap does nothing; those actions are left to the
    // long press.
    if (!canFrame && !canRecal) {
        if (needCal) {
            // A needed calibration first tries to keep the last one. noPrevState turns true when
            // keepLast returns false, which shows the no-calibration hint.
            writeNoPrev(noPrevState, !RbCalib.keepLast())
        } else if (goNotReady) {
            GoProBle.prepare("appui")
        } else if (SessionStart.known(id)) {
            SessionStart.connect(ctx, id)
        }
    }
}

/** [t] tells whether to calibrate the RaceBox (first) and the phone (second). */
internal fun calibrateAll(t: Pair<Boolean, Boolean>, ctx: Context) {
    // Both calibrations can start from one press; the log line records both flags.
    if (t.first) {
        RbRecorder.calibrate()
    }
    if (t.second) {
        AccCalib.calibrateNow(ctx)
    }
    RunLog.i("gps", "Tout calibrer : RaceBox " + t.first + ", téléphone " + t.second)
}

@Composable
internal fun RowScope.CalibrateAllLabel(busyAll: Boolean) {
    Text(
        stringResource(if (busyAll) R.string.l425_all_busy else R.string.l425_all),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal fun writeGpSleepy(gpSleepyState: MutableState<Boolean>, z: Boolean) {
    gpSleepyState.value = z
}

private fun readGpSleepy(gpSleepyState: MutableState<Boolean>): Boolean = gpSleepyState.value

/** Volume keys start the session while not recording. */
internal fun DisposableEffectScope.bindVolumeKeys(
    rec: Boolean,
    ctx: Context,
    dayId: String,
    gearState: MutableState<List<String>>,
): DisposableEffectResult {
    // The lambda reads the gear when the key is pressed, not when it is bound, so edits made later
    // are used. While recording no action is bound, and onDispose clears it before the next
    // binding.
    VolumeKeys.go = if (rec) null else { { SessionStart.go(ctx, dayId, readGear(gearState)) } }
    return onDispose { VolumeKeys.go = null }
}

internal fun toggleRecording(
    rec: Boolean,
    ctx: Context,
    dayId: String,
    gearState: MutableState<List<String>>,
) {
    // rec is the recording flag captured at composition, so the click acts on the state the button
    // was showing.
    val list = readGear(gearState)
    if (rec) {
        SessionStart.stop(ctx, list)
    } else {
        SessionStart.go(ctx, dayId, list)
    }
}
