/*
 * Picks the session to show, chooses a set of dashboard items for the screen's shape, and keeps
 * data sources, battery readings and a display tick running while the dialog is open. The shape
 * and the saved per-shape choices go through Dash.pickFitting and Dash.layout, and the resulting
 * item list drives both DashSources.autoConnect and what is drawn. The next and previous counters
 * in Dash are compared with their values at mount, so only later changes switch sets. All state is
 * created here and passed down to DashboardContent inside a Dialog with no chrome.
 */
package com.example.pitbox

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Le tableau de bord plein écran, affiché dans une boîte de dialogue.
 *
 * @param dayId0 la session demandée ; une session live (RbRecorder, puis GPS du
 * téléphone) passe avant, et à défaut de tout on prend le jour courant.
 */
@Composable
fun DashboardScreen(dayId0: String?, onClose: () -> Unit) {
    // A live recorder wins over the phone GPS, which wins over dayId0. An empty live dayId counts
    // as absent, so with RbRecorder "on" but an empty id the phone GPS is tried next.
    val dayId = RbRecorder.dayId.takeIf { RbRecorder.state.value == "on" && it.isNotEmpty() }
        ?: PhoneGps.dayId.takeIf { PhoneGps.state.value == "on" && it.isNotEmpty() }
        ?: (dayId0 ?: Dash.todayDay())
    val ctx = LocalContext.current
    val view = LocalView.current

    // ── Forme + assortiment ──
    val cfg = LocalConfiguration.current
    val shape = Dash.shapeFor(cfg.screenWidthDp, cfg.screenHeightDp)

    val chosenPState = rememberSaveable { initChosenP() }
    val chosenLState = rememberSaveable { initChosenL() }
    val chosenSState = rememberSaveable { initChosenS() }
    // Each shape keeps its own saved choice, so a change of shape switches to that shape's stored
    // choice instead of resetting it.
    val chosenRaw = when (shape) {
        "p" -> chosenPState
        "s" -> chosenSState
        else -> chosenLState
    }
    // La mise en page se recalcule quand la forme retenue, le set choisi ou le
    // tick de Dash changent.
    val (useShape, chosen) = Dash.pickFitting(chosenRaw.value, shape)
    val items = remember(useShape, chosen, Dash.tick.intValue) { Dash.layout(useShape, chosen) }
    // Demandes suivant/précédent : les compteurs sont mémorisés au montage, pour
    // que monter le Dashboard ne change pas de set.
    val nt = Dash.next.intValue
    // Reading intValue here subscribes this composition to the counter, so a bump recomposes and
    // relaunches the effect keyed on it.
    val pv = Dash.prev.intValue
    val nt0 = remember { nt }; val pv0 = remember { pv }
    // swipeArmed is true only while this screen is in composition; onDispose clears it.
    DisposableEffect(Unit) { Dash.swipeArmed = true; onDispose { Dash.swipeArmed = false } }
    // Un compteur qui bouge → set suivant (+1) ou précédent (−1).
    LaunchedEffect(nt) { if (nt != nt0) step(shape, useShape, chosen, chosenPState, chosenSState, chosenLState, 1) }
    LaunchedEffect(pv) { if (pv != pv0) step(shape, useShape, chosen, chosenPState, chosenSState, chosenLState, -1) }
    val allSets = Dash.allFor(shape)
    // Navigation entre sets seulement si on vient du menu et qu'il y a plus
    // d'un set pour la forme.
    val navOk = Dash.fromMenu && allSets.size > 1
    // Runs once at mount, so later shape changes are not logged.
    LaunchedEffect(Unit) { RunLog.i("dash", "Dashboard : forme ${shape} (${cfg.screenWidthDp}×${cfg.screenHeightDp} dp), ${allSets.size} au choix, menu ${if (navOk) "oui" else "non"}") }
    val labels = remember { HudLabels.of(ctx) }

    // Prépare les données de la session (relancé quand le dayId change).
    LaunchedEffect(dayId) { if (dayId != null) RbDash.prepare(ctx, dayId) }
    // Identifie la voiture de ce jour pour l'OBD.
    LaunchedEffect(dayId) { if (dayId != null) Repo.day(dayId)?.carId?.let { if (it.isNotBlank()) ObdKnown.dayCarId = it } }
    // Connecte les sources nécessaires aux éléments affichés.
    LaunchedEffect(items) {
        // Keyed only on items, so a new dayId with the same items does not reconnect, and gearNow
        // is read only when the items change.
        DashSources.autoConnect(ctx, items, SessionStart.gearNow(dayId))
    }

    // Excludes the whole view from system edge gestures so swipes reach the dashboard. The rect
    // uses the view size at the moment the effect runs.
    DisposableEffect(Unit) { view.systemGestureExclusionRects = listOf(android.graphics.Rect(0, 0, view.width, view.height)); onDispose { } }
    val hintState = remember { mutableStateOf(true) }; LaunchedEffect(Unit) { delay(3000); hintState.value = false }
    var perfState = remember { mutableStateOf(false) }; var perfBtnState = remember { mutableStateOf(true) }
    val palTouch = remember { TouchCount() }
    val palAlpha = autoHideAlpha(palTouch)
    var perfTouchState = remember { mutableStateOf(0) }; val perfTouch = perfTouchState.value
    // Each new touch count restarts this effect and cancels the pending delay, so the button stays
    // visible until 5 s after the last touch.
    LaunchedEffect(perfTouch) { perfBtnState.value = true; kotlinx.coroutines.delay(5000); perfBtnState.value = false }
    // Fades in over 250 ms and out over 800 ms.
    val perfAlpha = animateFloatAsState(if (perfBtnState.value) 1f else 0f, tween(if (perfBtnState.value) 250 else 800), label = "perf")
    // ── CADENCE D'AFFICHAGE adaptative ──
    // Le tick se recale en direct sur DashFps.ms (selon l'état thermique).
    val dashTick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        var lastT = 0L
        while (true) {
            val now = withFrameMillis { it }
            // Le tick ne bat que si le GPS du téléphone alimente le tableau
            // (RaceBox non connecté) ou si le diagnostic est disponible.
            val on = RaceBoxBle.state.value != "connected" && PhoneGps.state.value == "on" || Diag.available()
            // && binds tighter than ||, so Diag.available() alone keeps the tick running. If
            // DashFps.ms returns 33, a frame 29 ms or more after the last tick counts; the 4 ms
            // slack stops a frame that arrives slightly early from being skipped.
            if (on && now - lastT >= DashFps.ms(DashFps.thermal) - 4L) { lastT = now; dashTick.intValue = dashTick.intValue + 1 }
        }
    }
    // Toutes les 5 s, si le diagnostic est disponible : température et niveau
    // de batterie lus dans le broadcast collant (aucun récepteur enregistré).
    // Une panne est ignorée.
    val dctx = LocalContext.current
        // The temperature extra is in tenths of a degree, so 312 becomes 31.2. The level becomes a
        // percent by integer division, so 7 out of 12 gives 58. A value of -1 or a zero scale
        // leaves the previous reading.
        LaunchedEffect(Unit) { while (true) { if (Diag.available()) try { val bi = android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED); val b = dctx.registerReceiver(null, bi); if (b != null) { val t = b.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, -1); if (t > 0) Diag.battTemp = t / 10f }; val lvl = b?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1; val sc = b?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1; if (lvl >= 0 && sc > 0) Diag.battPct = lvl * 100 / sc } catch (_: Throwable) {}; kotlinx.coroutines.delay(5_000) } }
    // Plein écran : le tableau dans une boîte sans chrome
    // (usePlatformDefaultWidth=false, decorFitsSystemWindows=false).
    val ditProps = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    Dialog(onDismissRequest = onClose, properties = ditProps) {
    // Passes the saved choices and the touch states down, so the content can switch sets and bump
    // the touch values that restart the auto-hide timers.
    DashboardContent(onClose, allSets, useShape, chosen, shape, chosenPState, chosenSState, chosenLState, palTouch, perfTouchState, items, labels, perfAlpha, palAlpha, dashTick, hintState, perfState)
    }  // Dialog
}
