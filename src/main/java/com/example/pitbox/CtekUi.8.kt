package com.example.pitbox

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Chart body: pointer gestures and zoom on top of the canvas, drawn over the current time window. */
@Composable
private fun ctekChartBody(
    sel: Ctek.Rec?,
    pts: List<Ctek.Rec>,
    win: MutableState<Pair<Long, Long>>,
    a0: Long,
    b0: Long,
    yv: MutableState<Pair<Float, Float>>,
    picked: MutableState<Int?>,
    recs: List<Ctek.Rec>,
    vp: State<ChartZoom.Vp>,
    onVp: (ChartZoom.Vp) -> Unit,
    ss: List<CtekPlot.Series>,
    hidden: MutableState<Set<String>>,
    focusMetric: MutableState<String>,
    m: Modifier
) {
    val hid = hidden.value
    val focus = focusMetric.value
    val va = win.value.first
    val vb = win.value.second
    val cursor = sel?.at
    // Keyed on points, hidden series, window and y-range so the gesture handler restarts and reads
    // current values whenever any of them changes.
    val base = m.pointerInput(pts, hidden.value, win.value, yv.value) {
        ctekChartPointer(a0, b0, win, yv, pts, hidden, picked)
    }
    // The viewport is passed as a lambda, so it is read when called rather than captured once
    // here.
    val mod = base.chartZoom(
        recs,
        true,
        { vp.value },
        onVp,
    )
    CtekCanvas(pts, ss, hid, focus, true, mod, va, vb, cursor)
}

/** Chart pane: controls beside the chart in landscape, above it in portrait. */
@Composable
private fun ctekChartPane(
    cfg: Configuration,
    bgTap: Modifier,
    chart: @Composable (Modifier) -> Unit,
    controls: @Composable () -> Unit,
) {
    // A square screen (equal width and height) takes the portrait branch.
    if (cfg.screenWidthDp > cfg.screenHeightDp) {
        Row(
            Modifier.fillMaxSize().then(bgTap).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Fixed 260dp width; scrolls so controls stay reachable when landscape height is
            // short.
            Column(
                Modifier
                    .width(260.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .then(bgTap),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                controls()
                HintText(stringResource(R.string.ctek_g_full_hint2))
            }
            // Weight gives the chart all width left after the controls column and spacing.
            chart(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        Column(
            Modifier.fillMaxSize().then(bgTap).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            controls()
            // Weight lets the chart take the height between controls and hint.
            chart(Modifier.fillMaxWidth().weight(1f))
            HintText(stringResource(R.string.ctek_g_full_hint2))
        }
    }
}
