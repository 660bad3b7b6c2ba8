/*
 * Builds the Compose screens for CTEK battery chargers: a per-car card with the latest reading, a
 * read button and a history chart, and a settings card to switch CTEK use on, enter or scan each
 * car's code, forget it, show ESP relay setup values and toggle background reads. Records come
 * from Ctek.load, keyed on Ctek.tick so that a new tick reloads them. They are then cut to the
 * chosen day range, windowed and thinned through CtekPlot, and finally painted by drawCanvasPlot.
 * Zoom state lives in MutableState objects (win, yv, hidden, focus, picked) that CtekChart creates
 * and hands to ctekChartArea and to the full-screen chart. vpS and onVp convert between that state
 * and a normalised ChartZoom.Vp.
 */
package com.example.pitbox

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.Triple
import kotlin.math.abs

/**
 * Per-car CTEK charger card.
 */
@Composable
fun CtekCard(carId: String) {
    val ctx = LocalContext.current
    // With an unknown car id the card is not drawn at all.
    val car = Repo.car(carId) ?: return
    // Reading the tick subscribes this composable to it, and passing it on as t makes the remember
    // in ctekCard reload the records whenever it changes.
    val t = Ctek.tick.intValue
    // busy is null while no read runs; otherwise first is compared with the car id and second is
    // used as a progress percentage.
    val busy = Ctek.busy.value

    PCard {
        ctekCard(car, t, carId, ctx, busy)
    }
}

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
    // Without a valid code only the settings hint is shown and the rest of the card is skipped.
    if (!Ctek.valid(car.ctekCode)) {
        HintText(stringResource(R.string.ctek_go_settings))
        return
    }
    // Keyed on carId and t, so records are loaded again only when the car changes or Ctek.tick
    // moves on, not on every recomposition.
    val recs = remember(carId, t) { Ctek.load(ctx, carId) }
    val last = recs.lastOrNull()
    if (last != null) {
        // The state decides both the colour and the wording below: 0 and 1 each get their own, and
        // any other value falls to the third colour and R.string.ctek_now.
        val st = Ctek.state(last.v)
        val col = when (st) {
            0 -> Color(0xFF2E9E5B)
            1 -> Color(0xFFE8A33D)
            else -> Color(0xFFD93A32)
        }
        // String.format uses the default locale, so the decimal separator follows the phone; for
        // example 12.634 V with 20.4 °C shows as 12.63 V and 20 °C.
        Text(
            "%.2f V · %d %% · %.0f °C".format(last.v, Ctek.soc(last.v), last.t),
            color = col, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            stringResource(when (st) { 0 -> R.string.ctek_ok; 1 -> R.string.ctek_soon; else -> R.string.ctek_now }),
            color = col, fontWeight = FontWeight.SemiBold
        )
        // The time shown is Ctek.lastReadAt for the car, not the timestamp of the last record;
        // prettyDateTime prints a dash for values of 0 or less.
        HintText(stringResource(R.string.ctek_last, prettyDateTime(Ctek.lastReadAt(carId))))
    } else HintText(stringResource(R.string.ctek_none))

    // The progress bar appears only on the card of the car being read; while another car is read
    // the button stays visible but disabled, because busy is then not null.
    if (busy?.first == carId) {
        HintText(stringResource(R.string.ctek_reading))
        // The lambda divides the percentage by 100 so the bar gets 0..1, and falls back to 0 if
        // busy has turned null by the time it is read.
        LinearProgressIndicator(
            progress = { (busy?.second ?: 0) / 100f },
            modifier = Modifier.fillMaxWidth()
        )
    } else {
        // Read now
        PSecondaryButton(
            stringResource(R.string.ctek_read),
            onClick = remember(ctx, car) { { ctekCardReadClick(ctx, car) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = busy == null
        )
    }

    // This message is independent of the button above and shows whenever Ctek.canUse reports
    // false.
    if (!Ctek.canUse(ctx)) {
        GommeMsg(stringResource(R.string.ctek_perm))
    }

    // Chart over a selectable range
    if (recs.size >= 2) {
        // Remembered without keys, so the chosen range survives reloads of recs; it starts at 7
        // days.
        var range by remember { mutableStateOf(7) } // days
        // Each option's key is a number of days, and that number is turned directly into the
        // cutoff below.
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
        // Cutoff counted back from the newest record, not from now: with range 7 and last.at =
        // 1_000_000_000, from = 1_000_000_000 − 604_800_000 = 395_200_000.
        val from = recs.last().at - range * 24L * 60L * 60L * 1000L
        // from depends only on recs and range, so these two keys are enough to keep the filtered
        // list in step.
        val shown = remember(recs, range) { recs.filter { it.at >= from } }
        // The chart also gets the range setter, so the full-screen dialog can change the range
        // that this card filters by.
        CtekChart(shown, range) { range = it }
        // Statistics are computed over the shown range only; a null result hides the whole block.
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
                    // toInt truncates toward zero and negatives become 0, so −1.7 days is shown as
                    // 0.
                    Text(stringResource(R.string.ctek_s_days, it.toInt().coerceAtLeast(0)))
                }
            }
        }
    }
}

fun ctekCardBusyFraction(busy: Triple<*, *, *>): Float {
    return (busy.second as Number).toFloat()
}

/**
 * Keeps the read button's remembered click lambda to a single named call.
 */
fun ctekCardReadClick(ctx: Context, car: Car): Unit {
    Ctek.read(ctx, car)
    return Unit
}

private fun ctekCardRange(rangeDelegate: MutableState<Int>): Int {
    return rangeDelegate.value
}

private fun setCtekCardRange(rangeDelegate: MutableState<Int>, newValue: Int) {
    rangeDelegate.value = newValue
}

