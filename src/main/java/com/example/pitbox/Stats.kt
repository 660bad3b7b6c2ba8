/*
 * Builds a driving statistics screen from the repository's track days. The days are filtered to
 * one chosen year, then totalled in four ways: all days together, own cars against other cars, per
 * car and per track. StatsScreen holds the chosen year in saveable state and passes the filtered
 * days to StatsBody. StatsBody sends each group through DriveStats.of and shows the resulting
 * totals with TotalsBlock or TotalsLine. The hm and km helpers format time and distance from
 * string resources, so every section uses the same units.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Drive statistics over the [TrackDay] list: distance, on-track time, days,
 * sessions, laps. Filterable by year and split by car and track; days in
 * cars that are not owned are split out from the own ones.
 */

@Composable
fun StatsScreen(onBack: () -> Unit) {
    val all = Repo.data.days
    // Year filter — defaults to the newest year that has days.
    val years = all.map { it.date.take(4) }.filter { it.length == 4 }.distinct().sortedDescending()
    // An empty year means all years, and it is also the starting value when no date has four
    // leading characters. For example, dates "2023-05-01" and "2024-06-02" give years ["2024",
    // "2023"] and start on "2024".
    var year by rememberSaveable { mutableStateOf(years.firstOrNull() ?: "") }
    // This is a prefix match on the date text, and an empty year keeps every day.
    val days = if (year.isEmpty()) all else all.filter { it.date.startsWith(year) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.stats_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The check uses the unfiltered list, so the empty hint appears only when there are no
            // days at all.
            if (all.isEmpty()) {
                HintText(stringResource(R.string.stats_empty))
            } else {
                // Writing to the year state recomposes the screen with a newly filtered day list.
                StatsBody(years, year, days) { year = it }
            }
        }
    }
}

@Composable
private fun StatsBody(
    years: List<String>,
    year: String,
    days: List<TrackDay>,
    onYear: (String) -> Unit,
) {
    // Each option pairs a stored value with its label. The "" entry is appended last and stands
    // for all years, which matches the empty-year case in StatsScreen.
    ChoiceRow(
        years.map { it to it } +
                ("" to stringResource(R.string.stats_all_years)),
        year,
        onYear,
    )

    // Own vs other cars — days whose car is not owned go to "other";
    // days without a known car count as own.
    val own = days.filter { Repo.car(it.carId)?.isOwn != false }
    val other = days.filter { Repo.car(it.carId)?.isOwn == false }

    PCard {
        CardTitle(stringResource(R.string.stats_driver))
        TotalsBlock(DriveStats.of(days), big = true)
    }
    // The own and other cards appear only when some day uses a car that is not owned. Otherwise
    // the own totals would equal the driver totals above.
    if (other.isNotEmpty()) {
        PCard {
            CardTitle(stringResource(R.string.stats_own))
            TotalsBlock(DriveStats.of(own), big = false)
        }
        PCard {
            CardTitle(stringResource(R.string.stats_other))
            TotalsBlock(DriveStats.of(other), big = false)
        }
    }

    val byCar = days.groupBy { it.carId }
    PerfBestCard(byCar.keys.toList())

    // Per car — most driven first; shown when there is more than one car
    // group or any day has a car assigned.
    if (byCar.size > 1 || byCar.keys.any { it.isNotEmpty() }) {
        PCard {
            CardTitle(stringResource(R.string.stats_by_car))
            // Groups are ordered by total time. Kotlin's sort is stable, so groups with equal time
            // keep their groupBy order.
            byCar.entries.sortedByDescending { DriveStats.of(it.value).ms }
                .forEach { (carId, carDays) ->
                    val car = Repo.car(carId)
                    // A missing car or an ownership value other than "lent" or "rented" adds no
                    // suffix. For example, a rented car named "Golf" shows "Golf · " followed by
                    // the rented label.
                    val label = when (car?.ownership.orEmpty()) {
                        "lent" -> " · ${stringResource(R.string.car_lent)}"
                        "rented" -> " · ${stringResource(R.string.car_rented)}"
                        else -> ""
                    }
                    // A blank name or an unknown car falls back to the unnamed label, and the
                    // ownership suffix is still appended.
                    val name = (car?.name?.ifBlank { null }
                        ?: stringResource(R.string.car_unnamed)) + label
                    Text(name, fontWeight = FontWeight.SemiBold)
                    TotalsLine(DriveStats.of(carDays))
                }
        }
    }

    // Per track — most driven first; days without a track are grouped together.
    PCard {
        CardTitle(stringResource(R.string.stats_by_track))
        // Whitespace-only track names map onto the "" key, so they are grouped with empty tracks
        // and shown under the no-track label.
        days.groupBy { it.track.ifBlank { "" } }
            .entries.sortedByDescending { DriveStats.of(it.value).ms }
            .forEach { (track, trackDays) ->
                Text(
                    track.ifEmpty { stringResource(R.string.stats_no_track) },
                    fontWeight = FontWeight.SemiBold,
                )
                TotalsLine(DriveStats.of(trackDays))
            }
    }
    HintText(stringResource(R.string.stats_hint))
}

/**
 * Hours are the whole hours in ms and are not capped. Minutes are what remains below an hour, so
 * 5_400_000 ms gives 1 and 30.
 */
@Composable
private fun hm(ms: Long): String =
    stringResource(R.string.stats_hm, ms / 3_600_000L, (ms / 60_000L) % 60L)

/**
 * Meters become kilometres with one decimal, so 12345.0 becomes "12.3". The default locale decides
 * the decimal separator.
 */
@Composable
private fun km(m: Double): String =
    stringResource(R.string.stats_km, "%.1f".format(m / 1000.0))

@Composable
private fun TotalsBlock(t: DriveTotals, big: Boolean = false) {
    // Distance and time sit in two columns of equal weight. The big flag only switches the figures
    // from title to headline size.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                km(t.meters),
                fontWeight = FontWeight.Bold,
                style = if (big) MaterialTheme.typography.headlineSmall
                else MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
            )
            HintText(stringResource(R.string.stats_distance))
        }
        Column(Modifier.weight(1f)) {
            Text(
                hm(t.ms),
                fontWeight = FontWeight.Bold,
                style = if (big) MaterialTheme.typography.headlineSmall
                else MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
            )
            HintText(stringResource(R.string.stats_time))
        }
    }
    // The counts sit below the row, inside the caller's column rather than the Row.
    Text(
        stringResource(R.string.stats_counts, t.days, t.sessions, t.laps),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun TotalsLine(t: DriveTotals) {
    // The same totals are put on one compact monospace line for the per-car and per-track lists.
    Text(
        "${km(t.meters)} · ${hm(t.ms)} · ${stringResource(R.string.stats_counts, t.days, t.sessions, t.laps)}",
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}
