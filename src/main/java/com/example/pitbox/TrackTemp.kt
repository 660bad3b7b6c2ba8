/*
 * Shows the track temperature of a track day and lets the user log infrared readings. Hourly
 * weather comes from TrackTempCache, or else is fetched on the IO dispatcher. TrackTempModel.curve
 * turns it into a day curve using the day's measures and a learned per-circuit offset, and the 8
 * to 19 h part is drawn. For today only, Ruuvi readings from RuuviLog are shown, with ignored
 * windows greyed. In air mode they also adjust the weather. Each ignore change bumps logVersion so
 * that remembered lists are read again. Saving a measure updates Repo, may refine the sensor
 * offset, then calls onMeasured.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Bloc "Température piste" d'une journée de roulage : courbe de la journée
 * à laquelle on raccroche les mesures à l'infrarouge saisies ici.
 */
@Composable
fun TrackTempCard(day: TrackDay, onMeasured: (Double) -> Unit) {
    val lat = day.lat
    val lon = day.lon
    // A date that does not parse gives null, which blocks the weather fetch and makes isToday
    // false.
    val date = runCatching { LocalDate.parse(day.date) }.getOrNull()
    // Météo reçue (cache, sinon téléchargement). On mémorise l'échec pour ne pas
    // relancer le téléchargement à chaque recomposition.
    val apiHours = remember(day.id, day.date, lat) {
        // The starting value comes from TrackTempCache; when it is non-null, the effect below
        // skips the download.
        mutableStateOf(TrackTempCache.get(day))
    }
    // Lets the hint say "unavailable" rather than "loading" once a fetch has returned null; it
    // resets when the day id or date changes.
    val loadFailed = remember(day.id, day.date) { mutableStateOf(false) }
    var dialog by remember { mutableStateOf(false) }
    LaunchedEffect(day.id, day.date, lat, lon) {
        // Returns early without a position or date, or when hours are already there (for example
        // from the cache), so a cached day causes no network call.
        if (lat == null || lon == null || date == null || apiHours.value != null) return@LaunchedEffect
        // A null result from fetch is treated as a failed download.
        val fetched = withContext(Dispatchers.IO) { TrackTempModel.fetch(lat, lon, date) }
        // Only successful results are cached, so a failed day is fetched again the next time this
        // effect runs.
        if (fetched != null) TrackTempCache.put(day, fetched)
        apiHours.value = fetched
        loadFailed.value = fetched == null
    }
    // Capteur Ruuvi (option), écouté tant que la carte est affichée.
    RuuviListening()
    val ctx = LocalContext.current
    val isToday = date == LocalDate.now()
    // Fenêtres ignorées de ce jour, et version qui force la relecture.
    var logVersion by remember { mutableStateOf(0) }
    val ignored = remember(logVersion, day.date) {
        if (isToday) RuuviLog.ignores(ctx, day.date) else emptyList()
    }
    // Called on every composition, so on any day other than today Ruuvi receives an empty list.
    Ruuvi.setIgnoredNow(ignored)
    // Lecture live, seulement « aujourd'hui ».
    val live = if (isToday) Ruuvi.fresh() else null
    // Lectures de la journée, seulement « aujourd'hui » et capteur activé.
    val readings = remember(logVersion, live, day.date) {
        // Keyed on live, so each new fresh reading reads the log again; the list stays empty
        // unless the day is today and the sensor is enabled.
        if (isToday && Prefs.ruuviOn) RuuviLog.readings(ctx, day.date) else emptyList()
    }
    // Les plages ignorées ne nourrissent pas l'estimation.
    val used = RuuviLog.usable(readings, ignored)
    // Controls whether RuuviIgnoreDialog is shown.
    var ignoring by remember { mutableStateOf(false) }
    PCard {
        CardTitle(stringResource(R.string.tt_title))
        val zone = ZoneId.systemDefault()
        // Start of the day in the system zone; with no date it falls back to 0, so the filter
        // below keeps every point.
        val dayStart = date?.atStartOfDay(zone)?.toInstant()?.toEpochMilli() ?: 0L
        val nowMs = System.currentTimeMillis()
        // Weather air temperature at the hour nearest to now, used only by the air-mode sensor
        // hint; null when no weather has arrived.
        val apiNow = apiHours.value?.minByOrNull { kotlin.math.abs(it.atMs - nowMs) }?.airC
        // Capteur en réglage Air avec lectures : la météo est calée sur ce capteur.
        // Sinon on garde la météo seule.
        val hours = apiHours.value?.let { h ->
            if (Prefs.ruuviPlace == "air" && used.isNotEmpty()) RuuviLog.adjust(h, used) else h
        }
        // Learned correction for this circuit, possibly null; it feeds both the curve and the hint
        // chosen below.
        val offset = Prefs.circuitTempOffset(day.circuitId)
        // Curve points are pairs of epoch millis and temperature, trimmed so nothing before the
        // start of the day remains.
        val curve = hours?.let { TrackTempModel.curve(it, day.trackTemps, offset) }
            ?.filter { it.first >= dayStart }
        // Apprend l'écart du circuit dès que la météo et une mesure du jour le permettent.
        androidx.compose.runtime.LaunchedEffect(hours, day.trackTemps.size) {
            // Re-runs when hours change or a measure is added, so every new measure gets a chance
            // to update the circuit offset.
            learnCircuitTempOffset(hours, day, offset)
        }
        val tempUnit = stringResource(
            if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius
        )
        // Order matters: a missing latitude wins over loading, and a null curve shows
        // "unavailable" only after a failed fetch, otherwise "loading".
        when {
            lat == null ->
                HintText(stringResource(R.string.tt_need_circuit))
            curve == null ->
                HintText(stringResource(
                    if (loadFailed.value) R.string.tt_unavailable else R.string.tt_loading
                ))
            else -> {
                // La courbe affichée ne couvre que le créneau 8 h-19 h.
                val shown = curve.filter { it.first.hourOf(zone) in 8 until 19 }
                val tNow = System.currentTimeMillis()
                // Nearest point of the full curve, kept only within one hour (3_600_000 ms); for
                // example, a curve ending at 18:00 gives no "now" line at 20:00.
                val now = curve.minByOrNull { kotlin.math.abs(it.first - tNow) }
                    ?.takeIf { kotlin.math.abs(it.first - tNow) < 3_600_000L }
                // The maximum is taken only over the 8 to 19 h window, not the whole curve.
                val max = shown.maxByOrNull { it.second }
                if (now != null) Text(
                    stringResource(R.string.tt_now, Units.tempToUi(now.second), tempUnit),
                    fontWeight = FontWeight.SemiBold,
                )
                if (max != null) BodyText(
                    stringResource(R.string.tt_max,
                        Units.tempToUi(max.second), tempUnit, max.first.hourOf(zone)),
                )
                // Température au tout début de la plage (≈ 8 h) : l'« ambiance du matin ».
                shown.firstOrNull()?.let {
                    HintText(stringResource(R.string.tt_morning,
                        Units.tempToUi(it.second), tempUnit))
                }
                // Gets only the shown window but all measures; the chart itself keeps the measures
                // that fall inside that window.
                TrackTempChart(shown, day.trackTemps)
                // Le message dépend de ce qui a corrigé l'estimation : une vraie mesure
                // du jour, sinon la correction apprise sur ce circuit, sinon une simple
                // estimation brute.
                val hint = when {
                    // A measure taken today takes priority over the circuit offset, which takes
                    // priority over the plain estimate.
                    day.trackTemps.isNotEmpty() -> stringResource(R.string.tt_calibrated_hint)
                    // Adds an explicit plus sign for non-negative offsets: 1.2 shows as "+1.2",
                    // while -0.8 keeps the sign from the format itself.
                    offset != null -> stringResource(R.string.tt_circuit_hint,
                        "%s%.1f".format(if (offset >= 0) "+" else "", offset))
                    else -> stringResource(R.string.tt_estimate_hint)
                }
                HintText(hint)
            }
        }
        // Ruuvi (option) : lecture live (air = comparée à la météo, piste = capteur sur
        // la piste + écart capteur/infrarouge appris).
        live?.let { r ->
            if (Prefs.ruuviPlace == "track") {
                // In track mode the sensor value plus the learned sensor/infrared gap gives the
                // estimated track temperature.
                val predicted = RuuviProto.trackFromSensor(r.tempC, Prefs.ruuviTrackOffset)
                val estimated = Units.tempToUi(predicted)
                Text(
                    stringResource(R.string.ruuvi_tt_track, Units.tempToUi(r.tempC), estimated, tempUnit),
                    fontWeight = FontWeight.SemiBold,
                )
                // The hint tells whether that gap has been learned yet, that is, whether an
                // infrared measure was saved with a fresh sensor reading in track mode.
                HintText(
                    stringResource(
                        if (Prefs.ruuviTrackOffset == null) R.string.ruuvi_tt_track_learn
                        else R.string.ruuvi_tt_track_ok
                    )
                )
            } else {
                val ruuvi = Units.tempToUi(r.tempC)
                // Shows "?" when there is no weather to compare with.
                val air = apiNow?.let { Units.tempToUi(it) } ?: "?"
                HintText(stringResource(R.string.ruuvi_tt_air, ruuvi, tempUnit, air))
            }
        }
        // Courbe de la journée, affichée à partir de 2 lectures ; les zones grisées
        // matérialisent les plages ignorées.
        if (readings.size >= 2) {
            // Needs at least two readings, because the chart spans from the first reading to the
            // last.
            RuuviChart(readings, ignored)
            // Plages ignorées, supprimables une à une.
            val hmFmt = java.time.format.DateTimeFormatter.ofPattern(PhoneTime.hm())
            ignored.forEach { w ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HintText(
                        stringResource(R.string.ruuvi_ign_line,
                            hmFmt.format(java.time.Instant.ofEpochMilli(w.first).atZone(zone)),
                            hmFmt.format(java.time.Instant.ofEpochMilli(w.second).atZone(zone))),
                        Modifier.weight(1f),
                    )
                    // Removes the window from the log, then bumps logVersion so that both ignores
                    // and readings are read again.
                    TextButton(onClick = { RuuviLog.removeIgnore(ctx, day.date, w); logVersion++ }) {
                        Text("✕", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // Opens the dialog that adds a new ignore window.
            PSecondaryButton(stringResource(R.string.ruuvi_ign),
                onClick = { ignoring = true }, modifier = Modifier.fillMaxWidth())
        }
        // Mesures déjà saisies, dans l'ordre de la journée.
        day.trackTemps.sortedBy { it.atMs }.forEach { m ->
            HintText(
                stringResource(R.string.tt_measure_line,
                    PhoneTime.hm().let {
                        java.time.format.DateTimeFormatter.ofPattern(it)
                            .format(java.time.Instant.ofEpochMilli(m.atMs).atZone(zone))
                    },
                    Units.tempToUi(m.c), tempUnit),
            )
        }
        // Opens the infrared entry dialog; the save handler below writes the measure.
        PButton(stringResource(R.string.tt_measure), onClick = { dialog = true },
            modifier = Modifier.fillMaxWidth())
    }
    if (ignoring) {
        // The new window is stored first, then logVersion is bumped so the remembered lists pick
        // it up.
        RuuviIgnoreDialog(
            onDismiss = { ignoring = false },
            onSave = { from, to ->
                RuuviLog.addIgnore(ctx, day.date, from, to)
                logVersion++
                ignoring = false
            },
        )
    }
    if (dialog) TrackTempDialog(
        onDismiss = { dialog = false },
        onSave = { c ->
            val d = Repo.day(day.id)
            if (d != null) {
                // Reads the day again from Repo so the measure is appended to the stored list;
                // trackTemp keeps the latest value. If the day is not found, nothing is saved and
                // the dialog stays open.
                Repo.saveDay(d.copy(trackTemp = c, trackTemps = d.trackTemps +
                    TrackTempMeasure(System.currentTimeMillis(), c)))
                RunLog.i("piste", "Température de piste mesurée : $c °C")
                // Apprentissage Ruuvi (capteur en PISTE) : l'écart entre le capteur et
                // l'infrarouge qu'on VIENT de lire est mémorisé, pour que, capteur seul,
                // on estime ensuite la vraie piste. N'apprend qu'avec une lecture fraîche
                // du capteur et le réglage « piste » actif ; le réglage Air n'y touche pas.
                val r = Ruuvi.fresh()
                // Learns only from a fresh sensor reading in track mode; for example, infrared
                // 38.0 with sensor 30.5 passes a gap of 7.5 to learn, together with the previous
                // offset.
                if (r != null && Prefs.ruuviPlace == "track") {
                    Prefs.ruuviTrackOffset = TrackTempModel.learn(Prefs.ruuviTrackOffset, c - r.tempC)
                    RunLog.i("ruuvi", "Écart capteur / infrarouge appris : ${"%.1f".format(Prefs.ruuviTrackOffset)} °C")
                }
                // Callers are notified only after the save, and the dialog closes last.
                onMeasured(c)
                dialog = false
            }
        }
    )
}

/**
 * Draws the weather-based track curve on a zoomable canvas with the real measures as dots, plus a
 * cursor that snaps to the nearest curve point.
 */
@Composable
private fun TrackTempChart(curve: List<Pair<Long, Double>>, measures: List<TrackTempMeasure>) {
    // With fewer than two points there is no time span to draw, so nothing is shown.
    if (curve.size < 2) return
    val line = MaterialTheme.colorScheme.primary
    val dot = MaterialTheme.colorScheme.error
    val grid = MaterialTheme.colorScheme.outlineVariant
    val t0 = curve.first().first
    val t1 = curve.last().first
    // Échelle commune courbe + mesures, bornée à la plage affichée.
    val inRange = measures.filter { it.atMs in t0..t1 }
    // The scale covers both the curve and the in-range measures with a 2-degree margin; 99 and -99
    // only act as fallbacks when there are no measures. For example, a curve from 20 to 35 with a
    // measure of 38 gives 18 to 40.
    val lo = minOf(curve.minOf { it.second }, inRange.minOfOrNull { it.c } ?: 99.0) - 2
    val hi = maxOf(curve.maxOf { it.second }, inRange.maxOfOrNull { it.c } ?: -99.0) + 2
    // The viewport is remembered per curve, so a new curve resets the zoom.
    val vp = remember(curve) { mutableStateOf(ChartZoom.Vp()) }
    // Lets the gesture handler's getter read the latest viewport without rebuilding the modifier.
    val vpS = androidx.compose.runtime.rememberUpdatedState(vp.value)
    // Fraction of the time span picked by the gesture handler, or null when no cursor is shown.
    val pick = remember(curve) { mutableStateOf<Float?>(null) }
    val cursorInk = MaterialTheme.colorScheme.onSurface
    val unit = stringResource(
        if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius
    )
    ChartFull { ChartBox {
        val base = Modifier.fillMaxWidth().height(chartHeight(110.dp)).clipToBounds()
        val canvas = base.simpleChart(curve, { vpS.value }, { vp.value = it }, { pick.value = it })
        Canvas(canvas) {
            // Même viewport que la courbe (les mesures restent ancrées dessus).
            val (vlo, vhi) = ChartZoom.yRange(lo.toFloat(), hi.toFloat(), vp.value)
            // Time is mapped to a 0 to 1 fraction of the span, passed through the viewport, then
            // scaled to width; coerceAtLeast(1) avoids dividing by zero when both ends share a
            // timestamp.
            fun x(t: Long) = vp.value.sx(
                (t - t0).toFloat() / (t1 - t0).coerceAtLeast(1)) * size.width
            // The Y axis is inverted so that higher temperatures sit higher on the canvas.
            fun y(c: Double) = size.height - ((c.toFloat() - vlo) / (vhi - vlo)) * size.height
            // Draws three grid lines: top, middle and bottom.
            for (f in 0..2) drawLine(grid, Offset(0f, size.height * f / 2),
                Offset(size.width, size.height * f / 2), strokeWidth = 1f)
            val chartPath = Path()
            curve.forEachIndexed { i, (t, c) ->
                val px = x(t); val py = y(c)
                if (i == 0) chartPath.moveTo(px, py) else chartPath.lineTo(px, py)
            }
            drawPath(chartPath, line, style = Stroke(width = 5f))
            // Mesures réelles sur la courbe : ce sont elles qui recalent.
            inRange.forEach { m ->
                drawCircle(dot, radius = 9f, center = Offset(x(m.atMs), y(m.c)))
            }
            pick.value?.let { f ->
                val t = t0 + ((t1 - t0) * f).toLong()
                // Snaps the picked time to the nearest curve point, so the label always shows an
                // existing value.
                val p = curve.minByOrNull { abs(it.first - t) } ?: return@let
                val sdf = SimpleDateFormat(PhoneTime.hm(), Locale.getDefault())
                chartCursor(x(p.first), sdf.format(Date(p.first)),
                    "${Units.tempToUi(p.second)} $unit", line, cursorInk)
            }
        }
    } }
}

/**
 * Input is typed in the display unit; save stays disabled until Units.tempFromUi accepts the text,
 * and onSave receives the converted value.
 */
@Composable
fun TrackTempDialog(onDismiss: () -> Unit, onSave: (Double) -> Unit) {
    // La saisie reste dans l'unité d'affichage (l'unité du champ est visible) ;
    // mémorisation en °C canonique via Units.
    var input by remember { mutableStateOf("") }
    val unit = stringResource(
        if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { Units.tempFromUi(input)?.let { onSave(it) } },
                enabled = Units.tempFromUi(input) != null) {
                Text(stringResource(R.string.btn_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.btn_cancel)) } },
        title = { Text(stringResource(R.string.tt_measure)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NumField(input, { input = it }, stringResource(R.string.tt_value, unit),
                    Modifier.fillMaxWidth())
                HintText(stringResource(R.string.tt_tips))
            }
        },
    )
}

/**
 * Courbe des lectures Ruuvi de la journée (X = instant, Y = température).
 * Les fenêtres ignorées sont grisées.
 */
@Composable
private fun RuuviChart(r: List<Pair<Long, Double>>, ign: List<Pair<Long, Long>>) {
    // Draws the day's Ruuvi readings as a zoomable line, greys the ignored windows and shows a
    // snapping cursor; the caller passes at least two readings.
    val line = MaterialTheme.colorScheme.tertiary
    val bg = MaterialTheme.colorScheme.surfaceContainerHigh
    val grey = MaterialTheme.colorScheme.outlineVariant
    val t0 = r.first().first
    // Forces a span of at least 1 ms so that x never divides by zero when readings share a
    // timestamp.
    val t1 = maxOf(r.last().first, t0 + 1)
    // A 0.5-degree margin keeps the line off the top and bottom edges.
    val lo = r.minOf { it.second } - 0.5
    val hi = r.maxOf { it.second } + 0.5
    // Plage min-max des lectures, au-dessus de la courbe.
    HintText(stringResource(R.string.ruuvi_chart,
        "%.1f".format(r.minOf { it.second }), "%.1f".format(r.maxOf { it.second })))
    val vp = remember(r) { mutableStateOf(ChartZoom.Vp()) }
    val vpS = androidx.compose.runtime.rememberUpdatedState(vp.value)
    val pick = remember(r) { mutableStateOf<Float?>(null) }
    val cursorInk = MaterialTheme.colorScheme.onSurface
    ChartFull { ChartBox {
        val base = Modifier
            .fillMaxWidth()
            .height(chartHeight(56.dp))
            .clipToBounds()
        val canvas = base.simpleChart(r, { vpS.value }, { vp.value = it }, { pick.value = it })
        Canvas(canvas) {
            drawRect(bg)
            val (vlo, vhi) = ChartZoom.yRange(lo.toFloat(), hi.toFloat(), vp.value)
            fun x(t: Long) = vp.value.sx(
                (t - t0).toFloat() / (t1 - t0)) * size.width
            fun y(v: Double) = size.height - ((v.toFloat() - vlo) / (vhi - vlo)) * size.height
            // Zones ignorées grisées.
            ign.forEach { w ->
                val a = x(w.first).coerceIn(0f, size.width)
                val b = x(w.second)
                // A width of at least 2 px keeps very short windows visible.
                drawRect(grey, Offset(a.coerceIn(0f, size.width), 0f),
                    androidx.compose.ui.geometry.Size((b - a).coerceAtLeast(2f), size.height))
            }
            val p = Path()
            r.forEachIndexed { i, (t, c) ->
                val px = x(t); val py = y(c)
                if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
            }
            drawPath(p, line, style = Stroke(width = 2.dp.toPx()))
            // The cursor label shows the raw reading with one decimal and °C.
            pick.value?.let { f ->
                val t = t0 + ((t1 - t0) * f).toLong()
                val pt = r.minByOrNull { abs(it.first - t) } ?: return@let
                val sdf = SimpleDateFormat(PhoneTime.hm(), Locale.getDefault())
                chartCursor(x(pt.first), sdf.format(Date(pt.first)),
                    "%.1f °C".format(pt.second), line, cursorInk)
            }
        }
    } }
}

/** Plage d'heures à ignorer (« HH:mm »→ millis du jour), pour exclure un arrêt/tour de pit. */
@Composable
private fun RuuviIgnoreDialog(
    onDismiss: () -> Unit,
    onSave: (Long, Long) -> Unit,
) {
    // Seconds and nanos are cleared so toString gives "HH:mm"; at 14:37:52 the defaults are
    // "13:37" to "14:37".
    val now = java.time.LocalTime.now().withSecond(0).withNano(0)
    var from by remember { mutableStateOf(now.minusHours(1).toString()) }
    var to by remember { mutableStateOf(now.toString()) }
    // Pads to five characters so that "9:30" parses as "09:30"; invalid text gives null, and valid
    // text becomes epoch millis on today's date in the system zone.
    fun parse(s: String): Long? = runCatching {
        java.time.LocalTime.parse(s.padStart(5, '0'))
    }.getOrNull()
        ?.atDate(java.time.LocalDate.now())
        ?.atZone(java.time.ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { parse(from)?.let { f -> parse(to)?.let { t -> onSave(f, t) } } },
                enabled = parse(from) != null && parse(to) != null,
            ) { Text(stringResource(R.string.btn_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.btn_cancel)) } },
        title = { Text(stringResource(R.string.ruuvi_ign)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HintText(stringResource(R.string.ruuvi_ign_hint))
                // Input is cut to five characters, the length of "HH:mm".
                OutlinedTextField(value = from, onValueChange = { from = it.take(5) },
                    label = { Text(stringResource(R.string.ruuvi_ign_from)) },
                    singleLine = true)
                OutlinedTextField(value = to, onValueChange = { to = it.take(5) },
                    label = { Text(stringResource(R.string.ruuvi_ign_to)) },
                    singleLine = true)
            }
        },
    )
}

/** Heure (0..23) d'un instant, dans le fuseau donné. */
private fun Long.hourOf(zone: java.time.ZoneId): Int =
    java.time.Instant.ofEpochMilli(this).atZone(zone).hour
