package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.ChartArea(
    lines: List<Line>, multi: List<Line>?, at: Long?,
    zoomed: Boolean, viewState: MutableState<Pair<Long, Long>>,
    bounds: Pair<Long, Long>, pickState: MutableState<Long?>,
    lap: LongRange?, modeState: MutableState<String>,
    hiddenState: MutableState<Set<String>>,
    multiModeState: MutableState<String>,
    focusState: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        FilterChip(modeState.value == "session",
            remember { { modeState.value = "session" } },
            { Text(stringResource(R.string.obd_scope_session)) })
        if (lap != null) FilterChip(modeState.value == "lap",
            remember { { modeState.value = "lap" } },
            { Text(stringResource(R.string.obd_scope_lap)) })
    }
    InfoHint(stringResource(R.string.chart_hint))

    val shown = lines.filterNot { it.key in hiddenState.value }
    val titles = lines.associate { it.key to stringResource(it.label) }
    val lapLabel = stringResource(R.string.hud_c_lap)
    // The per-lap chart is used only in lap mode with multi data; otherwise the single chart
    // follows viewState.
    if (multi != null && modeState.value == "lap") {
        ChoiceRow(listOf(
                "side" to stringResource(R.string.obd_m_side),
                "over" to stringResource(R.string.obd_m_over)),
            multiModeState.value, remember { { m -> multiModeState.value = m } })
        if (shown.isNotEmpty()) {
            val over = multiModeState.value == "over"
            // the focused line sorts last so it is drawn on top
            ObdMultiChart(shown.sortedBy { it.key == focusState.value }, multi, over,
                focusState.value, titles, lapLabel, 220.dp)
        }
        if (multiModeState.value == "over")
            HintText(stringResource(R.string.obd_m_over_hint))
    } else if (shown.isNotEmpty()) {
        // The focused key sorts true and lands last, so it is drawn on top here too; other lines
        // keep their order.
        val shown = shown.sortedBy { it.key == focusState.value }
        val (t0, t1) = viewState.value
        ObdChart(shown, t0, t1, null, at, 200.dp, zoomed,
            remember(viewState, bounds) {
                { a, b -> viewState.value =
                    ObdZoom.clamp(a, b, bounds.first, bounds.second) } },
            remember(viewState, bounds, pickState) {
                { val pad = (bounds.second - bounds.first) / 6
                  // A pick outside the bounds is dropped. The pick is cleared before the view
                  // changes, so it is used only once. With a pick, the view becomes a third of the
                  // span centred on it: bounds 0..600 give pad 100, so a pick at 300 asks for
                  // 200..400.
                  val pick = pickState.value?.takeIf {
                      it in bounds.first..bounds.second
                  } ; pickState.value = null
                  viewState.value = ObdZoom.clamp(
                      if (pick != null) pick - pad else bounds.first,
                      if (pick != null) pick + pad else bounds.second,
                      bounds.first, bounds.second) } },
            focusState.value.takeIf { it.isNotEmpty() },
            pickState.value,
            remember(pickState) { { t -> pickState.value = t } },
            titles)
    }
    // The scale hint appears only while the focused line is visible and ObdView.range gives a
    // value for the current view.
    lines.firstOrNull { it.key == focusState.value
            && it.key !in hiddenState.value }
        ?.let { f -> ObdView.range(f.t, f.v, viewState.value.first,
                viewState.value.second)?.let { (lo, hi) ->
            HintText(stringResource(R.string.obd_v_scale, stringResource(f.label),
                fmt(f.key, lo), fmt(f.key, hi))) } }
    // Legend values follow the picked time, falling back to at.
    ObdLegend(lines, at = pickState.value ?: at,
        hidden = hiddenState.value,
        focus = focusState.value, onFocus = remember { { k -> focusState.value =
                if (focusState.value == k) "" else k } },
        onShow = remember { { k, on ->
            hiddenState.value = if (on) hiddenState.value - k
                else hiddenState.value + k } })
    if (focusState.value.isNotEmpty()) HintText(
        stringResource(R.string.chart_focus_hint))
}

private fun fmt(key: String, v: Float): String =
    if (ObdChannel.fmtSpeedXY(key)) Fmt.speedXy(v)
    else if (ObdChannel.fmtOneDecimal(key)) Fmt.spd(v) else Fmt.num(v)
