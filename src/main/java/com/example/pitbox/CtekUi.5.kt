package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun CtekChart(
    recs: List<Ctek.Rec>,
    range: Int = 7,
    onRange: (Int) -> Unit = {}
) {
    // Fewer than two records draw nothing.
    if (recs.size < 2) return
    var hidden by remember { mutableStateOf(CtekPlot.hidden) }
    var focus  by remember { mutableStateOf(CtekPlot.focus) }
    var full   by remember { mutableStateOf(false) }
    val a0 = recs.first().at
    // Coerced so b0 - a0 is at least 1, since the viewport math divides by it even when all
    // records share one timestamp.
    val b0 = recs.last().at.coerceAtLeast(recs.first().at + 1)
    // Keyed on recs, so new data resets the window to the full span.
    var win        by remember(recs) { mutableStateOf(a0 to b0) }
    val scales = remember(recs) { CtekPlot.series(CtekPlot.thin(recs)) }
    val pts    = remember(recs, win) { CtekPlot.thin(CtekPlot.window(recs, win.first, win.second)) }
    // Y limits come from the full data set, so moving the time window does not rescale the y axis.
    val ss     = remember(pts, scales) {
        CtekPlot.series(pts).mapIndexed { i, s ->
            s.copy(lo = scales[i].lo, hi = scales[i].hi)
        }
    }
    var yv    by remember(recs) { mutableStateOf(0f to 1f) }
    val ssV   = remember(ss, yv) {
        ss.map { s ->
            val r = ChartZoom.yRange(s.lo, s.hi,
                ChartZoom.Vp(yMin = yv.first, yMax = yv.second))
            s.copy(lo = r.first, hi = r.second)
        }
    }
    // Example: a0 = 1000, b0 = 2000, win = 1250 to 1750 gives xMin 0.25 and xMax 0.75.
    val vpS by rememberUpdatedState(
        ChartZoom.Vp(
            xMin = (win.first  - a0).toFloat() / (b0 - a0),
            xMax = (win.second - a0).toFloat() / (b0 - a0),
            yMin = yv.first, yMax = yv.second
        )
    )
    // Maps a normalised viewport back onto the time window and the y range
    val onVp: (ChartZoom.Vp) -> Unit = { v ->
        win = (a0 + (v.xMin * (b0 - a0)).toLong()) to (a0 + (v.xMax * (b0 - a0)).toLong())
        yv = v.yMin to v.yMax
    }
    // False only when the window covers the whole span and y is at 0 to 1.
    val zoomed = !(win.first <= a0 && win.second >= b0 && yv == 0f to 1f)
    val setFocus: (String) -> Unit = remember { { k -> focus = k } }
    val picked = remember(recs) { mutableStateOf<Any?>(null) }
    val setShown: (String, Boolean) -> Unit = remember {
        { k, on -> hidden = if (on) hidden - k else hidden + k }
    }
    val clearFocus: () -> Unit = remember { { focus = null } }

    ChartArea(onBackgroundTap = clearFocus) {
        chartBody(setFocus = setFocus, setShown = setShown, zoomed = zoomed,
            win = win, a0 = a0, b0 = b0, yv = yv,
            hidden = hidden, focus = focus, full = full,
            pts = pts, picked = picked, recs = recs,
            vpS = vpS, onVp = onVp, ssV = ssV)
    }

    if (full) Dialog(
        onDismissRequest = remember { { full = false } },
        properties = DialogProperties(
            usePlatformDefaultWidth = false)
    ) {
        dialogBody(
            picked = picked, pts = pts, range = range, onRange = onRange,
            setFocus = setFocus, setShown = setShown, zoomed = zoomed,
            win = win, a0 = a0, b0 = b0, yv = yv,
            full = full, hidden = hidden, focus = focus, recs = recs,
            vpS = vpS, onVp = onVp, ssV = ssV, clearFocus = clearFocus
        )
    }
}
