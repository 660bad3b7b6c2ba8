package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CtekChart(
    recs: List<Ctek.Rec>,
    pts: List<Ctek.Rec>,
    range: Int,
    onRange: (Int) -> Unit,
    zoomed: Boolean,
    a0: Long,
    b0: Long,
    vpS: State<Any?>,
    onVp: (Any?) -> Unit,
    ssV: List<Any?>,
) {
    var hidden by remember { mutableStateOf(setOf<String>()) }
    // An empty string means no series is focused; the focus hint shows only when this is
    // non-empty.
    var focus by remember { mutableStateOf("") }
    var full by remember { mutableStateOf(false) }
    // remember has no keys, so later changes to a0 or b0 do not move the window. Only the reset
    // button restores it.
    var win by remember { mutableStateOf(a0 to b0) }
    // 0f to 1f is the unzoomed vertical view, the same value the reset button restores.
    var yv by remember { mutableStateOf(0f to 1f) }
    var picked by remember { mutableStateOf<Long?>(null) }
    val setFocus: (String) -> Unit = { focus = it }
    // on=true shows the series by removing its key from hidden.
    val setShown: (String, Boolean) -> Unit = { k, on ->
        hidden = if (on) hidden - k else hidden + k
    }
    val clearFocus: () -> Unit = { focus = "" }

    // The record closest in time to the picked instant.
    val cpt = picked
    // With no points, sel stays null even after a pick. When two points are equally close, the
    // earlier one in pts wins.
    val sel = if (cpt == null) null else pts.minByOrNull { abs(it.at - cpt) }
    val controls: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.ctek_title),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            TextButton(onClick = { full = false }) {
                Text(stringResource(R.string.close))
            }
        }
        ChoiceRow(
            listOf(
                1 to stringResource(R.string.ctek_r_day),
                3 to stringResource(R.string.ctek_r_3d),
                7 to stringResource(R.string.ctek_r_week),
                105 to stringResource(R.string.ctek_r_all)
            ),
            range
        ) { onRange(it) }
        CtekLegend(hidden, focus, setFocus, setShown)
        if (focus.isNotEmpty()) {
            HintText(stringResource(R.string.chart_focus_hint))
        }
        if (zoomed) {
            TextButton(onClick = {
                win = a0 to b0
                yv = 0f to 1f
            }) {
                Text(stringResource(R.string.chart_reset_zoom))
            }
        }
        if (sel != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(prettyDateTime(sel.at), fontWeight = FontWeight.SemiBold)
                for ((k, v) in CtekPlot.readout(sel, hidden)) {
                    Text(v, color = CtekPlot.color(k), fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            HintText(stringResource(R.string.ctek_g_pick))
        }
    }
    val chart: @Composable (Modifier) -> Unit = { mod ->
        ctekPlot(
            recs, pts, sel, win = win, a0 = a0, b0 = b0, yv = yv,
            onWin = { win = it }, onYv = { yv = it }, onPick = { picked = it },
            hidden = hidden, focus = focus, vp = vpS.value, onVp = onVp, ylm = ssV, modifier = mod
        )
    }
    val cfg = LocalConfiguration.current
    // Tapping the background clears the series focus.
    val bgTap = Modifier.pointerInput(Unit) {
        detectTapGestures(onTap = { clearFocus() })
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        ctekChartFrame(cfg, bgTap, chart, controls)
    }
}
