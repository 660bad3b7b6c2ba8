/*
 * Shows a dialog that loads one day's weather for a coordinate and date, then shows the result and
 * lets the user insert it. WeatherDialog keeps a nullable result in state, and a LaunchedEffect
 * fills it from Weather.fetch on the IO dispatcher. While the result is null, the dialog shows a
 * spinner. An Ok result goes to WeatherDetails, which lists the day's values and an hourly strip.
 * Its icons come from WeatherIcon, which draws vector shapes on a Canvas scaled to the icon's
 * smaller side.
 */
package com.example.pitbox

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Dialog meteo: carica il meteo del giorno per il punto dato e, se trovato,
 * offre "Inserisci".
 */
@Composable
fun WeatherDialog(
    lat: Double, lon: Double, date: String, place: String,
    onDismiss: () -> Unit, onInsert: (Weather.DayWeather) -> Unit
) {
    // A null result means loading; the `when` below shows the spinner for it. When lat, lon or
    // date change, the state is not cleared, so the old result stays visible until the new fetch
    // finishes.
    var result by remember { mutableStateOf<Weather.Result?>(null) }
    LaunchedEffect(lat, lon, date) {
        // runCatching wraps only the ISO parse of the date. A date that does not parse skips the
        // fetch and becomes Error("date").
        result = runCatching { LocalDate.parse(date) }.getOrNull()
            ?.let { d -> withContext(Dispatchers.IO) {
                Weather.fetch(lat, lon, d) } }
            ?: Weather.Result.Error("date")
    }
    // This local copy can be smart-cast inside the lambdas below, which the delegated `result`
    // cannot.
    val r = result
    // The confirm button appears only for an Ok result, and it passes that same DayWeather to
    // onInsert.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(stringResource(R.string.weather_title))
                // Blank parts are dropped, so an empty place gives just the date, with no stray "
                // · " separator.
                listOf(place, prettyDate(date)).filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium) }
            }
        },
        text = {
            when (r) {
                null -> Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                    Text(stringResource(R.string.weather_loading))
                }
                Weather.Result.TooFar ->
                    Text(stringResource(R.string.weather_too_far))
                is Weather.Result.Error ->
                    Text(stringResource(R.string.weather_error, r.reason))
                is Weather.Result.Ok -> WeatherDetails(r.w)
            }
        },
        confirmButton = {
            if (r is Weather.Result.Ok)
                TextButton(onClick = { onInsert(r.w) }) { confirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { dismissLabel() } }
    )
}

/**
 * Lays out a header with a 64 dp icon, the sky label and temperatures. Below it come rain, rain
 * chance and wind lines, a scrolling row of hours and a label for the data source.
 */
