/*
 * Shows the OBD2 card for a track session. It loads the session's telemetry rows once per session
 * id, summarises per-channel extremes and alerts, and plots each channel on a zoomable canvas.
 * ObdSessionCard owns the Compose state for hidden channels, focus, scope, multi-lap mode, the
 * picked time and the time window, and passes it down as MutableState objects.
 * SessionChartContent's callbacks write that state back through small setters and copy focus and
 * hidden sets into ObdView. Single-window plots go through ObdChart and drawObdFrame; multi-lap
 * plots go through ObdMultiChart and drawMultiChart, which share yOf, sx, rangeOf and path. The
 * window and cursor come from LapCursor, and throttle and pedal values can be rescaled through
 * ThrottleCal.
 */
package com.example.pitbox

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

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
    // Null means the log is still loading; keying on s.id resets it to null when a different
    // session is shown. Each Triple's first component is a timestamp in ms, which the span and
    // minute count below depend on.
    var rows by remember(s.id) { mutableStateOf<List<Triple<Long, String, Double>>?>(null) }
    // Runs in a coroutine keyed on the session id, so switching sessions cancels the old load
    // before the new one starts.
    LaunchedEffect(s.id) { rows = loadSessionTelemetry(PitBoxApp.instance, s) }

    PCard {
        CardTitle(stringResource(R.string.obd_s_title))
        val r = rows
        if (r == null) {
            HintText(stringResource(R.string.obd_s_reading))
        } else if (r.isEmpty()) {
            HintText(stringResource(R.string.obd_s_none))
        } else {
            // Stats and alerts are remembered on the row list, so they are recomputed only when a
            // new log arrives, not on every cursor tick.
            val st = remember(r) { ObdRec.stats(r) }
            val alerts = remember(st) { ObdRec.alerts(st, 105.0, 130.0, 60.0, 12.0) }
            val from = r.first().first
            val to = r.last().first
            // Без телеметрии трека курсор по времени даёт сам лог OBD.
            if (s.telemetry.isBlank() && to - from >= 2000L) {
                ObdOnlyCursor(from, to)
            }
            // The minute count truncates, so a 179 s log (179000 / 60000) is reported as 2 minutes
            // and a log under a minute as 0.
            HintText(stringResource(R.string.obd_s_count, r.size, ((to - from) / 60000L).toInt()))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                ObdReadings(st, alerts)
            }

            // Null when the day is not found; the ThrottleCal calls below take the nullable id as
            // it is.
            val carId = Repo.day(s.dayId)?.carId
            // Seeded from the global ThrottleCal.on only on first composition; onCalOnChange later
            // writes both this state and the global flag so they stay equal.
            val calOnS = remember { mutableStateOf(ThrottleCal.on) }
            var calOn by calOnS
            // A counter that serves only as a remember key, so ThrottleCal.get is read again after
            // learning or a reset.
            val calTickS = remember { mutableStateOf(0) }
            var calTick by calTickS
            // The raw throttle values (the second half of the series pair), kept unscaled because
            // learning and resetting the calibration must see the sensor readings.
            val rawThr = remember(r) { ObdRec.series(r, "throttle").second }
            // Learning runs after composition whenever rows change, then bumps calTick. Without
            // the bump, cal would keep the value read before learning.
            LaunchedEffect(r) {
                ThrottleCal.learnFrom(carId, rawThr)
                calTick++
            }
            // Either null or a (low, high) pair that seriesLine uses as the throttle range.
            val cal = remember(calTick) { ThrottleCal.get(carId) }

            // Rebuilt when the rows, the calibration toggle or the learned range change;
            // seriesLine reads the toggle through calOnS itself.
            val lines = remember(r, calOn, cal) {
                fun l(k: String, c: Color, label: Int): Line? = seriesLine(r, cal, calOnS, k, c, label)
                // Есть педаль — значит «throttle» это заслонка.
                val hasPedal = ObdRec.series(r, "pedal").first.size >= 2
                // listOfNotNull drops channels with fewer than two samples. The order here is the
                // legend order and the base draw order.
                listOfNotNull(
                    l("rpm", C_RPM, R.string.obd_rpm),
                    l("pedal", C_PEDAL, R.string.obd_pedal),
                    l("throttle", C_THROTTLE, if (hasPedal) R.string.obd_butterfly else R.string.obd_throttle),
                    l("coolant", C_COOLANT, R.string.obd_coolant),
                    l("intake", C_INTAKE, R.string.obd_intake),
                    l("oil", C_OIL, R.string.obd_oil),
                    l("volt", C_VOLT, R.string.obd_volt))
            }

            // Reading these LapCursor values here recomposes the card whenever the cursor, the
            // selected lap or the lap list changes.
            val at = LapCursor.atMs.value
            val lap = LapCursor.lapMs.value
            // Set only when two or more laps are selected; that is what enables the multi-lap
            // chart.
            val multi = LapCursor.laps.value.takeIf { it.size >= 2 }
            // Hidden channels and focus start from ObdView, and the legend handlers write changes
            // back there.
            val hiddenS = remember { mutableStateOf(ObdView.hidden()) }
            var hidden by hiddenS
            val focusS = remember { mutableStateOf(ObdView.focus()) }
            var focus by focusS
            val modeS = remember { mutableStateOf("lap") }
            var mode by modeS
            val multiModeS = remember { mutableStateOf("side") }
            var multiMode by multiModeS
            // The pick is keyed on rows, so a new log drops any picked time.
            val pickS = remember(r) { mutableStateOf<Long?>(null) }
            var pick by pickS
            // In lap scope with a selected lap, the window bounds are the lap clamped to the log
            // span; otherwise they are the whole log. Scope starts as "lap".
            val bounds = if (mode == "lap" && lap != null) ObdZoom.clamp(lap.first, lap.last, from, to)
            else from to to
            val viewS = remember(r) { mutableStateOf(from to to) }
            var view by viewS
            // Any change of lap or scope puts the window back on the new bounds and clears the
            // pick, so a zoom never carries over to another lap.
            LaunchedEffect(lap, mode) {
                view = bounds
                pick = null
            }
            // Only a cursor outside the visible window resets the zoom; moving inside it keeps the
            // current view.
            LaunchedEffect(at) {
                if (at != null && (at < view.first || at > view.second)) view = bounds
            }
            // True when the view misses part of bounds on either side. With bounds 0..10000 and
            // view 2000..10000, the left edge is cut, so it is zoomed.
            val zoomed = !(view.first <= bounds.first && view.second >= bounds.second)

            ChartFull {
                SessionChart(focusS, lines, multi, at, zoomed, viewS, bounds, pickS, lap, modeS, hiddenS, multiModeS)
            }

            // The calibration controls appear only when the log has throttle samples.
            if (rawThr.isNotEmpty()) {
                // Калибровка имеет смысл только при заметном ходе заслонки.
                if (cal != null && cal.second - cal.first >= 15.0) {
                    HintText(stringResource(R.string.thr_cal_info, cal.first.toInt(), cal.second.toInt()))
                }
                SwitchRow(stringResource(R.string.thr_cal_switch), calOn, { onCalOnChange(calOnS, it) })
                if (cal != null) {
                    // Reset is offered only when a calibration exists to be relearned.
                    TextButton(onClick = { onCalReset(carId, rawThr, calTickS) }) {
                        Text(stringResource(R.string.thr_cal_reset))
                    }
                }
            }
            HintText(stringResource(R.string.obd_s_hint))
        }
    }
}

