package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Car picker, gear chips and their grouping in the session start dialog.
// Declared elsewhere in this file:
//   @Composable fun gearName(id: String): String
//   @Composable fun racingGearItems(showExt: MutableState<Boolean>, gear: MutableState<List<String>>, dayId: String)
//   @Composable fun cameraGearItems(gear: MutableState<List<String>>, dayId: String, camLens: MutableState<String>, showExt: MutableState<Boolean>)
@Composable
private fun ColumnScope.CarSection(qCar: MutableState<String>) {
    CardTitle(stringResource(R.string.st_car_title))
    HintText(stringResource(R.string.st_car_hint))
    // A blank car name falls back to the unnamed label, so no chip is left without text.
    val opts = Repo.data.cars.map { it.id to it.name.ifBlank { stringResource(R.string.car_unnamed) } }
    // The pick is also stored in SessionStart.quickCar, not only in this state.
    ChoiceRow(opts, qCar.value, { id -> qCar.value = id; SessionStart.quickCar = id })
}

fun closeFraming(framing: MutableState<Boolean>) {
    framing.value = false
}

fun knownGear(id: String): Boolean = SessionStart.known(id)

fun gearState(id: String): String = SessionStart.stateOf(id)

// Appui long : bascule le mode de choix des capteurs et le journalise.
fun toggleChoosingLogged(choosing: MutableState<Boolean>) {
    choosing.value = !choosing.value
    RunLog.i("depart", "Choix des capteurs (appui long)")
}

fun connectMissing(missing: List<String>, ctx: Context) {
    // An empty list connects nothing and writes no log line.
    if (missing.isNotEmpty()) {
        missing.forEach { SessionStart.connect(ctx, it) }
        RunLog.i("depart", "Tout connecter : " + missing.joinToString())
    }
}

fun toggleChoosing(choosing: MutableState<Boolean>) {
    choosing.value = !choosing.value
}

@Composable
fun RowScope.GearEditLabel(choosing: MutableState<Boolean>) {
    // While choosing, the button offers to finish instead of to edit.
    Text(stringResource(if (choosing.value) R.string.st_gear_done else R.string.st_gear_edit))
}

@Composable
private fun FlowRowScope.GearChips(
    showExt: MutableState<Boolean>,
    gear: MutableState<List<String>>,
    dayId: String,
    camLens: MutableState<String>,
) {
    group(Color(0xFF2E7DD7)) { racingGearItems(showExt, gear, dayId) }
    group(Color(0xFF9C5BD6)) { cameraGearItems(gear, dayId, camLens, showExt) }
    // The obd and hr chips sit outside both bordered groups.
    gearChip(gear, showExt, dayId, "obd")
    gearChip(gear, showExt, dayId, "hr")
}

/** Une case entourée (couleur) regroupant des puces. */
@Composable
private fun group(color: Color, content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.border(2.dp, color, RoundedCornerShape(14.dp)).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
private fun gearChip(gear: MutableState<List<String>>, showExt: MutableState<Boolean>, dayId: String, id: String) {
    // On click, racebox and extgps are marked manual before the toggle, and picking either closes
    // the external picker afterwards. Ids returned by the toggle are released. When dayId resolves
    // to a day, the new list is saved to it in SessionStart.ALL order, which drops ids not in ALL.
    // Otherwise it is saved as quick gear.
    FilterChip(selected = id in gear.value,
        onClick = {
            if (id == "racebox" || id == "extgps") SessionStart.markManual()
            val (ng, rel) = SessionStart.toggleGear(gear.value, id)
            gear.value = ng
            rel.forEach { SessionStart.release(it) }
            if (id == "racebox" || id == "extgps") showExt.value = false
            val d = Repo.day(dayId)
            if (d != null) Repo.saveDay(d.copy(gear = SessionStart.ALL.filter { it in gear.value }))
            else SessionStart.saveQuickGear(gear.value)
        },
        label = { Text(gearName(id)) })
}

fun connectAnotherGoPro(ctx: Context) {
    GoProKnown.connectSmart(ctx, true)
    RunLog.i("gopro", "Choix d'une autre GoPro pour la session")
}
