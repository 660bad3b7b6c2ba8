package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the Ctek card: its title, reading state, action button and the
// history chart with its statistics. It uses these members declared elsewhere
// in the file:
//
// @Composable private fun CtekChart(recs: List<Ctek.Rec>, range: Int, onRange: (Int) -> Unit)
// fun prettyDateTime(ms: Long): String
@Composable
private fun ColumnScope.ctekCard(
    car: Car,
    t: Int,
    carId: String,
    ctx: Context,
    busy: Triple<String, Int, String>?
) {
    CardTitle(stringResource(R.string.ctek_title))
    // Without a valid code nothing past the title and hint is shown.
    if (!Ctek.valid(car.ctekCode)) {
        HintText(stringResource(R.string.ctek_go_settings))
        return
    }
    // Records reload only when carId or t changes, so bumping t forces a fresh load after a read.
    val recs = remember(carId, t) { Ctek.load(ctx, carId) }
    val last = recs.lastOrNull()
    if (last != null) {
        // One state code drives both colour and message: 0 green/ok, 1 amber/soon, anything else
        // red/now.
        val st = Ctek.state(last.v)
        val col = when (st) {
            0 -> Color(0xFF2E9E5B)
            1 -> Color(0xFFE8A33D)
            else -> Color(0xFFD93A32)
        }
        Text(
            "%.2f V · %d %% · %.0f °C".format(last.v, Ctek.soc(last.v), last.t),
            color = col, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            stringResource(when (st) { 0 -> R.string.ctek_ok; 1 -> R.string.ctek_soon; else -> R.string.ctek_now }),
            color = col, fontWeight = FontWeight.SemiBold
        )
        HintText(stringResource(R.string.ctek_last, prettyDateTime(Ctek.lastReadAt(carId))))
    } else HintText(stringResource(R.string.ctek_none))

    // busy.first is the car being read and busy.second its progress from 0 to 100, scaled to the
    // 0–1 fraction the indicator expects.
    if (busy?.first == carId) {
        HintText(stringResource(R.string.ctek_reading))
        LinearProgressIndicator(
            progress = { (busy?.second ?: 0) / 100f },
            modifier = Modifier.fillMaxWidth()
        )
    } else {
        // Read now
        PSecondaryButton(
            stringResource(R.string.ctek_read),
            onClick = remember(ctx, car) { { ctekRunRead(ctx, car) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = busy == null
        )
    }

    if (!Ctek.canUse(ctx)) {
        GommeMsg(stringResource(R.string.ctek_perm))
    }

    // Chart over a selectable range
    if (recs.size >= 2) {
        // Not keyed to carId, so the chosen range persists while this card stays in composition;
        // starts at 7 days.
        var range by remember { mutableStateOf(7) } // days
        ChoiceRow(
            options = listOf(
                1 to stringResource(R.string.ctek_r_day),
                3 to stringResource(R.string.ctek_r_3d),
                7 to stringResource(R.string.ctek_r_week),
                105 to stringResource(R.string.ctek_r_all)
            ),
            selected = range,
            onChange = { range = it }
        )
        // The window is measured back from the newest record, not from the current time, so old
        // histories still show data. For range 7 it starts 7 × 86,400,000 = 604,800,000 ms before
        // last.at; 105 days serves as "all".
        val from = recs.last().at - range * 24L * 60L * 60L * 1000L
        val shown = remember(recs, range) { recs.filter { it.at >= from } }
        CtekChart(shown, range) { range = it }
        val stats = Ctek.stats(shown)
        if (stats != null) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(
                        R.string.ctek_s_minmax,
                        "%.2f".format(stats.min), "%.2f".format(stats.avg), "%.2f".format(stats.max)
                    )
                )
                Text(stringResource(R.string.ctek_s_below, stats.belowPct))
                Text(stringResource(R.string.ctek_s_recharges, stats.recharges))
                stats.lossPerDay?.let {
                    Text(stringResource(R.string.ctek_s_loss, "%.3f".format(it)))
                }
                stats.daysToNow?.let {
                    // toInt truncates the fractional days, and negative estimates show as 0.
                    Text(stringResource(R.string.ctek_s_days, it.toInt().coerceAtLeast(0)))
                }
            }
        }
    }
}