// 페달 자동 보정에 필요한 최소 변화 폭
private const val PEDAL_TRAVEL_MIN = 15.0

/**
 * Shows one column for each of five channels that has stats. Voltage shows the low value (first of
 * the pair) under a "min" caption, and every other channel shows the high value (second) under
 * "max". Channels in the alert set are coloured with the error colour and get an extra alert line.
 */
@Composable
internal fun FlowRowScope.ObdReadings(st: Map<String, Pair<Double, Double>>, alerts: Set<String>) {
    for ((k, lbl) in listOf("rpm" to R.string.obd_rpm, "coolant" to R.string.obd_coolant,
        "intake" to R.string.obd_intake, "oil" to R.string.obd_oil, "volt" to R.string.obd_volt)) {
        // Channels with no stats entry are skipped, so a log without oil readings shows no oil
        // column.
        val mx = st[k] ?: continue
        val v = if (k == "volt") mx.first else mx.second
        Column(Modifier.width(104.dp).padding(vertical = 4.dp)) {
            HintText(stringResource(lbl))
            Text(fmt(k, v.toFloat()), fontWeight = FontWeight.Bold,
                color = if (k in alerts) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge)
            HintText(stringResource(if (k == "volt") R.string.obd_s_min else R.string.obd_s_max))
            if (k in alerts) Text(stringResource(R.string.obd_s_alert), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun getCalOn(calOn: MutableState<Boolean>) = calOn.value
private fun setCalOn(calOn: MutableState<Boolean>, v: Boolean) { calOn.value = v }

internal fun getCalTick(calTick: MutableState<Int>) = calTick.value
internal fun setCalTick(calTick: MutableState<Int>, v: Int) { calTick.value = v }

/**
 * Builds one chart line for channel k, or null when it has fewer than two samples. With the toggle
 * on, throttle is scaled to the learned (low, high) range. Pedal is scaled to its own minimum and
 * maximum in this log, provided they are at least PEDAL_TRAVEL_MIN apart. Pedal values 12..80 are
 * therefore scaled over 12 to 80, while 20..30 (travel 10) stay raw. With the toggle off, both
 * channels are raw.
 */
private fun seriesLine(r: List<Triple<Long, String, Double>>, cal: Pair<Double, Double>?, calOn: MutableState<Boolean>, k: String, c: Color, lbl: Int): Line? {
    val (ts, v) = ObdRec.series(r, k)
    // 쓰로틀=보정범위, 페달=조작 자동보정. 토글 off=원시
    val scaleRange = when {
        k == "throttle" && getCalOn(calOn) && cal != null -> cal
        k == "pedal" && getCalOn(calOn) && v.isNotEmpty() -> {
            val lo = v.min().toDouble(); val hi = v.max().toDouble()
            if (hi - lo >= PEDAL_TRAVEL_MIN) lo to hi else null
        }
        else -> null
    }
    // Scaling writes into a new array, so the series values from ObdRec stay as they were.
    val vv = if (scaleRange == null) v
        else FloatArray(v.size) { ThrottleCal.scale(v[it].toDouble(), scaleRange.first, scaleRange.second).toFloat() }
    return if (ts.size >= 2) Line(ts, vv, c, lbl, k) else null
}

private fun getHidden(hidden: MutableState<Set<String>>) = hidden.value
private fun setHidden(hidden: MutableState<Set<String>>, v: Set<String>) { hidden.value = v }

internal fun getFocus(focus: MutableState<String>) = focus.value
private fun setFocus(focus: MutableState<String>, v: String) { focus.value = v }

private fun getMode(mode: MutableState<String>) = mode.value
private fun setMode(mode: MutableState<String>, v: String) { mode.value = v }

private fun getMultiMode(multiMode: MutableState<String>) = multiMode.value
private fun setMultiMode(multiMode: MutableState<String>, v: String) { multiMode.value = v }

private fun getPick(pick: MutableState<Long?>) = pick.value
internal fun setPick(pick: MutableState<Long?>, v: Long?) { pick.value = v }

internal fun getView(view: MutableState<Pair<Long, Long>>) = view.value
internal fun setView(view: MutableState<Pair<Long, Long>>, v: Pair<Long, Long>) { view.value = v }

/**
 * Wraps the chart content in ChartArea; that area's clear callback drops the focus both locally
 * and in ObdView.
 */
@Composable
internal fun SessionChart(
    focus: MutableState<String>,
    lines: List<Line>, multi: List<Triple<Int, Long, Long>>?,
    at: Long?, zoomed: Boolean, view: MutableState<Pair<Long, Long>>,
    bounds: Pair<Long, Long>, pick: MutableState<Long?>,
    lap: LongRange?, mode: MutableState<String>,
    hidden: MutableState<Set<String>>,
    multiMode: MutableState<String>,
) {
    ChartArea(onClear = { clearFocus(focus) }) {
        SessionChartContent(lines, multi, at, zoomed, view, bounds, pick,
            lap, mode, hidden, multiMode, focus)
    }
}

// 포커스 해제
internal fun clearFocus(focus: MutableState<String>) { setFocus(focus, ""); ObdView.setFocus("") }

/**
 * Lays out the scope chips, then either the multi-lap chart (lap scope with two or more laps) or
 * the single-window chart. Below come the value range of the focused line, the legend and a focus
 * hint. Every interaction writes back into the state objects owned by ObdSessionCard.
 */
@Composable
private fun ColumnScope.SessionChartContent(
    lines: List<Line>, multi: List<Triple<Int, Long, Long>>?, at: Long?,
    zoomed: Boolean, viewState: MutableState<Pair<Long, Long>>,
    bounds: Pair<Long, Long>, pickState: MutableState<Long?>,
    lap: LongRange?, modeState: MutableState<String>,
    hiddenState: MutableState<Set<String>>,
    multiModeState: MutableState<String>,
    focusState: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The chip callbacks are remembered without keys; they capture the state objects, which
        // ObdSessionCard itself remembers, so the capture stays valid.
        FilterChip(modeState.value == "session",
            remember { { setModeSession(modeState) } },
            { Text(stringResource(R.string.obd_scope_session)) })
        // The lap chip appears only when a lap is selected; without one, bounds fall back to the
        // whole log even while mode is "lap".
        if (lap != null) FilterChip(modeState.value == "lap",
            remember { { setModeLap(modeState) } },
            { Text(stringResource(R.string.obd_scope_lap)) })
    }
    InfoHint(stringResource(R.string.chart_hint))

    // Hidden channels are left out of the drawing but stay in lines, so the legend can still list
    // them and show them again.
    val shown = lines.filterNot { it.key in hiddenState.value }
    // Maps each channel key to its localised label; the value bubbles use it as the row name.
    val titles = lines.associate { it.key to stringResource(it.label) }
    val lapLabel = stringResource(R.string.hud_c_lap)
    // The multi-lap view needs both a list of at least two laps and lap scope; in session scope
    // the single chart shows the current window.
    if (multi != null && modeState.value == "lap") {
        ChoiceRow(listOf(
                "side" to stringResource(R.string.obd_m_side),
                "over" to stringResource(R.string.obd_m_over)),
            multiModeState.value, remember { { m -> onMultiModeChange(multiModeState, m) } })
        if (shown.isNotEmpty()) {
            val over = multiModeState.value == "over"
            // the focused line sorts last so it is drawn on top
            ObdMultiChart(shown.sortedBy { it.key == focusState.value }, multi, over,
                focusState.value, titles, lapLabel, 220.dp)
        }
        // The overlay hint is shown even when every channel is hidden.
        if (multiModeState.value == "over")
            HintText(stringResource(R.string.obd_m_over_hint))
    } else if (shown.isNotEmpty()) {
        // sortedBy on a Boolean places false before true and is stable, so only the focused line
        // moves, to the end.
        val shown = shown.sortedBy { it.key == focusState.value }
        val (t0, t1) = viewState.value
        // The lap argument is null here, so no lap band is drawn over the single-window chart.
        ObdChart(shown, t0, t1, null, at, 200.dp, zoomed,
            remember(viewState, bounds) {
                { a, b -> onZoomChange(bounds, viewState, a, b) } },
            remember(viewState, bounds, pickState) {
                { val pad = (bounds.second - bounds.first) / 6
                  // Double-tap handler: with a pick inside bounds, it zooms to one third of bounds
                  // centred on the pick (pad is a sixth of the span on each side); otherwise it
                  // returns to the full bounds. In both cases the pick is cleared. With bounds
                  // 0..60000 and a pick at 30000, the view becomes 20000..40000.
                  val pick = pickState.value?.takeIf {
                      it in bounds.first..bounds.second
                  } ; pickState.value = null
                  // The clamp keeps a pick near an edge inside bounds; a pick at 5000 in 0..60000
                  // asks for -5000..15000, which ObdZoom.clamp brings back into bounds.
                  viewState.value = ObdZoom.clamp(
                      if (pick != null) pick - pad else bounds.first,
                      if (pick != null) pick + pad else bounds.second,
                      bounds.first, bounds.second) } },
            focusState.value.takeIf { it.isNotEmpty() },
            pickState.value,
            remember(pickState) { { t -> onPickChange(pickState, t) } },
            titles)
    }
    // For a focused, visible line, ObdView.range returns the line's value range over the current
    // view. When it is not null, the range is printed as a scale hint.
    lines.firstOrNull { it.key == focusState.value
            && it.key !in hiddenState.value }
        ?.let { f -> ObdView.range(f.t, f.v, viewState.value.first,
                viewState.value.second)?.let { (lo, hi) ->
            HintText(stringResource(R.string.obd_v_scale, stringResource(f.label),
                fmt(f.key, lo), fmt(f.key, hi))) } }
    // The legend shows values at the picked time when there is one, and at the playback cursor
    // otherwise.
    ObdLegend(lines, at = pickState.value ?: at,
        hidden = hiddenState.value,
        focus = focusState.value, onFocus = remember { { k -> onFocusChange(focusState, k) } },
        onShow = remember { { k, on -> onHiddenChange(hiddenState, k, on) } })
    if (focusState.value.isNotEmpty()) HintText(
        stringResource(R.string.chart_focus_hint))
}

private fun setModeSession(mode: MutableState<String>) = setMode(mode, "session")
private fun setModeLap(mode: MutableState<String>) = setMode(mode, "lap")

/**
 * Shows the plural laps label when a lap list is given and the singular label otherwise.
 */
@Composable
private fun lapLabel(multi: List<Int>?) {
    Text(stringResource(if (multi != null) R.string.obd_v_laps else R.string.obd_v_lap))
}

private fun onMultiModeChange(multiMode: MutableState<String>, m: String) = setMultiMode(multiMode, m)

/**
 * Every zoom or pan request from the chart is clamped into bounds before it becomes the new view.
 */
private fun onZoomChange(bounds: Pair<Long, Long>, view: MutableState<Pair<Long, Long>>, a: Long, b: Long) {
    setView(view, ObdZoom.clamp(a, b, bounds.first, bounds.second))
}

/**
 * Puts the view back on the full bounds and clears the pick in one step.
 */
private fun resetZoom(bounds: Pair<Long, Long>, view: MutableState<Pair<Long, Long>>, pick: MutableState<Long?>) {
    setView(view, bounds); setPick(pick, null)
}

// Picking seeks the lap cursor; the pick marker is only kept while no trace is loaded.
private fun onPickChange(pick: MutableState<Long?>, p: Long?) {
    // The picked time is absolute ms and goes straight to LapCursor.seekAbs.
    if (p != null) LapCursor.seekAbs(p)
    setPick(pick, if (LapCursor.trace.value == null) p else null)
}

// Selecting the focused series again clears the focus.
private fun onFocusChange(focus: MutableState<String>, k: String) {
    setFocus(focus, if (getFocus(focus) == k) "" else k)
    ObdView.setFocus(getFocus(focus))
}

/**
 * on = true means the channel is shown, so it is removed from the hidden set; the new set is then
 * copied into ObdView.
 */
private fun onHiddenChange(hidden: MutableState<Set<String>>, k: String, on: Boolean) {
    val s = getHidden(hidden)
    setHidden(hidden, if (on) s - k else s + k)
    ObdView.setHidden(getHidden(hidden))
}

/**
 * Keeps the local toggle and the global ThrottleCal flag in step, so a later card starts with the
 * same choice.
 */
private fun onCalOnChange(calOn: MutableState<Boolean>, v: Boolean) {
    setCalOn(calOn, v); ThrottleCal.on = v
}

// Relearns the throttle calibration for the car from the raw throttle samples.
private fun onCalReset(carId: String?, rawThr: FloatArray, calTick: MutableState<Int>) {
    // The stored range is cleared before learning so the new range comes only from these samples.
    // The tick bump then makes the card read it again.
    ThrottleCal.reset(carId)
    ThrottleCal.learnFrom(carId, rawThr)
    setCalTick(calTick, getCalTick(calTick) + 1)
}

/**
 * Voltage gets one decimal place via String.format with the default locale; other channels are
 * truncated to whole numbers. So 13.87 gives "13.9" and 3456.9 rpm gives "3456".
 */
private fun fmt(k: String, v: Float) = if (k == "volt") "%.1f".format(v) else v.toInt().toString()

/**
 * A checkbox per line sets visibility. Tapping the chip of a hidden line shows it and focuses it
 * unless it is already focused. Tapping the chip of a visible line goes to onFocus, and
 * onFocusChange clears the focus when the line was already focused.
 */
@Composable
private fun ObdLegend(
    ls: List<Line>, at: Long?, hidden: Set<String>, focus: String,
    onFocus: (String) -> Unit, onShow: (String, Boolean) -> Unit
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ls.forEach { l ->
            val shown = l.key !in hidden
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = shown, onCheckedChange = { onShow(l.key, it) })
                val isF = focus == l.key
                // The chip counts as selected only for the focused line while it is visible; a
                // focused but hidden line shows as unselected.
                FilterChip(
                    selected = isF && shown,
                    onClick = { if (!shown) { onShow(l.key, true); if (!isF) onFocus(l.key) } else onFocus(l.key) },
                    label = { legendLabel(l, focus, at) }
                )
            }
        }
    }
}