fun ctekCardRangeChanged(rangeDelegate: MutableState<Int>, value: Int): Unit {
    setCtekCardRange(rangeDelegate, value)
    return Unit
}

fun ctekCardRangeSelected(rangeDelegate: MutableState<Int>, value: Int): Unit {
    setCtekCardRange(rangeDelegate, value)
    return Unit
}

/**
 * Holds the CTEK on/off switch state for the settings body; it is read from CtekOn.on once when
 * the card enters composition.
 */
@Composable
fun CtekSettingsCard() {
    val ctx = LocalContext.current
    // The remember has no key, so later changes to CtekOn.on made elsewhere do not reach this
    // state; ctekUseChanged writes both.
    val onDelegate = remember { mutableStateOf(CtekOn.on) }
    PCard {
        ctekSettingsCardBody(ctx, onDelegate)
    }
}

private fun ctekSettingsOn(onDelegate: MutableState<Boolean>): Boolean {
    return onDelegate.value
}

private fun setCtekSettingsOn(onDelegate: MutableState<Boolean>, value: Boolean) {
    onDelegate.value = value
}

/**
 * Settings body: the CTEK switch, then for each car either its code summary with ESP and forget
 * buttons or the code entry, and finally the background-read switch.
 */
@Composable
fun ColumnScope.ctekSettingsCardBody(ctx: Context, onDelegate: MutableState<Boolean>) {
    // Shared starting value for both dialog flags of each car, so every car starts with its
    // dialogs closed.
    val initial = false
    CardTitle(stringResource(R.string.ctek_title))
    val useLabel = stringResource(R.string.ctek_use)
    // Reading the state here makes the body recompose when the switch changes.
    val useOn = ctekSettingsOn(onDelegate)
    SwitchRow(useLabel, useOn, onChange = { value ->
        ctekUseChanged(onDelegate, value)
    }, hint = stringResource(R.string.ctek_use_hint))
    // The car list and the background switch are only shown while Ctek is enabled.
    if (!(ctekSettingsOn(onDelegate))) return
    // Each car gets its own block; a blank name falls back to the model.
    Repo.data.cars.forEach { car ->
        val carName = car.name.ifBlank { car.model }
        Text(carName, fontWeight = FontWeight.SemiBold)
        if (Ctek.valid(car.ctekCode)) {
            // Only the last four characters of the normalised code are shown.
            HintText(stringResource(R.string.ctek_code_set, Ctek.norm(car.ctekCode).takeLast(4)))
            // Confirmation dialog flags, reset whenever the car id changes.
            val forgetDelegate = remember(car.id) { mutableStateOf(initial) }
            // Keyed on car.id like the forget flag, so each car's dialogs open independently.
            val espDelegate = remember(car.id) { mutableStateOf(initial) }
            ButtonRow {
                ctekButtonRowContent(espDelegate, forgetDelegate)
            }
            // The ESP dialog has only a close button; its body lists the setup values for this
            // car.
            if (ctekEspShown(espDelegate)) AlertDialog(onDismissRequest = {
                ctekEspDismiss(espDelegate)
            }, confirmButton = {
                ctekEspConfirmButton(espDelegate)
            }, title = { Text(stringResource(R.string.ctek_esp_title)) }, text = {
                ctekEspConfirmText(car)
            })
            // The forget dialog has a confirm button that removes the code and a cancel button
            // that only closes it.
            if (ctekForgetShown(forgetDelegate)) AlertDialog(onDismissRequest = {
                ctekForgetDismiss(forgetDelegate)
            }, confirmButton = {
                ctekForgetConfirm(car, forgetDelegate)
            }, dismissButton = {
                ctekForgetDismissButton(forgetDelegate)
            }, text = { Text(stringResource(R.string.ctek_forget_text)) })
        } else {
            // A car without a valid code gets the scan and manual entry form instead of the
            // buttons.
            CtekCodeEntry(car.id)
        }
    }
    // This state is composed only after the early return above, so turning CTEK off and on again
    // drops it and reads CtekBg.on afresh.
    val bgDelegate = remember { mutableStateOf(CtekBg.on) }
    val bgLabel = stringResource(R.string.ctek_bg)
    val bgOn = ctekBgOn(bgDelegate)
    SwitchRow(bgLabel, bgOn, onChange = { value ->
        ctekBgChanged(ctx, bgDelegate, value)
    }, hint = stringResource(R.string.ctek_bg_hint))
}

/**
 * The local state recomposes the settings card, and CtekOn.on keeps the choice for the next time
 * CtekSettingsCard reads it.
 */
fun ctekUseChanged(onDelegate: MutableState<Boolean>, value: Boolean): Unit {
    setCtekSettingsOn(onDelegate, value)
    CtekOn.on = value
    return Unit
}

private fun ctekForgetShown(forgetDelegate: MutableState<Boolean>): Boolean {
    return forgetDelegate.value
}

private fun setCtekForgetShown(forgetDelegate: MutableState<Boolean>, value: Boolean) {
    forgetDelegate.value = value
}

private fun ctekEspShown(espDelegate: MutableState<Boolean>): Boolean {
    return espDelegate.value
}

private fun setCtekEspShown(espDelegate: MutableState<Boolean>, value: Boolean) {
    espDelegate.value = value
}

/** Buttons of a car that has a CTEK code: the ESP relay setup and forgetting the CTEK. */
@Composable
private fun ctekButtonRowContent(espDelegate: MutableState<Boolean>, forgetDelegate: MutableState<Boolean>) {
    // Both buttons only raise a flag; the dialogs themselves are composed by ctekSettingsCardBody
    // when it sees the flag.
    PSecondaryButton(stringResource(R.string.ctek_esp_title), { setCtekEspShown(espDelegate, true) })
    PSecondaryButton(stringResource(R.string.ctek_forget), { setCtekForgetShown(forgetDelegate, true) })
}

