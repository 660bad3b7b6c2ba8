package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 페달 자동 보정에 필요한 최소 변화 폭
private const val PEDAL_TRAVEL_MIN = 15.0

@Composable
internal fun FlowRowScope.ObdReadings(st: Map<String, Pair<Double, Double>>, alerts: Set<String>) {
    for ((k, lbl) in listOf("rpm" to R.string.obd_rpm, "coolant" to R.string.obd_coolant,
        "intake" to R.string.obd_intake, "oil" to R.string.obd_oil, "volt" to R.string.obd_volt)) {
        // Readings missing from the map are skipped rather than drawn empty.
        val mx = st[k] ?: continue
        // Voltage shows the first value of the pair and the others show the second, matching the
        // min and max captions chosen below.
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

private fun seriesLine(r: List<Triple<Long, String, Double>>, cal: Pair<Double, Double>?, calOn: MutableState<Boolean>, k: String, c: Long, lbl: Int): Line? {
    val (ts, v) = ObdRec.series(r, k)
    // 쓰로틀=보정범위, 페달=조작 자동보정. 토글 off=원시
    val scaleRange = when {
        // Throttle is rescaled only when the toggle is on and a calibration range exists.
        // Otherwise the raw values are used.
        k == "throttle" && getCalOn(calOn) && cal != null -> cal
        // The emptiness check guards min() and max(), which throw on an empty array.
        k == "pedal" && getCalOn(calOn) && v.isNotEmpty() -> {
            val lo = v.min().toDouble(); val hi = v.max().toDouble()
            // Pedal scaling uses the travel actually recorded. A span under 15 (for example 10 to
            // 20) stays raw, so a barely moved pedal is not stretched to full range.
            if (hi - lo >= PEDAL_TRAVEL_MIN) lo to hi else null
        }
        else -> null
    }
    val vv = if (scaleRange == null) v
        else FloatArray(v.size) { ThrottleCal.scale(v[it], scaleRange.first, scaleRange.second).toFloat() }
    // A line needs at least two timestamps, so shorter series give no line.
    return if (ts.size >= 2) Line(ts, vv, c, lbl, k, null) else null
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

@Composable
internal fun SessionChart(
    focus: MutableState<String>,
    lines: List<Line>, multi: List<Line>,
    at: Long?, zoomed: Boolean, view: MutableState<Pair<Long, Long>>,
    bounds: Pair<Long, Long>?, pick: MutableState<Long?>,
    lap: LongRange, mode: MutableState<String>,
    hidden: MutableState<Set<String>>,
    multiMode: MutableState<String>,
) {
    ChartArea(onClear = { clearFocus(focus) }) {
        SessionChartContent(lines, multi, at, zoomed, view, bounds, pick,
            lap, mode, hidden, multiMode, focus, this)
    }
}

// 포커스 해제
internal fun clearFocus(focus: MutableState<String>) { setFocus(focus, ""); ObdView.setFocus("") }
