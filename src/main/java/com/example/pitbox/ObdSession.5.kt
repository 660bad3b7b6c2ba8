package com.example.pitbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Legend of all lines: colour swatch, label and the value at [at], if any.
@Composable
private fun Legend(ls: List<Line>, at: Long?) {
    // FlowRow wraps items onto further rows when they don't fit, keeping the order of ls.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ls.forEach { ln ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A 5 dp corner radius on a 10 dp box draws a round swatch.
                Box(
                    Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                        .background(ln.color)
                )
                Text(stringResource(ln.label), style = MaterialTheme.typography.bodySmall)
                // A value appears only while a time is selected and valueAt returns one for that
                // time; otherwise just the swatch and label show. Only the volt line passes a
                // format key here, so every other line is formatted without one.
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
private fun obdLegendItem(line: Line, isFocus: String, at: Long?) {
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
        // Unlike Legend, this formats with the line's own key, so each line picks its own format.
        if (at != null) ObdRec.valueAt(line.t, line.v, at)?.let { x ->
            Text(fmt(line.key, x), fontWeight = FontWeight.Bold)
        }
    }
}