private fun ctekEspDismiss(espDelegate: MutableState<Boolean>) = setCtekEspShown(espDelegate, false)

@Composable
private fun ctekEspConfirmButton(espDelegate: MutableState<Boolean>) {
    // Closing is the only action of this dialog.
    TextButton(onClick = { setCtekEspShown(espDelegate, false) }) { Text(stringResource(R.string.close)) }
}

@Composable
private fun ctekEspConfirmText(car: Car) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { CtekEspSetup(car) }
}

private fun ctekForgetDismiss(forgetDelegate: MutableState<Boolean>) = setCtekForgetShown(forgetDelegate, false)

/** Forgets the car's CTEK: code and address go, the background read is rescheduled. */
@Composable
private fun ctekForgetConfirm(car: Car, forgetDelegate: MutableState<Boolean>) {
    // The context is read during composition because LocalContext cannot be read inside the click
    // handler.
    val ctx = LocalContext.current
    // The car is fetched again by id so the copy saved is the stored one rather than the object
    // passed in; any failure of CtekBg.schedule is swallowed after the save and the dialog flag
    // have already been applied.
    TextButton(onClick = {
        Repo.car(car.id)?.let { Repo.saveCar(it.copy(ctekCode = "", ctekMac = "")) }
        RunLog.i("ctek", "CTEK oublié pour ${car.name}")
        setCtekForgetShown(forgetDelegate, false)
        runCatching { CtekBg.schedule(ctx, "CTEK oublié") }
    }) { Text(stringResource(R.string.ctek_forget)) }
}

@Composable
private fun ctekForgetDismissButton(forgetDelegate: MutableState<Boolean>) {
    TextButton(onClick = { setCtekForgetShown(forgetDelegate, false) }) { Text(stringResource(R.string.cancel)) }
}

private fun ctekBgOn(bgDelegate: MutableState<Boolean>): Boolean = bgDelegate.value

/** Stores the background-read switch and (re)schedules or stops the background work. */
private fun ctekBgChanged(ctx: Context, bgDelegate: MutableState<Boolean>, value: Boolean) {
    // The switch state, the stored setting and the log entry are all updated before
    // CtekBg.schedule runs, so the scheduler is called after the new value is in CtekBg.on.
    bgDelegate.value = value
    CtekBg.on = value
    RunLog.i("ctek", "Lecture CTEK en arrière-plan " + if (value) "activée" else "coupée")
    CtekBg.schedule(ctx, "réglage")
}

/**
 * Saisie du code CTEK d'une voiture : lecture au code-barres ou saisie
 * manuelle, puis enregistrement et première lecture.
 */
@Composable
private fun CtekCodeEntry(carId: String) {
    val ctx = LocalContext.current
    // With an unknown car id no entry form is shown.
    val car = Repo.car(carId) ?: return
    // Holds the code typed by hand or filled in by a successful scan; neither is saved until the
    // save button is pressed.
    var code by remember { mutableStateOf("") }

    HintText(stringResource(R.string.ctek_code_hint))
    // Holds the last scan error; it is cleared at the start of each scan so an old message does
    // not stay.
    var scanMsg by remember { mutableStateOf("") }

    // Lecteur de code-barres Google intégré : aucune permission à demander.
    val scanBtn = stringResource(R.string.ctek_scan)
    PButton(scanBtn,
        { scanMsg = ""
            try {
                // The scanner is limited to FORMAT_CODE_128.
                val opts = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_CODE_128, 0).build()
                val scanner = GmsBarcodeScanning.getClient(ctx, opts)
                // startScan returns a Play services Task; its listeners report back later and
                // write into the remembered states, which recomposes the form.
                scanner.startScan()
                    .addOnSuccessListener { barcode ->
                        val c = Ctek.fromBarcode(barcode.rawValue)
                        if (c != null) {
                            code = c
                            RunLog.i("ctek", "Code du CTEK lu au code-barres")
                        } else {
                            scanMsg = ctx.getString(R.string.ctek_scan_bad)
                            RunLog.w("ctek", "Code-barres lu mais pas un code CTEK " +
                                "(${barcode.rawValue?.length ?: 0} caractères)")
                        }
                    }
                    .addOnFailureListener { e ->
                        scanMsg = ctx.getString(R.string.ctek_scan_fail)
                        RunLog.w("ctek", "Lecteur de code-barres : ${e.javaClass.simpleName}")
                    }
            } catch (e: Throwable) {
                scanMsg = ctx.getString(R.string.ctek_scan_fail)
            }
        }, Modifier.fillMaxWidth())
    if (scanMsg.isNotEmpty()) HintText(scanMsg)

    // Free text field; the code is checked only for the hint and the save button below.
    OutlinedTextField(code, { code = it },
        label = { Text(stringResource(R.string.ctek_code_label)) },
        modifier = Modifier.fillMaxWidth(), singleLine = true)
    // For non-blank invalid input the hint reports how long the normalised code is.
    if (code.isNotBlank() && !Ctek.valid(code))
        HintText(stringResource(R.string.ctek_code_bad, Ctek.norm(code).length))

    val saveBtn = stringResource(R.string.ctek_code_save)
    // The last argument enables the button only for a valid code, so an invalid one can never be
    // saved.
    PButton(saveBtn, {
        // The normalized code is stored, and ctekMac is reset to empty on every save, so the new
        // CTEK is found again by its first read.
        Repo.saveCar(car.copy(ctekCode = Ctek.norm(code), ctekMac = ""))
        // The car is fetched again after saving so the first read uses the stored copy with the
        // normalised code and empty ctekMac.
        RunLog.i("ctek", "CTEK ajouté à ${car.name}")
        // Première lecture avec la voiture telle qu'enregistrée.
        Repo.car(carId)?.let { Ctek.read(ctx, it) }
    }, Modifier.fillMaxWidth(), Ctek.valid(code))
}

