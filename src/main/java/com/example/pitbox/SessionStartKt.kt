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

@Composable
fun SessionStartDialog(dayId: String, onDismiss: () -> Unit) {
    val day = Repo.day(dayId)
    val ctx = LocalContext.current
    // Équipement de la session : celui de la journée si elle existe, sinon l'équipement rapide.
    var gear by remember(dayId) {
        mutableStateOf(
            if (day != null) SessionStart.gearFor(day) else SessionStart.quickGear()
        )
    }
    // Accordéon « équipement supplémentaire ».
    var showExtra by remember(dayId) { mutableStateOf(false) }
    // Dialogue « quelle auto ? ».
    var choosingCar by remember { mutableStateOf(false) }
    var framing by remember { mutableStateOf(false) }
    var camLens by remember { mutableStateOf(PhoneCam.lens) }
    var noPrevious by remember { mutableStateOf(false) }
    // Lu pour recomposer l'écran à chaque tick de calibration.
    val gaugeTick = RbCalib.tick.intValue
    // Auto rapide : celle déjà choisie, sinon la dernière auto utilisée.
    var quickCar by remember {
            mutableStateOf(SessionStart.quickCar.ifEmpty { Repo.lastCarId() })
        }
    // Le choix de l'auto n'est demandé que hors journée et hors session en cours.
    val needsCarChoice = day == null && !SessionStart.recording &&
        SessionStart.needsCarChoice(
            LocalDate.now().toString(),
            Repo.data.days,
            Repo.data.cars.size
        )
    LaunchedEffect(needsCarChoice) {
        // Seed the shared quick car only when it is still empty, so a car already picked is never
        // overwritten.
        if (needsCarChoice && SessionStart.quickCar.isEmpty()) {
            SessionStart.quickCar = quickCar
        }
    }
    val curCar = day?.carId ?: quickCar
    // Assigned on every recomposition, so it tracks the day's car or the quick car as either
    // changes.
    com.example.pitbox.ObdKnown.dayCarId = curCar
    // Fermer l'écran refuse la capture d'écran en attente.
    DisposableEffect(Unit) {
        onDispose { SessionStart.denyMediaProjection() }
    }
    // Connecte les sources de l'équipement à chaque retour au premier plan, hors session.
    LaunchedEffect(BgGuard.back.intValue) {
        // Sources are not reconnected during a session.
        if (SessionStart.recording) return@LaunchedEffect
        val want = SessionStart.toConnect(gear, SessionStart::known, SessionStart::stateOf)
        for (m in want) SessionStart.connect(ctx, m)
    }
    // GoPro cochée et connectée : on la prépare hors session.
    val goproReady = gear.contains("gopro") &&
        GoProBle.state.value == "connected"
    LaunchedEffect(goproReady) {
        if (goproReady && !SessionStart.recording) {
            GoProBle.prepare("écran de départ")
        }
    }
    // GoPro décochée : sa liaison est lâchée si elle est inactive, ainsi que les GoPro annexes.
    val goproInGear = gear.contains("gopro")
    LaunchedEffect(goproInGear) {
        if (goproInGear) return@LaunchedEffect
        // Release the link only when the media state is in GOPRO_IDLE or starts with "error", so a
        // session or a busy GoPro keeps it.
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
        // Extra GoPros are released even when the main link is kept, as long as no session is
        // recording.
        if (!SessionStart.recording && GoProMulti.extras.isNotEmpty()) {
            GoProMulti.disconnectAll()
            RunLog.i("gopro", "Autres GoPro lâchées (GoPro retirée de l'équipement)")
        }
    }
    DisposableEffect(goproReady) {
        // Media preparation also needs GoPro Prepare to agree, which depends on the
        // goproPrepareOnSessionStart setting.
        if (goproReady && !SessionStart.recording &&
            GoProPrepare.require(
                goproInGear = true,
                recording = false,
                settingOn = Repo.data.goproPrepareOnSessionStart
            )
        ) {
            GoProBle.prepare("écran de départ")
        }
        // Nothing is undone when goproReady changes or the screen closes.
        onDispose { }
    }
    LaunchedEffect(Unit) {
        GommeSays.beforeSession(ctx)
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false
        )
    ) {
        SessionStartContent(
            dayId, ctx, gear, onDismiss, needsCarChoice, quickCar, framing, choosingCar, showExtra, camLens, noPrevious
        )
    }
}
