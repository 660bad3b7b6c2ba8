/*
 * Holds remembered Compose state for the per-shape dashboard choices, hint, performance and tick,
 * and supplies the effect bodies and the step routine that cycles dashboards. The three chosen
 * states start null, which stepDashboard reads as the shape's default dashboard. Stepping writes
 * the new code into the state for that shape and resets gauge peaks. Both effect functions set a
 * flag on entry and clear it in onDispose, so they belong inside a DisposableEffect.
 */
package com.example.pitbox

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// State holders for the chosen dashboards, the step logic that cycles through the dashboard
// choices, the open and keep-screen-on effects, and the hint, performance and tick state.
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
