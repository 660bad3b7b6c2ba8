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
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
    LaunchedEffect(nt) { if (nt != nt0) stepDashboard(shape, useShape, chosen, chosenPState, chosenSState, chosenLState, 1) }
    LaunchedEffect(pv) { if (pv != pv0) stepDashboard(shape, useShape, chosen, chosenPState, chosenSState, chosenLState, -1) }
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

    // While it is shown, the dashboard buttons work outside a session and the screen stays on.
    DisposableEffect(Unit) { dashOpenEffect(this) }
    DisposableEffect(Unit) { openDashEffect(view, this) }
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
    // Excludes the whole dialog from system edge gestures so swipes reach the dashboard; the
    // exclusion goes with the dialog's window. The rect uses the host view's size at the moment
    // the effect runs, as the dialog has none yet.
    val dialogView = LocalView.current
    DisposableEffect(Unit) { dialogView.systemGestureExclusionRects = listOf(android.graphics.Rect(0, 0, view.width, view.height)); onDispose { } }
    // Passes the saved choices and the touch states down, so the content can switch sets and bump
    // the touch values that restart the auto-hide timers.
    dashboardScreenContent(onClose, allSets, useShape, chosen, shape, chosenPState, chosenSState, chosenLState, palTouch, perfTouchState, items, labels, perfAlpha, palAlpha, dashTick, hintState, perfState)
    }  // Dialog
}

/*
 * Holds remembered Compose state for the per-shape dashboard choices, hint, performance and tick,
 * and supplies the effect bodies and the step routine that cycles dashboards. The three chosen
 * states start null, which stepDashboard reads as the shape's default dashboard. Stepping writes
 * the new code into the state for that shape and resets gauge peaks. Both effect functions set a
 * flag on entry and clear it in onDispose, so they belong inside a DisposableEffect.
 */
// State holders for the chosen dashboards, the step logic that cycles through the dashboard
// choices, the open and keep-screen-on effects, and the hint, performance and tick state.
/** Initial choice of a shape (null = default dashboard), kept by rememberSaveable. */
fun initChosenP(): MutableState<String?> = mutableStateOf(null)
fun initChosenL(): MutableState<String?> = mutableStateOf(null)
fun initChosenS(): MutableState<String?> = mutableStateOf(null)

@Composable
fun createChosenPState(): MutableState<String?> {
    return remember { mutableStateOf<String?>(null) }
}

@Composable
fun createChosenLState(): MutableState<String?> {
    return remember { mutableStateOf<String?>(null) }
}

@Composable
fun createChosenSState(): MutableState<String?> {
    return remember { mutableStateOf<String?>(null) }
}

/** Signale aux boutons que le dashboard est ouvert tant qu'il est affiché. */
fun dashOpenEffect(scope: DisposableEffectScope): DisposableEffectResult {
    ButtonMap.dashOpen = true
    return scope.onDispose { ButtonMap.dashOpen = false }
}

fun stepDashboard(
    shape: String, useShape: String, chosen: String?,
    chosenP: MutableState<String?>,
    chosenS: MutableState<String?>,
    chosenL: MutableState<String?>,
    dir: Int, how: String = "bouton"
) {
    val all = Dash.allFor(shape)
    // With fewer than two dashboards there is nothing to step to, so no state changes and nothing
    // is logged.
    if (all.size < 2) return
    // A null choice matches the shape's default id; when no entry matches, idx is -1 and
    // Dash.stepIndex decides where that lands.
    val idx = all.indexOfFirst { it.first == useShape && it.second.id == (chosen ?: Dash.defaultId(useShape)) }
    val (origin, set) = all[Dash.stepIndex(idx, dir, all.size)]
    val code = Dash.code(origin, set.id, shape)
    // Only one state changes: shape "p" writes chosenP, "s" writes chosenS, and any other shape
    // writes chosenL.
    when (shape) {
        "p" -> chosenP.value = code
        "s" -> chosenS.value = code
        else -> chosenL.value = code
    }
    Gauges.resetPeaks()   // le pic repart sur le nouveau style
    // Any dir of zero or below is logged as "précédent".
    RunLog.i("dash", "Dashboard ${if (dir > 0) "suivant" else "précédent"} ($how)")
}

/** Garde l'écran allumé tant que le dashboard est affiché. */
fun openDashEffect(view: View, scope: DisposableEffectScope): DisposableEffectResult {
    view.keepScreenOn = true
    RunLog.i("dash", "Dashboard ouvert")
    return scope.onDispose { view.keepScreenOn = false }
}