@Composable
private fun WeatherDetails(w: Weather.DayWeather) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            WeatherIcon(Weather.iconOfSky(w.sky), 64.dp)
            Column(horizontalAlignment = Alignment.Start) {
                Text(stringResource(skyName(w.sky)),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium)
                // Each optional value gets its own line only when it is non-null.
                w.airC?.let { Text(stringResource(R.string.weather_air_avg, tempText(it))) }
                // Min and max are shown only as a pair; if either one is missing, the whole line
                // is skipped.
                if (w.minC != null && w.maxC != null)
                    Text(stringResource(R.string.weather_min_max,
                            tempText(w.minC), tempText(w.maxC)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
            }
        }
        // Rain is always shown, and a missing amount prints as "0.0".
        Text(stringResource(R.string.weather_rain,
            (w.rainMm ?: 0.0).toString()))
        w.rainChance?.let { Text(stringResource(R.string.weather_rain_chance, it)) }
        // Wind speed is truncated, not rounded: 12.8 shows as 12.
        w.windKmh?.let { Text(stringResource(R.string.weather_wind, it.toInt())) }
        // The hourly columns can be wider than the dialog, so this row scrolls sideways instead of
        // clipping them.
        Row(Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            for (h in w.hours) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.weather_hour, h.hour),
                        style = MaterialTheme.typography.labelSmall)
                    WeatherIcon(Weather.icon(h.code), 30.dp)
                    // An hour with no temperature shows a dash.
                    Text(h.tempC?.let { tempText(it) } ?: "–",
                        style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // Any source other than exactly "forecast" gets the observed label.
        Text(stringResource(
                if (w.source == "forecast") R.string.weather_src_forecast
                else R.string.weather_src_observed),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Una temperatura in °C/°F con l'unita giusta, come testo. */
@Composable
private fun tempText(c: Double): String =
    Units.tempToUi(c) +
        stringResource(if (Prefs.tempUnit == "F") R.string.unit_fahrenheit
            else R.string.unit_celsius)

/**
 * Maps a sky code to a string resource; any unknown code falls back to the cloud label.
 */
fun skyName(sky: String): Int = when (sky) {
    "sun" -> R.string.sky_sun
    "wet" -> R.string.sky_wet
    "rain" -> R.string.sky_rain
    else -> R.string.sky_cloud
}

/**
 * Icona meteo disegnata su Canvas, con linee arrotondate.
 */
@Composable
fun WeatherIcon(kind: String, size: Dp) {
    // The canvas is square, so the drawing code can place shapes by fractions of one side.
    Canvas(Modifier.size(size)) { drawWeatherIcon(kind) }
}

private val SunC = Color(0xFFF4B400)
private val CloudC = Color(0xFFB8C0CC)
private val CloudDark = Color(0xFF8A94A3)
private val RainC = Color(0xFF3D8BD9)

private fun DrawScope.drawWeatherIcon(kind: String) {
    // Every coordinate is a fraction of s, the smaller side, so the same shapes fit at 30 dp or 64
    // dp.
    val s = size.minDimension
    fun sun(c: Offset, r: Float) {
        val rays = 8
        repeat(rays) { i ->
            val a = i * 45.0 * PI / 180.0
            drawLine(SunC,
                Offset(c.x + r * 1.35f * cos(a).toFloat(), c.y + r * 1.35f * sin(a).toFloat()),
                Offset(c.x + r * 1.8f * cos(a).toFloat(), c.y + r * 1.8f * sin(a).toFloat()),
                strokeWidth = r * 0.22f, cap = StrokeCap.Round)
        }
        // The disc is drawn after the rays, so it covers their inner ends.
        drawCircle(SunC, r, c)
    }
    fun cloud(c: Offset, w: Float, color: Color) {
        // Everything is relative to the width. With w = 100: h = 42, the base bar starts 4.2 above
        // the centre and is 25.2 tall, with a 12.6 corner (half its height, for round ends). The
        // three bumps have radii 20, 27 and 18, and the largest sits raised in the middle.
        val h = w * 0.42f
        drawRoundRect(color, Offset(c.x - w / 2f, c.y - h * 0.1f),
            Size(w, h * 0.6f), CornerRadius(h * 0.3f))
        drawCircle(color, w * 0.2f, Offset(c.x - w * 0.22f, c.y))
        drawCircle(color, w * 0.27f, Offset(c.x + w * 0.02f, c.y - h * 0.22f))
        drawCircle(color, w * 0.18f, Offset(c.x + w * 0.26f, c.y + h * 0.02f))
    }
    fun drops(n: Int, len: Float) {
        repeat(n) { i ->
            val x = s * (0.32f + i * (0.36f / maxOf(1, n - 1)))
            // Each drop starts at 0.68s, below the cloud, and slants down to the left: 1.6 len
            // down and 0.5 len left.
            drawLine(RainC, Offset(x, s * 0.68f), Offset(x - len * 0.5f, s * 0.68f + len * 1.6f),
                strokeWidth = s * 0.05f, cap = StrokeCap.Round)
        }
    }
    // An unrecognised kind draws nothing, leaving the canvas empty.
    when (kind) {
        "sun" -> sun(Offset(s * 0.5f, s * 0.5f), s * 0.22f)
        "partly" -> { sun(Offset(s * 0.38f, s * 0.38f), s * 0.17f)
                      // The sun is drawn first, so the cloud overlaps its lower right.
                      cloud(Offset(s * 0.58f, s * 0.62f), s * 0.6f, CloudC) }
        "cloud" -> { cloud(Offset(s * 0.42f, s * 0.42f), s * 0.5f, CloudDark)
                     // The smaller dark cloud sits behind, and the larger light one is drawn over
                     // it.
                     cloud(Offset(s * 0.55f, s * 0.58f), s * 0.65f, CloudC) }
        "fog" -> repeat(3) { i ->
            val y = s * (0.38f + i * 0.14f)
            // Three fog bars sit at 0.38s, 0.52s and 0.66s.
            drawLine(CloudDark, Offset(s * 0.15f, y), Offset(s * 0.85f, y),
                strokeWidth = s * 0.07f, cap = StrokeCap.Round)
        }
        "drizzle" -> { cloud(Offset(s * 0.5f, s * 0.4f), s * 0.7f, CloudC); drops(2, s * 0.05f) }
        "rain" -> { cloud(Offset(s * 0.5f, s * 0.38f), s * 0.7f, CloudDark); drops(3, s * 0.08f) }
        "snow" -> { cloud(Offset(s * 0.5f, s * 0.38f), s * 0.7f, CloudC)
                    // The flakes are white discs at 0.32s, 0.50s and 0.68s.
                    repeat(3) { i -> drawCircle(Color.White, s * 0.045f,
                        Offset(s * (0.32f + i * 0.18f), s * 0.8f)) }
                    // A thin dark ring is drawn over the same discs, so the white flakes have a
                    // visible edge.
                    repeat(3) { i -> drawCircle(CloudDark, s * 0.045f,
                        Offset(s * (0.32f + i * 0.18f), s * 0.8f), style = Stroke(s * 0.015f)) } }
        "storm" -> { cloud(Offset(s * 0.5f, s * 0.36f), s * 0.72f, CloudDark)
                     // The bolt is a closed six-point polygon drawn after the cloud. Its top at
                     // 0.55s overlaps the cloud's lower edge, so it seems to come out of it.
                     val p = Path().apply {
                         moveTo(s * 0.52f, s * 0.55f); lineTo(s * 0.4f, s * 0.75f)
                         lineTo(s * 0.5f, s * 0.75f); lineTo(s * 0.44f, s * 0.95f)
                         lineTo(s * 0.62f, s * 0.68f); lineTo(s * 0.52f, s * 0.68f); close() }
                     drawPath(p, SunC) }
    }
}