// Legend of all lines: colour swatch, label and the value at [at], if any.
@Composable
private fun Legend(ls: List<Line>, at: Long?) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ls.forEach { ln ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                        .background(ln.color)
                )
                Text(stringResource(ln.label), style = MaterialTheme.typography.bodySmall)
                // Voltage is recognised by its label resource; any other line is formatted with an
                // empty key and so shows a truncated whole number.
                if (at != null) ObdRec.valueAt(ln.t, ln.v, at)?.let { x ->
                    Text(
                        fmt(
                            if (ln.label == R.string.obd_volt) "volt" else "",
                            x
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/** Jedna linka v legende s aktuální hodnotou; [isFocus] — klíč zvýrazněné linky */
@Composable
private fun legendLabel(line: Line, isFocus: String, at: Long?) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                .background(line.color)
        )
        Text(
            stringResource(line.label),
            fontWeight = if (isFocus == line.key) FontWeight.Bold
            else FontWeight.Normal
        )
        // The value appears only when a time is given and ObdRec.valueAt returns a sample for it.
        if (at != null) ObdRec.valueAt(line.t, line.v, at)?.let { x ->
            Text(fmt(line.key, x), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws a set of lines over the time window from..to on one canvas. The y-axis zoom is local state
 * here, while time zoom is owned by the caller and reported through onView. Two pointerInput
 * blocks split taps from drag gestures, and the pick, focus and names pass straight through to
 * drawObdFrame.
 */
@Composable
private fun ObdChart(
    ls: List<Line>, from: Long, to: Long, lap: LongRange?, at: Long?, height: Dp,
    zoomed: Boolean = false, onView: (Long, Long) -> Unit = { _, _ -> },
    onReset: () -> Unit = {},
    focus: String? = null, pick: Long? = null, onPick: (Long) -> Unit = {},
    names: Map<String, String> = emptyMap()
) {
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val band = MaterialTheme.colorScheme.primary.copy(alpha = .12f)
    val mark = MaterialTheme.colorScheme.onSurface
    // The pointer handlers restart only when their callbacks change, so they read the range
    // through this State to see the latest from and to.
    val cur = rememberUpdatedState(from to to)
    // Y (value) viewport, kept in a State so the gesture handlers always see the latest value.
    val yvState = remember { mutableStateOf(ChartZoom.Vp()) }
    fun getYv(): ChartZoom.Vp = yvState.value
    fun setYv(vp: ChartZoom.Vp) { yvState.value = vp }
    // Latest values for the long-lived pointer handlers.
    val yvS = rememberUpdatedState(getYv())
    // Time zoom from the caller or local y zoom both count as zoomed for the gesture handler.
    val isZoomed = rememberUpdatedState(zoomed || getYv().zoomed)
    ChartBox {
        // Each pointerInput restarts only when its callback keys change, so the handlers reach the
        // current range and y viewport through the State objects above.
        Canvas(
            Modifier.fillMaxWidth().height(chartHeight(height)).clip(RoundedCornerShape(12.dp)).background(bg)
                // Double-tap resets the view; a single tap picks a time.
                .pointerInput(onReset, onPick, ObdChartTapZoomHandler(onReset, yvState, cur, onPick))
                // Pinch, pan and drag share one gesture handler.
                .pointerInput(onView, onPick, ObdChartGestureHandler(cur, yvS, isZoomed, onPick, onView, yvState))
        ) { drawObdFrame(to, from, lap, band, ls, at, mark, pick, focus, yvState, names) }
    }
}

// Chart canvas: the lap band, each line's scaled path, the cursor markers and the value bubble.
private fun DrawScope.drawObdFrame(
    to: Long,
    from: Long,
    lap: LongRange?,
    band: Color,
    ls: List<Line>,
    at: Long?,
    mark: Color,
    pick: Long?,
    focus: String?,
    yv: MutableState<ChartZoom.Vp>,
    names: Map<String, String>,
) {
    // Clamping the span to at least 1 ms keeps x() finite when from equals to. With from 1000, to
    // 5000 and a 400 px width, t = 3000 maps to x = 200.
    val span = (to - from).coerceAtLeast(1L).toFloat()
    fun x(t: Long): Float = (t - from) / span * size.width

    // Lap band, clipped to the visible window and at least 2px wide
    if (lap != null && lap.last > from && lap.first < to) {
        // The band is clipped to the window: a lap 0..9000 viewed as 2000..6000 covers the whole
        // width.
        val x0 = x(lap.first.coerceAtLeast(from))
        val x1 = x(lap.last.coerceAtMost(to))
        drawRect(band, Offset(x0, 0f), Size((x1 - x0).coerceAtLeast(2f), size.height))
    }

    // Six pixels are left free at top and bottom so peaks are not cut by the rounded clip.
    val pad = 6f
    // Per-line y range, reused for the bubble positions
    val scale = HashMap<String, Pair<Float, Float>>()
    for (line in ls) {
        // Takes one sample before the window and one after it, so the path runs past both edges
        // instead of stopping at the first sample inside.
        val lo = (ObdZoom.firstAtOrAfter(line.t, from) - 1).coerceAtLeast(0)
        val hi = (ObdZoom.firstAtOrAfter(line.t, to) + 1).coerceAtMost(line.t.size)
        // Lines with fewer than two samples in range are skipped, and they get no entry in scale.
        if (hi - lo < 2) continue
        // Min and max are taken only over the visible samples, so the y-axis fits whatever the
        // window shows.
        var mn = Float.MAX_VALUE
        var mx = -Float.MAX_VALUE
        for (i in lo until hi) {
            mn = min(mn, line.v[i])
            mx = max(mx, line.v[i])
        }
        // Flat signal: open up the range so it is drawn mid-height
        if (mx - mn < 0.001f) {
            mn -= 1f
            mx += 1f
        }
        // ChartZoom.yRange applies the current y viewport to the fitted range; the result is
        // stored so bubble dots match the line.
        val (y0, y1) = ChartZoom.yRange(mn, mx, yv.value)
        scale[line.key] = y0 to y1
        val path = Path()
        // Skip samples so that there are at most about two per pixel
        val step = ((hi - lo) / (size.width * 2f).coerceAtLeast(1f)).toInt().coerceAtLeast(1)
        var i = lo
        var first = true
        while (i < hi) {
            val px = x(line.t[i])
            // The normalised value is inverted because canvas y grows downward, then mapped into
            // the height left inside pad.
            val fy = 1f - (line.v[i] - y0) / (y1 - y0)
            val py = pad + fy * (size.height - 2f * pad)
            if (first) {
                path.moveTo(px, py)
                first = false
            } else {
                path.lineTo(px, py)
            }
            i += step
        }
        when {
            // With no focus every line is 3 px; with a focus, the focused line is 6 px and the
            // others are 2 px and faded.
            focus == null -> drawPath(path, line.color, style = Stroke(3f))
            line.key == focus -> drawPath(path, line.color, style = Stroke(6f))
            else -> drawPath(path, line.color.copy(alpha = 0.35f), style = Stroke(2f))
        }
    }

    // The playback cursor is drawn only when it falls inside the window.
    if (at != null && at in from..to) {
        drawLine(mark, Offset(x(at), 0f), Offset(x(at), size.height), 3f)
    }

    // The picked time wins over the playback time
    val cx = pick?.takeIf { it in from..to } ?: at?.takeIf { it in from..to }
    if (cx != null) {
        // Only a pick gets this extra 2 px line; a cursor inside the window already has its line
        // from above.
        if (pick != null) {
            drawLine(mark, Offset(x(cx), 0f), Offset(x(cx), size.height), 2f)
        }
        val bx = x(cx)
        // The bubble lists only the focused line when there is one. Its y is null for lines
        // skipped above, which have no scale entry.
        val rows = ls.filter { focus == null || it.key == focus }.mapNotNull { line ->
            ObdRec.valueAt(line.t, line.v, cx)?.let { v ->
                val y = scale[line.key]?.let { (lo, hi) ->
                    pad + (1f - (v - lo) / (hi - lo)) * (size.height - 2f * pad)
                }
                Triple(fmt(line.key, v) + "  " + (names[line.key] ?: line.key), line.color, y)
            }
        }
        valueBubble(bx, rows)
    }
}

/** Multi-lap OBD chart: laps laid end to end by start time, or overlaid when [over] is set. */
@Composable
private fun ObdMultiChart(
    ls: List<Line>,
    laps: List<Triple<Int, Long, Long>>,
    over: Boolean,
    focus: String,
    names: Map<String, String>,
    lapName: String,
    height: Dp,
) {
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val mark = MaterialTheme.colorScheme.onSurface
    // The pick is a fraction 0..1 of the whole timeline rather than a time. It and the viewport
    // start fresh whenever the lap list or the overlay flag changes.
    val pickState = remember(laps, over) { mutableStateOf<Float?>(null) }
    var pick by pickState
    val vpState = remember(laps, over) { mutableStateOf(ChartZoom.Vp()) }
    var vp by vpState
    val vpS = rememberUpdatedState(vp)
    // Segments are ordered by lap start time for the end-to-end layout, while the overlay keeps
    // the laps' given order for its colours.
    val segs = remember(laps) { laps.sortedBy { it.second } }
    // Longest lap (at least 1 ms); throws on an empty lap list.
    val maxDur = laps.maxOf { it.third - it.second }.coerceAtLeast(1L)
    // Sum of lap durations, at least 1 ms. Laps of 60000 and 62000 ms give total 122000 and maxDur
    // 62000.
    val total = segs.sumOf { it.third - it.second }.coerceAtLeast(1L)
    ChartBox {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(chartHeight(height))
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .pointerInput(laps, over) {
                    // Double tap resets the viewport and clears the pick.
                    detectTapGestures(onDoubleTap = {
                        vp = ChartZoom.Vp()
                        pick = null
                    })
                }
                .chartZoom(laps to over, false, { vpS.value }, { vp = it })
                .pointerInput(laps, over) {
                    // drawMultiChart reads the pick as a fraction of the whole timeline, not in pixels.
                    detectTapGestures(onTap = { pick = vpS.value.x0 + (it.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * vpS.value.w })
                }
        ) {
            // With viewport x0 0.25 and w 0.5, a tap at mid-width stores pick 0.5; drawMultiChart
            // turns that fraction back into a time.
            drawMultiChart(over, segs, ls, laps, mark, names, total, lapName, vpState, focus, pickState, maxDur)
        }
    }
}

// Builds the path of one chart line over the visible window [a, b].
private fun path(
    pad: Float, h: Float, l: Line, a: Long, b: Long, x0: Float, xw: Float,
    span: Long, lo: Float, hi: Float
): Path {
    val p = Path()
    var first = true
    // start one sample before the window and end one after, so the line runs off the edges
    val i0 = (ObdZoom.firstAtOrAfter(l.t, a) - 1).coerceAtLeast(0)
    val i1 = (ObdZoom.firstAtOrAfter(l.t, b) + 1).coerceAtMost(l.t.size)
    for (i in i0 until i1) {
        // Times are clamped into [a, b] so samples outside draw at the edges. The divisor is span,
        // not b - a: in the overlay, span is the longest lap, so a 60000 ms lap stops short of the
        // right edge where a 62000 ms lap reaches it.
        val px = x0 + (l.t[i] - a).coerceIn(0, b - a).toFloat() / span * xw
        // Uses the same yOf as the bubbles, so the dots in a value bubble sit on the lines.
        val py = yOf(pad, h, l.v[i], lo, hi)
        if (first) { p.moveTo(px, py); first = false } else p.lineTo(px, py)
    }
    return p
}


/**
 * Converts each colour channel from 0..1 to 0..255 by truncation, for the platform Paint used in
 * text drawing.
 */
private fun Color.toArgbInt(): Int =
    android.graphics.Color.argb(
        (alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt()
    )

/**
 * Installs the OBD-only trace as the lap cursor's fallback while no other trace owns the
 * cursor, and mirrors the cursor position into atMs and the timeline. Draws nothing.
 */
@Composable
private fun ObdOnlyCursor(from: Long, to: Long) {
    // While another screen holds the cursor (a positive strong count), nothing here runs.
    if (LapCursor.strong.intValue > 0) return
    val (obdTrace, obdTl) = remember(from, to) { LapCursor.obdTrace(from, to) }
    val obdOwnsCursor = LapCursor.trace.value == null || LapCursor.trace.value == obdTrace
    if (!obdOwnsCursor) return   // a comparing/ghosting screen owns the cursor
    // Keyed on the trace, so a new window hides the old trace before showing the new one.
    DisposableEffect(obdTrace) {
        LapCursor.show(obdTrace)                 // OBD-only fallback; a lap selected later replaces it
        onDispose { LapCursor.hide(obdTrace) }  // drop the fallback on leave
    }
    // Cursor seconds are turned into an absolute time in ms from the start of the window.
    val atNow = LapCursor.cursor.value
    // Runs after every successful composition, so the shared cursor time follows the latest cursor
    // value. A cursor at 12.5 s with from = 1000000 gives atMs = 1012500; a null cursor gives
    // null.
    SideEffect {
        LapCursor.atMs.value = atNow?.let { (it * 1000f).toLong() + from }
        LapCursor.timeline.value = from to obdTl
    }
}

/** 叠加模式下各圈的颜色，按圈序循环取用 */
private val LAP_COLORS = listOf(
    Color(0xFFD93A32), Color(0xFF2F7FD0), Color(0xFF2E9E5B), Color(0xFF8E44AD)
)

/** 图（两者共用）：over=true 多圈按开始对齐叠加（只画焦点频道），false 各段首尾相接（段间画分隔线 + 圈号）。 */
private fun DrawScope.drawMultiChart(
    over: Boolean, segs: List<Triple<Int, Long, Long>>, ls: List<Line>,
    laps: List<Triple<Int, Long, Long>>,
    mark: Color, names: Map<String, String>, total: Long, lapName: String,
    vpState: MutableState<ChartZoom.Vp>, focus: String,
    pickState: MutableState<Float?>, maxDur: Long,
) {
    // Uses the same 6 px vertical pad as drawObdFrame.
    val pad = 6f
    val w = size.width; val h = size.height
    // A new platform Paint is built on every draw pass for the lap labels, since drawText on the
    // native canvas needs one.
    val tp = Paint().also { it.textSize = 11.dp.toPx(); it.isAntiAlias = true; it.typeface = Typeface.DEFAULT_BOLD }
    // Each bubble row holds its text, an optional colour and an optional y; a row with nulls is
    // drawn as a plain header.
    val rows = mutableListOf<Triple<String, Color?, Float?>>()
    // ===== 对比叠加模式：多圈按开始对齐、焦点频道（无焦点时取第一条）叠在同一绘图区，纯粹对比 =====
    if (over) {
        val l0 = ls.lastOrNull { it.key == focus } ?: ls.firstOrNull() ?: return
        // One range across all laps, so the overlaid laps share a scale and can be compared
        // directly.
        val (lo, hi) = rangeOf(vpState, l0, laps)
        // Every lap starts at the same x origin and uses the longest lap as its span. The first
        // lap is drawn thicker, and colours repeat every four laps, so the fifth lap (index 4)
        // reuses the first colour.
        laps.forEachIndexed { ci, (_, s, e) ->
            drawPath(path(pad, h, l0, s, e, sx(w, vpState, 0f), w / vpState.value.w, maxDur, lo, hi), LAP_COLORS[ci % LAP_COLORS.size], style = Stroke(if (ci == 0) 5f else 3f))
        }
        tp.color = mark.toArgbInt()
        // The name of the overlaid channel goes in the bottom-left corner.
        drawContext.canvas.nativeCanvas.drawText("${names[l0.key] ?: l0.key}", 6.dp.toPx(), h - 6.dp.toPx(), tp)
        val fr = pickState.value
        if (fr != null) {
            // The pick becomes an offset from each lap's start: with maxDur 62000 and fr 0.5, each
            // lap is read at its start + 31000.
            val t = (maxDur * fr).toLong(); val cx = sx(w, vpState, fr)
            drawLine(mark, Offset(cx, 0f), Offset(cx, h), strokeWidth = 2f)
            // Laps shorter than the offset are left out of the bubble.
            laps.forEachIndexed { ci, (num, s, e) ->
                if (s + t <= e) ObdRec.valueAt(l0.t, l0.v, s + t)?.let { rows += Triple("$lapName $num  ${fmt(l0.key, it)}", LAP_COLORS[ci % LAP_COLORS.size], yOf(pad, h, it, lo, hi)) }
            }
            valueBubble(sx(w, vpState, fr), rows)
        }
    } else {
        // acc is the running sum of the durations of segments already drawn, in ms.
        var acc = 0L
        segs.forEachIndexed { k, (num, s, e) ->
            val segLeft = sx(w, vpState, acc.toFloat() / total)
            // Segment width is its share of total, scaled by the viewport: with total 122000, a
            // 60000 ms lap, vp.w 1 and w 400, segW is about 196.7 px.
            val base = (e - s).toFloat() / total; val segW = base / vpState.value.w * w
            // Each line's range covers all segments, so a channel keeps one scale across every
            // lap.
            ls.forEach { l ->
                val (lo, hi) = rangeOf(vpState, l, segs)
                val sw = when { focus.isEmpty() -> 3f; l.key == focus -> 6f; else -> 2f }
                val col = if (focus.isNotEmpty() && l.key != focus) l.color.copy(alpha = 0.35f) else l.color
                drawPath(path(pad, h, l, s, e, segLeft, segW, e - s, lo, hi), col, style = Stroke(sw))
            }
            // Separators go between segments only, never before the first one.
            if (k > 0) drawLine(mark, Offset(segLeft, 0f), Offset(segLeft, h), strokeWidth = 2f)
            tp.color = android.graphics.Color.argb(200, 0, 0, 0)
            tp.color = mark.copy(alpha = 0.8f).toArgbInt()
            // Each segment is labelled with its lap number at its bottom-left corner.
            drawContext.canvas.nativeCanvas.drawText("$lapName $num", segLeft + 6.dp.toPx(), h - 6.dp.toPx(), tp)
            acc += e - s
        }
        val fr = pickState.value
        if (fr != null) {
            // Turns the fraction into a time and walks the segments to find the one holding it.
            // With total 122000, fr 0.6 gives t 73200; the first 60000 ms lap is passed, leaving
            // 13200 into the second lap. If t runs past every lap, seg stays on the last one.
            var t = (total * fr).toLong(); var seg = segs.last()
            for (s in segs) { val len = s.third - s.second; if (t <= len) { seg = s; break } ; t -= len }
            // minOf keeps the time within the chosen lap even when the walk ended on the last
            // segment.
            val t0 = seg.second + minOf(t, seg.third - seg.second)
            val cx = sx(w, vpState, fr)
            drawLine(mark, Offset(cx, 0f), Offset(cx, h), strokeWidth = 2f)
            // The header row names the lap and has no colour or y.
            rows += Triple("$lapName ${seg.first}", null, null)
            // Values are listed for the focused line only, or for every line when nothing is
            // focused.
            ls.filter { focus.isEmpty() || it.key == focus }.forEach { l ->
                ObdRec.valueAt(l.t, l.v, t0)?.let { v -> val (lo, hi) = rangeOf(vpState, l, segs); rows += Triple("${fmt(l.key, v)}  ${names[l.key] ?: l.key}", l.color, yOf(pad, h, v, lo, hi)) }
            }
            valueBubble(sx(w, vpState, fr), rows)
        }
    }
}

/** 给定值归一化到绘图区纵向像素（pad 顶、h-pad 底，1-norm 翻转）。
 *  与 [path] 共用同一套 pad/h 与 norm 量纲，选点泡泡画的圆点因而逐点对齐折线。 */
private fun yOf(pad: Float, h: Float, v: Float, lo: Float, hi: Float): Float =
    pad + (1f - (v - lo) / (hi - lo)) * (h - 2 * pad)

/** 视口中的归一化横坐标换算为像素 x */
private fun sx(w: Float, vpState: MutableState<ChartZoom.Vp>, f: Float): Float =
    vpState.value.sx(f) * w

/** 该线在各段内 min/max 的并集作为值域（过窄时上下各扩 1），再叠加当前纵向缩放。
 *  画线、选点提示气泡和选点坐标都调它，量纲才一致。 */
private fun rangeOf(vpState: MutableState<ChartZoom.Vp>, l: Line, laps: List<Triple<Int, Long, Long>>): Pair<Float, Float> {
    // Starting lo above hi means any lap with data replaces both.
    var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
    laps.forEach { (_, s, e) -> run { ObdView.range(l.t, l.v, s, e) }?.let { lo = min(lo, it.first); hi = max(hi, it.second) } }
    // When no lap had data for this line, a fixed 0..1 range avoids dividing by zero in yOf.
    if (lo > hi) return 0f to 1f
    // A flat signal is widened by 1 on each side so it draws mid-height, as in drawObdFrame.
    var rlo = lo; var rhi = hi; if (rhi - rlo < 1e-3f) { rlo -= 1f; rhi += 1f }
    return ChartZoom.yRange(rlo, rhi, vpState.value)
}