/**
 * Card chart: keeps the legend, focus, time window, vertical viewport and picked time, derives
 * thinned points and scaled series from them, and opens the same data full screen in a dialog.
 */
@Composable
private fun CtekChart(
    recs: List<Ctek.Rec>,
    range: Int = 7,
    onRange: (Int) -> Unit = {}
) {
    // Fewer than two records give no line to draw.
    if (recs.size < 2) return
    // Hidden series and focus start from CtekPlot.hidden and CtekPlot.focus; toggles made here
    // change only this local state.
    val hiddenS = remember { mutableStateOf(CtekPlot.hidden) }
    var hidden by hiddenS
    val focusS = remember { mutableStateOf(CtekPlot.focus) }
    var focus  by focusS
    val fullS = remember { mutableStateOf(false) }
    var full   by fullS
    val a0 = recs.first().at
    // b0 is at least a0 + 1, so the divisions by b0 − a0 below never divide by zero, even when
    // both records share one timestamp.
    val b0 = recs.last().at.coerceAtLeast(recs.first().at + 1)
    // Keyed on recs: a new record list, for example after a range change, resets the time window
    // to the full span.
    val winS = remember(recs) { mutableStateOf(a0 to b0) }
    var win        by winS
    // Scales are taken from the whole thinned list so that zooming in time keeps each series' y
    // range fixed.
    val scales = remember(recs) { CtekPlot.series(CtekPlot.thin(recs)) }
    // Points are first cut to the time window and then thinned, so zooming in shows more detail.
    val pts    = remember(recs, win) { CtekPlot.thin(CtekPlot.window(recs, win.first, win.second)) }
    // Each windowed series takes lo and hi from the full-range scale at the same index, which
    // requires CtekPlot.series to return its series in the same order both times.
    val ss     = remember(pts, scales) {
        CtekPlot.series(pts).mapIndexed { i, s ->
            s.copy(lo = scales[i].lo, hi = scales[i].hi)
        }
    }
    // Vertical viewport as a 0..1 fraction; 0 to 1 means unzoomed, and it resets when recs
    // changes.
    val yvS = remember(recs) { mutableStateOf(0f to 1f) }
    var yv    by yvS
    // ChartZoom.yRange narrows each series' lo..hi to the current vertical viewport.
    val ssV   = remember(ss, yv) {
        ss.map { s ->
            val r = ChartZoom.yRange(s.lo, s.hi,
                ChartZoom.Vp(y0 = yv.first, y1 = yv.second))
            s.copy(lo = r.first, hi = r.second)
        }
    }
    // rememberUpdatedState lets gesture code read the latest viewport through vpS.value without
    // its pointer input restarting; with a0 = 0, b0 = 1000 and win = 250..750, x0 = 0.25 and x1 =
    // 0.75.
    val vpS = rememberUpdatedState(
        ChartZoom.Vp(
            x0 = (win.first  - a0).toFloat() / (b0 - a0),
            x1 = (win.second - a0).toFloat() / (b0 - a0),
            y0 = yv.first, y1 = yv.second
        )
    )
    // Maps a normalised viewport back onto the time window and the y range
    val onVp: (ChartZoom.Vp) -> Unit = { v ->
        win = (a0 + (v.x0 * (b0 - a0)).toLong()) to (a0 + (v.x1 * (b0 - a0)).toLong())
        yv = v.y0 to v.y1
    }
    // The chart counts as unzoomed only when the window covers the full span and the vertical
    // viewport is exactly 0..1.
    val zoomed = !(win.first <= a0 && win.second >= b0 && yv == 0f to 1f)
    // These lambdas can be remembered without keys because they write through the remembered
    // states, which never change identity.
    val setFocus: (String) -> Unit = remember { { k -> focus = k } }
    // The picked time is cleared whenever recs changes.
    val picked = remember(recs) { mutableStateOf<Long?>(null) }
    val setShown: (String, Boolean) -> Unit = remember {
        { k, on -> hidden = if (on) hidden - k else hidden + k }
    }
    val clearFocus: () -> Unit = remember { { focus = "" } }

    // ChartArea calls clearFocus to drop the series focus.
    ChartArea(onClear = clearFocus) {
        ctekChartArea(setFocus = setFocus, setShown = setShown, zoomed = zoomed,
            win = winS, a0 = a0, b0 = b0, yv = yvS,
            hidden = hiddenS, focus = focusS, full = fullS,
            pts = pts, picked = picked, recs = recs,
            vpS = vpS, onVp = onVp, ssV = ssV)
    }

    // usePlatformDefaultWidth = false lets the dialog use the whole screen width; the dialog
    // shares pts, ssV, vpS and onVp with the card but keeps its own legend, focus and pick state.
    if (full) Dialog(
        onDismissRequest = remember { { full = false } },
        properties = DialogProperties(
            usePlatformDefaultWidth = false)
    ) {
        CtekChart(
            recs = recs, pts = pts, range = range, onRange = onRange, zoomed = zoomed,
            a0 = a0, b0 = b0, vpS = vpS, onVp = onVp, ssV = ssV, full = fullS
        )
    }
}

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
    // Legend of the card chart: a checkbox per series toggles hidden, and tapping a label focuses
    // that series.
    CtekLegend(
        hidden.value, focus.value, setFocus,
        setShown,
    )
    // Supplies a lambda through LocalChartOpen that opens the full-screen dialog by setting full.
    CompositionLocalProvider(LocalChartOpen provides remember { { full.value = true } }) {
        ChartBox {
          // the cursor is only drawn while the picked time lies inside the visible window
          val cursor = picked.value?.takeIf { it >= win.value.first && it <= win.value.second }
          // Here axes is false, so drawCanvasPlot leaves no margins and the plot spans the whole
          // width, which the linear tap mapping below relies on.
          CtekCanvas(
            recs = pts,
            ss = ssV,
            hidden = hidden.value, focus = focus.value,
            axes = false,
            modifier = Modifier.fillMaxWidth()
                .height(160.dp)
                .pointerInput(pts, win.value) {
                    // A double tap resets both the time window and the vertical viewport; a single
                    // tap maps x linearly onto the window: with window 0..1000 and a tap at x = 80
                    // on a width of 400, picked = 200.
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
    // The readout uses the record in the windowed, thinned points that lies nearest in time to the
    // picked instant.
    val pr = pk?.let { p -> pts.minByOrNull { abs(it.at - p) } }
    if (pr != null) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(prettyDateTime(pr.at), fontWeight = FontWeight.SemiBold)
            // CtekPlot.readout gets the hidden set, and each line takes the colour of its series.
            CtekPlot.readout(pr, hidden.value).forEach { (key, t) ->
                Text(t, color = CtekPlot.color(key), fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // button that resets the zoom to the full range
    if (zoomed) {
        // Remembered on the states and the span, so the same reset lambda is kept while these stay
        // the same.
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

/**
 * Full-screen chart shown in the dialog: controls (title, close, range, legend, reset, readout)
 * next to or above a chart with axes, laid out by screen orientation.
 */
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
    vpS: State<ChartZoom.Vp>,
    onVp: (ChartZoom.Vp) -> Unit,
    ssV: List<CtekPlot.Series>,
    full: MutableState<Boolean>,
) {
    // This chart's legend, focus, window, vertical viewport and pick state are its own and start
    // fresh each time the dialog opens.
    val hiddenS = remember { mutableStateOf(setOf<String>()) }
    var hidden by hiddenS
    val focusS = remember { mutableStateOf("") }
    var focus by focusS
    val winS = remember { mutableStateOf(a0 to b0) }
    var win by winS
    val yvS = remember { mutableStateOf(0f to 1f) }
    var yv by yvS
    val pickedS = remember { mutableStateOf<Long?>(null) }
    var picked by pickedS
    // These lambdas are recreated on each recomposition; they write through the remembered states,
    // so the new copies act on the same data.
    val setFocus: (String) -> Unit = { focus = it }
    val setShown: (String, Boolean) -> Unit = { k, on ->
        hidden = if (on) hidden - k else hidden + k
    }
    val clearFocus: () -> Unit = { focus = "" }

    // The record closest in time to the picked instant.
    val cpt = picked
    // The nearest record in time to the picked instant feeds both the readout and the cursor
    // position.
    val sel = if (cpt == null) null else pts.minByOrNull { abs(it.at - cpt) }
    // The controls also hold the range choice, whose changes go back to the card through onRange.
    val controls: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.ctek_title),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // full is the card's state, so closing here dismisses the dialog.
            TextButton(onClick = { full.value = false }) {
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
            // The reset clears this chart's own window and viewport and also reports a default
            // viewport through onVp, which writes the card's window and y range.
            TextButton(onClick = {
                win = a0 to b0
                yv = 0f to 1f
                onVp(ChartZoom.Vp())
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
            // With nothing picked a hint takes the place of the readout.
            HintText(stringResource(R.string.ctek_g_pick))
        }
    }
    val chart: @Composable (Modifier) -> Unit = { mod ->
        ctekChartBody(sel, pts, winS, a0, b0, yvS, pickedS, recs, vpS, onVp, ssV, hiddenS, focusS, mod)
    }
    val cfg = LocalConfiguration.current
    // Tapping the background clears the series focus.
    val bgTap = Modifier.pointerInput(Unit) {
        detectTapGestures(onTap = { clearFocus() })
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        ctekChartPane(cfg, bgTap, chart, controls)
    }
}

/** Chart body: pointer gestures and zoom on top of the canvas, drawn over the current time window. */
@Composable
private fun ctekChartBody(
    sel: Ctek.Rec?,
    pts: List<Ctek.Rec>,
    win: MutableState<Pair<Long, Long>>,
    a0: Long,
    b0: Long,
    yv: MutableState<Pair<Float, Float>>,
    picked: MutableState<Long?>,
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
    // Restarts whenever the points, hidden set, window or vertical viewport change, so
    // ChartPickHandler always works on current values and writes the picked time.
    val base = m.pointerInput(pts, hidden.value, win.value, yv.value) {
        with(ChartPickHandler(a0, b0, win, yv, pts, hidden, picked)) { invoke() }
    }
    // chartZoom gets the current viewport through vp.value and reports changes through onVp.
    val mod = base.chartZoom(
        recs,
        true,
        { vp.value },
        onVp,
    )
    // Axes are on here, and the cursor sits at the nearest record's time rather than at the raw
    // picked instant.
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
    // Landscape is decided by the screen size in dp: width greater than height.
    if (cfg.screenWidthDp > cfg.screenHeightDp) {
        Row(
            Modifier.fillMaxSize().then(bgTap).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The controls get a fixed 260 dp column that scrolls when it is too short for them.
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
            // The chart takes all of the remaining width.
            chart(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        Column(
            Modifier.fillMaxSize().then(bgTap).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            controls()
            // In portrait the chart takes the height left between the controls and the hint.
            chart(Modifier.fillMaxWidth().weight(1f))
            HintText(stringResource(R.string.ctek_g_full_hint2))
        }
    }
}

// The legend row of series checkboxes and the canvas that draws the plot.
@Composable
private fun CtekLegend(hidden: Set<String>, focus: String, onFocus: (String) -> Unit,
                       onShow: (String, Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Fixed series keys in legend order; they are the same keys used in hidden and focus.
        listOf("v", "pc", "t").forEach { k ->
            val on = k !in hidden
            // Checking a box shows its series and unchecking hides it.
            Checkbox(on, { onShow(k, it) })
            val label = stringResource(when (k) { "v" -> R.string.ctek_g_v; "pc" -> R.string.ctek_g_pc
                                                   else -> R.string.ctek_g_t })
            // A hidden series keeps its label, dimmed to 40 % alpha.
            val col = CtekPlot.color(k).copy(alpha = if (on) 1f else 0.4f)
            Text(
                label,
                // Tapping a label shows its series if hidden and focuses it.
                Modifier.clickable {
                    // A hidden series is shown first so that the focus never lands on a line that
                    // is not drawn.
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
 * Canvas wrapper: passes the plot to drawCanvasPlot and adds a vertical line at the cursor time.
 */
@Composable
private fun CtekCanvas(
    recs: List<Ctek.Rec>, ss: List<CtekPlot.Series>, hidden: Set<String>,
    focus: String, axes: Boolean, modifier: Modifier,
    va: Long = recs.first().at, vb: Long = recs.last().at,
    cursor: Long? = null,
) {
    // The colour is read here because MaterialTheme can only be read during composition, not
    // inside the Canvas draw block.
    val ink = MaterialTheme.colorScheme.onSurface
    Canvas(modifier) {
        val yStr = ink.copy(alpha = .6f)
        val uAt: (Pair<Double, Long>) -> Float = {
            val frac = (it.second - va) / (vb - va).toFloat()
            7.dp.toPx() + frac * (size.width - 20f)
        }
        drawCanvasPlot(va, vb, ss, hidden, recs, cursor, focus, ink, axes, this)
        // Vertical marker at the cursor time, if any.
        cursor?.let {
            val x = uAt(0.0 to it)
            drawLine(yStr, Offset(x, 0f), Offset(x, size.height))
        }
    }
}

/** CTEK-Fortschritt als Chip: "🔋 71 %". Zeigt nichts, solange busy leer ist. */
@Composable
fun CtekStatusChip() {
    // Draws nothing while no read is running; second holds the percentage shown.
    val b = Ctek.busy.value ?: return          // second = Fortschritt 0..100
    Text("\uD83D\uDD0B ${b.second} %", style = MaterialTheme.typography.labelMedium)
}

/** Zeitstempel für die Anzeige. */
internal fun prettyDateTime(ms: Long): String =
    if (ms <= 0L) "–"
    else SimpleDateFormat(PhoneTime.dateHm(true), Locale.getDefault()).format(Date(ms))

/**
 * Pinch und Zwei-Finger-Pan in einer Geste. [onPinch] bekommt den Skalierfaktor,
 * die x-Position des Schwerpunkts und das Pan-Delta in x relativ zum letzten Event.
 */
private fun Modifier.pinchTime(key: Any?, onPinch: (Float, Float, Float) -> Unit): Modifier =
    pointerInput(key) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
                if (event.changes.count { it.pressed } >= 2) {
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid(useCurrent = true)
                    if (zoom != 1f || pan.x != 0f) onPinch(zoom, centroid.x, pan.x)
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
        }
    }

/** ESP-Einrichtung: Ordner, Benutzer, Zertifikat-Fingerprint und Profil-Code,
 *  jeweils kopierbar; dazu der letzte ESP-Abruf. Ohne konfiguriertes NAS nur
 *  ein Hinweis. */
@Composable
private fun CtekEspSetup(car: Car) {
    // Holds the clipboard used by the copy buttons.
    val clip = LocalClipboardManager.current
    HintText(stringResource(R.string.ctek_esp_hint))
    // Without a configured NAS only the notice is shown.
    if (!Prefs.nasConfigured) {
        GommeMsg(stringResource(R.string.ctek_esp_nonas))
        return
    }
    // Remembered once, so the folder value does not change while the dialog stays open.
    val folder = remember { CtekEsp.folderUrl(Prefs.nasUrl1, SyncEngine.sharedDir()) }
    val rows = listOf(
        R.string.ctek_esp_folder to folder,
        R.string.ctek_esp_user to Prefs.nasUser,
        R.string.ctek_esp_cert to Prefs.nasCertSha256,
        R.string.ctek_esp_code to car.ctekCode
    )
    // Rows with blank values are skipped, so an unset user or fingerprint leaves no empty row.
    for ((lbl, v) in rows) {
        if (v.isBlank()) continue
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(lbl), style = MaterialTheme.typography.labelMedium)
                Text(v, style = MaterialTheme.typography.bodySmall, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            // Copies the full value even though the text above may be cut to two lines.
            TextButton(onClick = { clip.setText(AnnotatedString(v)) }) { Text("\uD83D\uDCCB") }
        }
    }
    // A time of 0 or less means the ESP has never fetched anything and picks the never message.
    val at = Ctek.espAt(car.id)
    HintText(if (at > 0) stringResource(R.string.ctek_esp_last, prettyDateTime(at))
             else stringResource(R.string.ctek_esp_never))
}

// Paints the Ctek plot: voltage bands, axes with ticks, the series lines,
// the cursor and the readout boxes next to it.
private fun drawCanvasPlot(
    from: Long,
    to: Long,
    series: List<CtekPlot.Series>,
    hidden: Set<String>,
    recs: List<Ctek.Rec>,
    cursor: Long?,
    focus: String,
    ink: Color,
    axes: Boolean,
    draw: DrawScope
) {
    // Paints one chart frame into draw from the series, records, hidden set, cursor and focus it
    // is given, keeping margins for axes only when axes is true.
    val a = from
    // b is at least a + 1, so an empty time span still gives a non-zero width.
    val b = to.coerceAtLeast(a + 1)
    val shown = series.filter { it.key !in hidden }
    // Every shown series except voltage gets its own axis on the right.
    val axCount = shown.count { it.key != "v" }
    val axW = if (axes) draw.run { 46.dp.toPx() } else 0f
    // Space kept on the right for those axes, at least one axis wide: with two of them at density
    // 2 it is 184 px, and with axW = 92 px and a 1000 px canvas the plot is 724 px wide.
    val leftX = if (axes) draw.run { 46.dp.toPx() } * axCount.coerceAtLeast(1) else 0f
    val padB = if (axes) draw.run { 34.dp.toPx() } else 0f
    val padT = if (axes) draw.run { 8.dp.toPx() } else 0f
    val w = draw.size.width - axW - leftX
    val h = draw.size.height - padT - padB
    // A canvas too small for the margins draws nothing.
    if (w <= 0 || h <= 0) return
    // The coloured voltage bands are drawn only while the voltage series is shown, since they use
    // its scale.
    val refSeries = series.firstOrNull { it.key == "v" && it.key !in hidden }
    if (refSeries != null) {
        // The 12.4 V and 12.2 V lines are clamped into the plot, so a band whose level lies
        // outside the scale shrinks to zero height.
        val yHi = plotY(padT, h, refSeries, 12.4f).coerceIn(padT, padT + h)
        val yLo = plotY(padT, h, refSeries, 12.2f).coerceIn(padT, padT + h)
        draw.drawRect(Color(0x182E9E5B), Offset(axW, padT), Size(w, yHi - padT))           // above 12.4
        draw.drawRect(Color(0x18E8A33D), Offset(axW, yHi), Size(w, yLo - yHi))             // 12.2-12.4
        draw.drawRect(Color(0x18D93A32), Offset(axW, yLo), Size(w, padT + h - yLo))        // below 12.2
    }
    val p = Paint().apply {
        isAntiAlias = true
        textSize = draw.run { 11.dp.toPx() }
    }
    if (axes) {
        val gridC = ink.copy(alpha = 0.12f)
        // Spans over three days get day.month labels; shorter spans use the PhoneTime.dateHm()
        // pattern.
        val tf = SimpleDateFormat(if (b - a > 3 * 86_400_000L) "dd.MM" else PhoneTime.dateHm(), Locale.getDefault())
        p.color = ink.copy(alpha = 0.8f).toArgb()
        p.textAlign = Paint.Align.CENTER
        // Each time tick draws a vertical grid line and a label 14 dp below the bottom axis.
        CtekPlot.timeTicks(a, b).forEach { t ->
            val xx = plotX(axW, w, a, b, t)
            draw.drawLine(gridC, Offset(xx, padT), Offset(xx, padT + h))
            draw.drawContext.canvas.nativeCanvas.drawText(tf.format(Date(t)), xx, padT + h + draw.run { 14.dp.toPx() }, p)
        }
        draw.drawLine(ink.copy(alpha = 0.4f), Offset(axW, padT + h), Offset(axW + w, padT + h))
        var ai = 0
        // Voltage takes the left axis; other series stack to the right at axW + w plus 46 dp for
        // each right axis already placed, so the first right axis sits on the plot's edge.
        shown.forEach { s ->
            val ax = if (s.key == "v") axW else axW + w + draw.run { 46.dp.toPx() } * ai
            val leftSide = s.key == "v"
            if (!leftSide) ai++
            p.color = CtekPlot.color(s.key).copy(alpha = (if (focus.isEmpty() || focus == s.key) 1f else 0.45f)).toArgb()
            p.textAlign = if (leftSide) Paint.Align.RIGHT else Paint.Align.LEFT
            draw.drawLine(CtekPlot.color(s.key).copy(alpha = 0.5f), Offset(ax, padT), Offset(ax, padT + h))
            CtekPlot.ticks(s.lo, s.hi).forEach { v ->
                val yy = plotY(padT, h, s, v)
                // Horizontal grid lines come only from the focused series, or the first shown one
                // when none is focused, so scales do not mix.
                if (s.key == (shown.firstOrNull { focus == it.key } ?: shown.first()).key) draw.drawLine(gridC, Offset(axW, yy), Offset(axW + w, yy))
                // Tick marks point outward, left for voltage and right for the others.
                draw.drawLine(CtekPlot.color(s.key), Offset(ax, yy), Offset(ax + draw.run { (if (leftSide) -4 else 4).dp.toPx() }, yy))
                val lab = if (s.key == "v") "%.1f".format(v) else CtekPlot.fmt(s.key, v)
                draw.drawContext.canvas.nativeCanvas.drawText(lab, ax + draw.run { (if (leftSide) -6 else 6).dp.toPx() }, yy + draw.run { 4.dp.toPx() }, p)
            }
            // The unit label sits 28 dp below the plot under its axis.
            draw.drawContext.canvas.nativeCanvas.drawText(CtekPlot.unit(s.key), ax + draw.run { (if (leftSide) -6 else 6).dp.toPx() }, padT + h + draw.run { 28.dp.toPx() }, p)
        }
    }
    // The cursor is drawn only when it lies inside the span.
    if (cursor != null && cursor in a..b) {
        val cx = plotX(axW, w, a, b, cursor)
        draw.drawLine(ink.copy(alpha = 0.6f), Offset(cx, padT), Offset(cx, padT + h), strokeWidth = 2f)
        // The nearest record index is reused for each shown series, which requires every series'
        // ys to follow the order and length of recs.
        val r = if (recs.isEmpty()) null else recs.indices.minByOrNull { abs(recs[it].at - cursor) }
        r?.let { i -> shown.forEach { s -> draw.drawCircle(CtekPlot.color(s.key), draw.run { 5.dp.toPx() }, Offset(cx, plotY(padT, h, s, s.ys[i]).coerceIn(padT, padT + h))) } }
    }
    // Series lines are clipped to the plot area; the focused series is drawn last
    val nright = axW + w; val nbottom = padT + h; val ntop = padT; val nleft = axW
    // Clip to the plot rectangle so lines outside the zoomed range do not cover the axes.
    val clip = ClipOp.Intersect
    val dc: DrawContext = draw.drawContext
    val sv = dc.size
    // The canvas is saved before clipping and restored in finally, together with the saved size,
    // so later drawing is not clipped.
    dc.canvas.save()
    try {
        dc.transform.clipRect(nleft, ntop, nright, nbottom, clip)
        // Sorting on a Boolean puts false first, so the focused series is drawn last and ends up
        // on top.
        val byKey = shown.sortedBy { it.key == focus }
        byKey.forEach { s ->
            val path = Path()
            recs.forEachIndexed { i, r ->
                val px = plotX(axW, w, a, b, r.at)
                val py = plotY(padT, h, s, s.ys[i])
                // The path starts at the first record and joins every later one in order.
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            val c = CtekPlot.color(s.key)
            // Without focus every line is 3 px; with focus the focused line is 6 px and the others
            // are 2 px at 30 % alpha.
            if (focus.isEmpty()) draw.drawPath(path, c, style = Stroke(3f))
            else if (focus == s.key) draw.drawPath(path, c, style = Stroke(6f))
            else draw.drawPath(path, c.copy(alpha = 0.3f), style = Stroke(2f))
        }
    } finally { dc.canvas.restore(); dc.size = sv }
    // Readout boxes beside the cursor, spread vertically so they don't overlap
    if (axes && cursor != null && cursor in a..b) {
        val r = if (recs.isEmpty()) null else recs.indices.minByOrNull { abs(recs[it].at - cursor) }
        r?.let { i ->
            val cx = plotX(axW, w, a, b, cursor)
            val tp = Paint().apply { isAntiAlias = true; textSize = draw.run { 13.dp.toPx() }; typeface = Typeface.DEFAULT_BOLD }
            val rec = recs[i]
            data class Row(val key: String, val y: Float, val text: String)
            // Each box starts at its series' value at the cursor, clamped into the plot, with its
            // text taken from CtekPlot.readout.
            val rows = shown.map { s ->
                Row(
                    s.key,
                    plotY(padT, h, s, s.ys[i]).coerceIn(padT, padT + h),
                    CtekPlot.readout(rec, hidden).firstOrNull { it.first == s.key }?.second ?: ""
                )
            }
            val rowH = draw.run { 20.dp.toPx() }
            val desired = rows.map { it.y }
            // CtekPlot.spread moves the desired y positions apart by at least a row height,
            // keeping them within half a row of the top and bottom edges.
            val ys = CtekPlot.spread(desired, rowH, padT + rowH / 2, padT + h - rowH / 2)
            rows.forEachIndexed { ri, row ->
                val txt = row.text
                val padX = draw.run { 3.5f.dp.toPx() }
                val swW = draw.run { 5.dp.toPx() }
                // Box width is the text plus three paddings and two swatch widths, room for the
                // dot and the gaps.
                val tw = tp.measureText(txt) + padX * 3 + swW * 2
                // A box goes to the right of the cursor if it fits before the plot's right edge;
                // otherwise it goes to the left.
                val right = cx + draw.run { 10.dp.toPx() } + tw <= axW + w
                val bx = if (right) cx + draw.run { 10.dp.toPx() } else cx - draw.run { 10.dp.toPx() } - tw
                val by = ys[ri] - rowH / 2
                draw.drawRoundRect(Color(0xF0FFFFFF), Offset(bx, by), Size(tw, rowH), CornerRadius(draw.run { 6.dp.toPx() }))
                draw.drawRoundRect(CtekPlot.color(row.key), Offset(bx, by), Size(tw, rowH), CornerRadius(draw.run { 6.dp.toPx() }), style = Stroke(1.5f))
                tp.color = CtekPlot.color(row.key).toArgb()
                draw.drawCircle(CtekPlot.color(row.key), padX, Offset(bx + swW + padX, by + rowH / 2))
                // Dividing the text size by 2.8 shifts the baseline down so the text sits near the
                // middle of the row.
                draw.drawContext.canvas.nativeCanvas.drawText(txt, bx + swW + padX * 3, by + rowH / 2 + tp.textSize / 2.8f, tp)
            }
        }
    }
}

/** x of instant [t] in a plot [w] wide starting at [left], over the span [a]..[b]. */
private fun plotX(left: Float, w: Float, a: Long, b: Long, t: Long): Float =
    left + (t - a).toFloat() / (b - a).coerceAtLeast(1L) * w

/** y of value [v] on the scale of [s], in a plot [h] high starting at [top]. */
private fun plotY(top: Float, h: Float, s: CtekPlot.Series, v: Float): Float =
    top + (1f - (v - s.lo) / (s.hi - s.lo)) * h
