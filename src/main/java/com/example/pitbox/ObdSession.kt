package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Цвета линий на графике OBD.
private val C_RPM = Color(0xFFD32F2F)
private val C_THROTTLE = Color(0xFF7B8794)
private val C_PEDAL = Color(0xFF22C3A6)
private val C_COOLANT = Color(0xFF1E88E5)
private val C_INTAKE = Color(0xFF43A047)
private val C_OIL = Color(0xFFF57C00)
private val C_VOLT = Color(0xFF8E24AA)

// Карточка «OBD2 в сессии»: сводка по записанному логу, графики каналов
// и калибровка дросселя. Пока лог читается или пуст — только подсказка.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ObdSessionCard(s: TrackSession) {
    // Null means the log is still loading; keying on s.id drops the rows of the previous session
    // when the card switches sessions.
    var rows by remember(s.id) { mutableStateOf<List<Triple<Long, String, Double>>?>(null) }
    LaunchedEffect(s.id) { rows = loadSessionTelemetry(PitBoxApp.instance, s) }

    PCard {
        CardTitle(stringResource(R.string.obd_s_title))
        val r = rows
        if (r == null) {
            HintText(stringResource(R.string.obd_s_reading))
        } else if (r.isEmpty()) {
            HintText(stringResource(R.string.obd_s_none))
        } else {
            val st = remember(r) { ObdRec.stats(r) }
            val alerts = remember(st) { ObdRec.alerts(st, 105.0, 130.0, 60.0, 12.0) }
            val from = r.first().first
            val to = r.last().first
            // Без телеметрии трека курсор по времени даёт сам лог OBD.
            if (s.telemetry.isBlank() && to - from >= 2000L) {
                ObdOnlyCursor(from, to)
            }
            // Minutes are truncated, so 179 999 ms is shown as 2.
            HintText(stringResource(R.string.obd_s_count, r.size, ((to - from) / 60000L).toInt()))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                for ((k, v) in st) {
                    // Alerted values reuse the RPM red.
                    Text("$k $v", color = if (k in alerts) C_RPM else Color.Unspecified)
                }
            }

            val carId = Repo.day(s.dayId)?.carId
            var calOn by remember { mutableStateOf(ThrottleCal.on) }
            var calTick by remember { mutableStateOf(0) }
            val rawThr = remember(r) { ObdRec.series(r, "throttle").second }
            // Learning runs once per loaded log. carId may be null when the day is not found.
            LaunchedEffect(r) {
                ThrottleCal.learn(carId, rawThr)
                calTick++
            }
            // ThrottleCal.get is not observable state, so calTick is bumped after learn or reset
            // to force a fresh read.
            val cal = remember(calTick) { ThrottleCal.get(carId) }

            val lines = remember(r, calOn, cal) {
                fun l(k: String, c: Color, label: Int): Line? {
                    val (t, v) = ObdRec.series(r, k)
                    // A channel with fewer than two points has no line.
                    if (t.size < 2) return null
                    val y = if (k == "throttle" && calOn && cal != null) ThrottleCal.scale(v, cal) else v
                    return Line(k, t, y, c, label)
                }
                // Есть педаль — значит «throttle» это заслонка.
                val hasPedal = ObdRec.series(r, "pedal").first.size >= 2
                listOfNotNull(
                    l("rpm", C_RPM, R.string.obd_rpm),
                    l("pedal", C_PEDAL, R.string.obd_pedal),
                    l("throttle", C_THROTTLE, if (hasPedal) R.string.obd_butterfly else R.string.obd_throttle),
                    l("coolant", C_COOLANT, R.string.obd_coolant),
                    l("intake", C_INTAKE, R.string.obd_intake),
                    l("oil", C_OIL, R.string.obd_oil),
                    l("volt", C_VOLT, R.string.obd_volt))
            }

            val at = LapCursor.atMs.value
            val lap = LapCursor.lapMs.value
            // Null unless at least two laps are selected.
            val multi = LapCursor.laps.value.takeIf { it.size >= 2 }
            var hidden by remember { mutableStateOf(ObdView.hidden()) }
            var focus by remember { mutableStateOf(ObdView.focus()) }
            var mode by remember { mutableStateOf("lap") }
            var multiMode by remember { mutableStateOf("side") }
            // Keyed on r, so a new log clears the pick and resets the window to the whole log.
            var pick by remember(r) { mutableStateOf<Long?>(null) }
            val bounds = if (mode == "lap" && lap != null) ObdZoom.clamp(lap.first, lap.last, from, to)
            else from to to
            var view by remember(r) { mutableStateOf(from to to) }
            // A new lap or mode snaps the window to the new bounds and clears the picked point.
            LaunchedEffect(lap, mode) {
                view = bounds
                pick = null
            }
            // The window is reset only when the cursor falls outside it, so a zoom that still
            // shows the cursor is kept.
            LaunchedEffect(at) {
                if (at != null && (at < view.first || at > view.second)) view = bounds
            }
            // True when the window is narrower than the bounds on either side.
            val zoomed = !(view.first <= bounds.first && view.second >= bounds.second)

            ChartFull {
                ObdChart(
                    lines = lines, focus = focus, hidden = hidden, laps = multi, at = at, zoomed = zoomed,
                    view = view, bounds = bounds, pick = pick, lap = lap, mode = mode, multiMode = multiMode,
                    onFocus = { focus = it }, onHidden = { hidden = it }, onView = { view = it },
                    onPick = { pick = it }, onMode = { mode = it }, onMultiMode = { multiMode = it })
            }

            if (rawThr.isNotEmpty()) {
                // Калибровка имеет смысл только при заметном ходе заслонки.
                if (cal != null && cal.second - cal.first >= 15.0) {
                    HintText(stringResource(R.string.thr_cal_info, cal.first.toInt(), cal.second.toInt()))
                }
                SwitchRow(stringResource(R.string.thr_cal_switch), calOn, { calOn = it })
                if (cal != null) {
                    TextButton(onClick = {
                        ThrottleCal.reset(carId, rawThr)
                        calTick++
                    }) {
                        Text(stringResource(R.string.thr_cal_reset))
                    }
                }
            }
            HintText(stringResource(R.string.obd_s_hint))
        }
    }
}