@Composable
fun createHintState(): MutableState<Boolean> {
    return remember { mutableStateOf(false) }
}

@Composable
fun createPerfState(): MutableState<Boolean> {
    return remember { mutableStateOf(false) }
}

@Composable
fun createPerfBtnState(): MutableState<Boolean> {
    return remember { mutableStateOf(false) }
}

@Composable
fun createPerfTouchState(): MutableState<Int> {
    return remember { mutableStateOf(0) }
}

@Composable
fun createTickState(): MutableIntState {
    return remember { mutableIntStateOf(0) }
}

/*
 * Builds the dashboard settings card body: a ghost toggle, accent chips, performance goals, a
 * diagnostics mode picker shown only while paired, and, for each layout, its saved sets with their
 * actions. Each control keeps a remembered local copy of a Dash or Diag value so it redraws at
 * once, and writes each change back to Dash, HudAccent or Diag. The edit and naming states are only handed on to
 * editSet, renameSet and newSet.
 */
@Composable fun ColumnScope.dashboardCardBody(edit: MutableState<Pair<String, String>?>, naming: MutableState<Pair<String, String?>?>) {
    CardTitle(stringResource(R.string.dashb_title))
    HintText(stringResource(R.string.dashb_hint))
    // Seeded once from Dash.ghostOn; the toggle updates the local copy for redraw and persists it
    // through Dash.ghostOn.
    var ghost by remember { mutableStateOf(Dash.ghostOn) }
    SwitchRow(stringResource(R.string.dashb_ghost), ghost, { ghost = it; Dash.ghostOn = it }, stringResource(R.string.dashb_ghost_hint))
    // Accent palette choice, seeded from the current HudAccent key.
    val acc = remember { mutableStateOf(HudAccent.key) }
    Text(stringResource(R.string.l389_accent), fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AccentChoices(acc)
    }
    HintText(stringResource(R.string.l389_accent_hint))
    PerfGoalsEditor()

    // Diagnostics overlay mode (off / simple / full), only offered while paired.
    if (DevMode.paired.value) {
        // Remembered only while this branch is composed, so after unpairing and pairing again it
        // is re-read from Diag.mode.
        var dm by remember { mutableStateOf(Diag.mode) }
        Text(stringResource(R.string.l377_title), fontWeight = FontWeight.SemiBold)
        // The first item of each pair is the value stored in Diag.mode; the second is the shown
        // label.
        val modes = listOf("off" to stringResource(R.string.l377_off), "simple" to stringResource(R.string.l377_simple), "full" to stringResource(R.string.l377_full))
        ChoiceRow(modes, dm, { v -> dm = v; Diag.mode = v })
        HintText(stringResource(R.string.l377_hint))
    }
    // One section per layout: portrait, landscape, square.
    for (p in listOf("p", "l", "s")) {
        // Any code other than "p" or "s", here "l", gets the landscape heading.
        Text(stringResource(if (p == "p") R.string.dashb_portrait else if (p == "s") R.string.dashb_square else R.string.dashb_landscape), fontWeight = FontWeight.SemiBold)
        if (p == "s") {
            HintText(stringResource(R.string.dashb_square_hint))
        }
        for (st in Dash.sets(p)) {
            // The default set is starred and gets no make-default button.
            val isDef = st.id == Dash.defaultId(p)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name falls back to the main-set label.
                Text((if (isDef) "★ " else "") + st.name.ifBlank { stringResource(R.string.dashb_main) }, Modifier.weight(1f))
                TextButton(onClick = { editSet(p, st, edit) }) { Text(stringResource(R.string.dashb_edit)) }
                if (!isDef) TextButton(onClick = { makeDefault(p, st) }) { Text(stringResource(R.string.dashb_default)) }
                TextButton(onClick = { renameSet(p, st, naming) }) { Text(stringResource(R.string.dashb_rename)) }
                // Delete is offered only when the layout has more than one set, so a layout with a
                // single set shows no delete button.
                if (Dash.sets(p).size > 1) TextButton(onClick = { removeSet(p, st) }) { Text(stringResource(R.string.dashb_delete)) }
            }
        }
        PSecondaryButton(stringResource(R.string.dashb_new), { newSet(p, naming) }, Modifier.fillMaxWidth())
    }
    PSecondaryButton(stringResource(R.string.dashb_open), { openFromMenu() }, Modifier.fillMaxWidth())
}
