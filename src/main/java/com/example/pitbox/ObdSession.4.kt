package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private fun setModeSession(mode: MutableState<String>) = setMode(mode, "session")
private fun setModeLap(mode: MutableState<String>) = setMode(mode, "lap")

@Composable
private fun lapLabel(multi: List<Int>?) {
    // Any non-null list picks the plural label, even an empty one.
    Text(stringResource(if (multi != null) R.string.obd_v_laps else R.string.obd_v_lap))
}

private fun onMultiModeChange(multiMode: MutableState<String>, m: String) = setMultiMode(multiMode, m)

private fun onZoomChange(bounds: Pair<Long, Long>, view: MutableState<Pair<Long, Long>>, a: Long, b: Long) {
    setView(view, ObdZoom.clamp(a, b, bounds.first, bounds.second))
}

private fun resetZoom(bounds: Pair<Long, Long>, view: MutableState<Pair<Long, Long>>, pick: MutableState<Long?>) {
    // Resetting the zoom also drops the pick marker.
    setView(view, bounds); setPick(pick, null)
}

// Picking seeks the lap cursor; the pick marker is only kept while no trace is loaded.
private fun onPickChange(pick: MutableState<Long?>, p: Long?) {
    if (p != null) LapCursor.seekAbs(p)
    setPick(pick, if (LapCursor.trace.value == null) p else null)
}

// Selecting the focused series again clears the focus.
private fun onFocusChange(focus: MutableState<String>, k: String) {
    setFocus(focus, if (getFocus(focus) == k) "" else k)
    ObdView.setFocus(getFocus(focus))
}

private fun onHiddenChange(hidden: MutableState<Set<String>>, k: String, on: Boolean) {
    val s = getHidden(hidden)
    // Turning a series on removes it from the hidden set; repeating either change leaves the set
    // unchanged.
    setHidden(hidden, if (on) s - k else s + k)
    ObdView.setHidden(getHidden(hidden))
}

private fun onCalOnChange(calOn: MutableState<Boolean>, v: Boolean) {
    setCalOn(calOn, v); ThrottleCal.on = v
}

// Relearns the throttle calibration for the car from the raw throttle samples.
private fun onCalReset(carId: String?, rawThr: FloatArray, calTick: MutableState<Int>) {
    ThrottleCal.reset(carId)
    ThrottleCal.learnFrom(carId, rawThr)
    setCalTick(calTick, getCalTick(calTick) + 1)
}

/**
 * Volt keeps one decimal, so 12.46 gives "12.5"; other keys truncate toward zero, so 87.9 gives
 * "87" and -3.7 gives "-3".
 */
private fun fmt(k: String, v: Float) = if (k == "volt") "%.1f".format(v) else v.toInt().toString()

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
                FilterChip(
                    selected = isF && shown,
                    onClick = { if (!shown) { onShow(l.key, true); if (!isF) onFocus(l.key) } else onFocus(l.key) },
                    label = { legendLabel(l, focus, at) }
                )
            }
        }
    }
}
