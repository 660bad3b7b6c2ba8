package com.example.pitbox

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The legend row of series checkboxes and the canvas that draws the plot.
@Composable
private fun CtekLegend(hidden: Set<String>, focus: String, onFocus: (String) -> Unit,
                       onShow: (String, Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        listOf("v", "pc", "t").forEach { k ->
            val on = k !in hidden
            Checkbox(on, { onShow(k, it) })
            val label = stringResource(when (k) { "v" -> R.string.ctek_g_v; "pc" -> R.string.ctek_g_pc
                                                   else -> R.string.ctek_g_t })
            // Hidden series keep their colour but are dimmed to 40% alpha.
            val col = CtekPlot.color(k).copy(alpha = if (on) 1f else 0.4f)
            Text(
                label,
                // Tapping a label shows its series if hidden and focuses it.
                Modifier.clickable {
                    // Show the series before focusing it, so focus never lands on a hidden series.
                    if (!on) onShow(k, true)
                    onFocus(k)
                }.padding(end = 6.dp),
                color = col,
                fontWeight = if (focus == k) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/**
 * recs must not be empty unless va and vb are both passed, since the defaults read its first and
 * last entries.
 */
@Composable
private fun CtekCanvas(
    recs: List<Ctek.Rec>, ss: List<CtekPlot.Series>, hidden: Set<String>,
    focus: String, axes: Boolean, modifier: Modifier,
    va: Long = recs.first().at, vb: Long = recs.last().at,
    cursor: Long? = null,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    Canvas(modifier) {
        val yStr = ink.copy(alpha = .6f)
        // Maps a (value, time) pair to x using only the time: x = 7dp + (t - va) / (vb - va) *
        // (width - 20px). For example, va = 0, vb = 100, t = 50 and width 220px gives 7dp + 100px.
        // va must differ from vb, or x comes out NaN or infinite.
        val uAt: (Pair<Double, Long>) -> Float = {
            val frac = (it.second - va) / (vb - va).toFloat()
            7.dp.toPx() + frac * (size.width - 20f)
        }
        CtekPlot.draw(this, recs, ss, uAt, ink, hidden, focus, axes)
        // Vertical marker at the cursor time, if any.
        cursor?.let {
            // The value half is ignored by uAt, so any number works here.
            val x = uAt(0.0 to it)
            drawLine(yStr, Offset(x, 0f), Offset(x, size.height))
        }
    }
}
