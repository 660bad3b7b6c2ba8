package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Chart area of CtekChart: legend, zoomable chart, readout of the picked record,
// reset button while zoomed and the usage hint.
@Composable
internal fun ColumnScope.ctekChartArea(
    setFocus: (String) -> Unit, setShown: (String, Boolean) -> Unit, zoomed: Boolean,
    win: MutableState<Pair<Long, Long>>, a0: Long, b0: Long,
    yv: MutableState<Pair<Float, Float>>, hidden: MutableState<Set<String>>,
    focus: MutableState<String>,
    full: MutableState<Boolean>,
    pts: List<Ctek.Rec>, picked: MutableState<Long?>, recs: List<Ctek.Rec>,
    vpS: State<ChartZoom.Vp>,
    onVp: (ChartZoom.Vp) -> Unit, ssV: List<CtekPlot.Series>
) {
    CtekLegend(
        hidden.value, focus.value, setFocus,
        setShown,
    )
    // The remembered lambda keeps the provided value stable across recompositions.
    CompositionLocalProvider(LocalChartOpen provides remember { { full.value = true } }) {
        ChartBox {
          // the cursor is only drawn while the picked time lies inside the visible window
          val cursor = picked.value?.takeIf { it >= win.value.first && it <= win.value.second }
          CtekCanvas(
            recs = pts,
            ss = ssV,
            hidden = hidden.value, focus = focus.value,
            axes = false,
            modifier = Modifier.fillMaxWidth()
                .height(160.dp)
                .pointerInput(pts, win.value) {
                    // A tap maps its x fraction of the width linearly onto the visible window:
                    // window 1000..2000 and width 500, a tap at x 250 picks 1500. A double tap
                    // restores the full range a0..b0 and the 0..1 y view.
                    detectTapGestures(
                        onDoubleTap = {
                            win.value = a0 to b0
                            yv.value = 0f to 1f
                        },
                        onTap = { off ->
                            if (pts.isEmpty()) return@detectTapGestures
                            val t0 = win.value.first
                            val t1 = win.value.second
                            picked.value = t0 + ((t1 - t0) * (off.x / size.width)).toLong()
                        },
                    )
                }
                .chartZoom(recs, false, { vpS.value }, onVp),
            va = win.value.first, vb = win.value.second,
            cursor = cursor,
          )
        }
    }
    // show the reading of the record nearest to the picked time
    val pk = picked.value
    // This is the record nearest to the picked time by absolute distance, and ties keep the
    // earlier record in the list. It is null when nothing is picked or pts is empty. A pick
    // outside the window still gets a readout, though the cursor is hidden.
    val pr = pk?.let { p -> pts.minByOrNull { abs(it.at - p) } }
    if (pr != null) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(prettyDateTime(pr.at), fontWeight = FontWeight.SemiBold)
            CtekPlot.readout(pr, hidden.value).forEach { (key, t) ->
                Text(t, color = CtekPlot.color(key), fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // button that resets the zoom to the full range
    if (zoomed) {
        // The reset lambda is remembered so the button keeps the same callback until win, a0, b0
        // or yv change.
        val reset = remember(win, a0, b0, yv) {
            {
                win.value = a0 to b0
                yv.value = 0f to 1f
            }
        }
        TextButton(onClick = reset) { Text(stringResource(R.string.chart_reset)) }
    }
    HintText(stringResource(R.string.chart_hint))
}
