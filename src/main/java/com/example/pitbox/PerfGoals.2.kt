package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Éditeur des mesures du chrono perf : ajouter (tant qu'il y en a moins de 8), retirer ou
 * redimensionner des mesures, et revenir aux mesures par défaut.
 */
@Composable
fun PerfGoalsEditor() {
    var goals by remember { mutableStateOf(PerfGoals.parse(Prefs.str("perf_goals"))) }
    fun save(l: List<PerfGoals.Goal>) {
        // Saving an empty list stores the defaults instead, so removing the last goal restores
        // them.
        goals = if (l.isEmpty()) PerfGoals.DEFAULT else l
        PerfGoals.save(goals)
        RunLog.i("perf", "Mesures du chrono perf : ${PerfGoals.toText(goals)}")
    }

    Text(stringResource(R.string.l399_title), fontWeight = FontWeight.SemiBold)
    goals.forEachIndexed { i, g ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(g.label + if (g.kind == "s") " km/h" else "", Modifier.weight(1f))
            // Tapping the size replaces goal i with PerfGoals.nextSize(g).
            TextButton(onClick = {
                save(goals.toMutableList().apply { this[i] = PerfGoals.nextSize(g) })
            }) { Text(g.size.replace('x', '×')) }
            TextButton(onClick = { save(goals.filterIndexed { j, _ -> j != i }) }) { Text("✕") }
        }
    }
    // At 8 goals the add rows leave composition, and the draft fields remembered inside are
    // forgotten.
    if (goals.size < 8) {
        var from by remember { mutableStateOf("0") }
        var to by remember { mutableStateOf("") }
        var dist by remember { mutableStateOf("") }
        // Text that does not parse becomes -1f, and the "+" buttons stay disabled unless
        // PerfGoals.valid accepts the goal.
        val speed = PerfGoals.Goal("s", from.toFloatOrNull() ?: -1f, to.toFloatOrNull() ?: -1f)
        // A distance goal always starts at 0; only its end comes from the field.
        val distGoal = PerfGoals.Goal("d", 0f, dist.toFloatOrNull() ?: -1f)
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NumField(from, { from = it }, stringResource(R.string.l399_from), Modifier.weight(1f))
            NumField(to, { to = it }, stringResource(R.string.l399_to), Modifier.weight(1f).padding(start = 8.dp))
            // Adding keeps "from" and clears only "to"; the button is off while a speed goal with
            // the same bounds exists.
            TextButton(
                onClick = { save(goals + speed); to = "" },
                enabled = PerfGoals.valid(speed) &&
                    goals.none { it.kind == "s" && it.a == speed.a && it.b == speed.b }
            ) { Text("+") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NumField(dist, { dist = it }, stringResource(R.string.l399_dist), Modifier.weight(1f))
            TextButton(
                onClick = { save(goals + distGoal); dist = "" },
                enabled = PerfGoals.valid(distGoal) && goals.none { it.kind == "d" && it.b == distGoal.b }
            ) { Text("+") }
        }
    }
    if (goals != PerfGoals.DEFAULT)
        TextButton(onClick = { save(PerfGoals.DEFAULT) }) {
            Text(stringResource(R.string.l399_reset))
        }
    HintText(stringResource(R.string.l399_hint))
}
