/*
 * Builds the Compose UI for the RaceBox: a calibration section, the per-day card with recording
 * controls, and a connect card. Each composable reads observable state from RbRecorder,
 * RaceBoxBle, RbCalib, GoProBle and Prefs, so it redraws when that state changes. Buttons hand
 * control to RbRecorder (calibrate, start, stop, ignoreDrift) and RaceBoxBle.connect. The day body
 * shows RbCalibSection while idle, but during a recording only while a drift alert is raised. The
 * connect card asks for Bluetooth permissions before it offers to connect.
 */
package com.example.pitbox

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun RbCalibSection() {
    // The pattern from PhoneTime.hm() formats today's calibration time below.
    val hm = DateTimeFormatter.ofPattern(PhoneTime.hm())
    // A null value means there is no calibration for today, so the user is prompted to calibrate.
    // Otherwise first is used as a vector and second as epoch milliseconds.
    val cal = RbCalib.today()
    val busy = RbRecorder.calibBusy.value // beobachten, damit der Button beim Start neu zeichnet
    if (cal == null) {
        GommeMsg(stringResource(R.string.rbr_calib_needed), Mood.CALM)
        PButton(
            stringResource(if (busy) R.string.rbr_calib_busy else R.string.rbr_calib),
            { RbRecorder.calibrate() },
            Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    } else {
        val when_ = Instant.ofEpochMilli(cal.second).atZone(ZoneId.systemDefault()).format(hm)
        // The angle between the calibrated vector and the z axis (0, 0, 1); toInt truncates toward
        // zero, so 12.9 shows as 12.
        val deg = RbCalib.angle(cal.first, doubleArrayOf(0.0, 0.0, 1.0)).toInt()
        HintText(stringResource(R.string.rbr_calib_done, when_, deg))
        // While a drift alert is raised, two text buttons (recalibrate or ignore) replace the
        // full-width recalibrate button.
        if (RbRecorder.driftAlert.value) {
            HintText(stringResource(R.string.rbr_drift))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { RbRecorder.calibrate() }, enabled = !busy) {
                    Text(stringResource(R.string.rbr_recalib))
                }
                TextButton(onClick = { RbRecorder.ignoreDrift() }) {
                    Text(stringResource(R.string.rbr_drift_ignore))
                }
            }
        } else {
            // Nur wer eine Baseline hat, kann gegen sie abdriften.
            PSecondaryButton(
                stringResource(if (busy) R.string.rbr_calib_busy else R.string.rbr_recalib),
                { RbRecorder.calibrate() },
                Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
    }
    // This check runs whether or not a calibration exists for today; any shake value above 0.03
    // adds the warning.
    RbRecorder.calibResult.value?.let { c ->
        // zu starke Streuung während der Kalibrierung
        if (c.shake > 0.03) GommeMsg(stringResource(R.string.rbr_calib_shaky))
    }
    HintText(stringResource(R.string.rbr_calib_hint))
}

/** Die RaceBox-Karte eines Tages. */
@Composable
fun RaceBoxDayCard(dayId: String) {
    PCard {
        CardTitle(stringResource(R.string.rbr_title))
        RaceBoxDayBody(dayId)
    }
}

/** Inhalt der RaceBox-Karte eines Tages. */
@Composable
fun RaceBoxDayBody(dayId: String) {
    val ctx = LocalContext.current
    var dash by remember { mutableStateOf(false) }
    // The dialog stays open while dash is true, and its dismiss callback sets dash back to false.
    if (dash) RbDashDialog(dayId) { dash = false }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shown only while a live packet exists; multiplying speedMs by 3.6 gives km/h, so 10 m/s
        // shows as 36.
        RaceBoxBle.live.value?.let { l ->
            Text(
                stringResource(R.string.rbb_live, l.sats, "%.1f".format(l.hAccM), (l.speedMs * 3.6).toInt(), l.battery),
                fontWeight = FontWeight.SemiBold,
            )
        }
        RbMemoryLine()

        // The state string picks the layout. Every value other than "fetching" and "on", including
        // "short" and "nogps", falls to the idle branch, which shows their messages below the
        // start button.
        when (RbRecorder.state.value) {
            "fetching" -> HintText(stringResource(R.string.rbr_fetching))
            "on" -> {
                Text(
                    stringResource(R.string.rbr_recording, RbRecorder.points.intValue),
                    fontWeight = FontWeight.SemiBold,
                )
                // Driftalarm während der laufenden Aufnahme
                if (RbRecorder.driftAlert.value) RbCalibSection()
                PButton(stringResource(R.string.gps_stop), { RbRecorder.stop(ctx) }, Modifier.fillMaxWidth())
                PSecondaryButton(
                    stringResource(R.string.dash_open), { dash = true }, Modifier.fillMaxWidth()
                )
                HintText(stringResource(R.string.rbr_auto_hint))
            }
            else -> {
                RbCalibSection()
                // Starting needs a connected RaceBox. The click handler clears goproInGear before
                // calling start.
                PButton(
                    stringResource(R.string.rbr_start),
                    {
                        SessionStart.goproInGear = null
                        RbRecorder.start(ctx, dayId)
                    },
                    Modifier.fillMaxWidth(),
                    enabled = RaceBoxBle.state.value == "connected",
                )
                if (RaceBoxBle.state.value == "connected") {
                    // Dashboard geht ohne laufende Aufnahme genauso
                    PSecondaryButton(
                        stringResource(R.string.dash_open), { dash = true }, Modifier.fillMaxWidth()
                    )
                }
                // These messages reuse the idle layout, so the user can start again right away.
                if (RbRecorder.state.value == "short") {
                    GommeMsg(stringResource(R.string.rbr_short), Mood.IMPATIENT)
                }
                if (RbRecorder.state.value == "nogps") GommeMsg(stringResource(R.string.st_nogps), Mood.CALM)
                HintText(stringResource(R.string.rbr_hint))
                // Shown only when a GoPro is connected and Prefs.goproAuto is set.
                if (GoProBle.state.value == "connected" && Prefs.goproAuto) {
                    HintText(stringResource(R.string.gp_day))
                }
            }
        }
    }
}

/** Karte zum Verbinden der RaceBox. */
@Composable
fun RaceBoxConnectCard() {
    val ctx = LocalContext.current
    // beobachten, damit die Karte nach einer Berechtigungsantwort neu zeichnet
    val tick = AppPermissions.tick.intValue
    // The callback ignores the result and only bumps tick. The read just above then makes the card
    // recompose and check again which permissions are granted.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        AppPermissions.tick.intValue += 1
    }
    // The card is hidden when the link is off or no address is saved. The launcher is registered
    // above, before this return.
    if (!Prefs.rbLinkOn || Prefs.rbAddress.isEmpty()) return

    // Only the entries with the ids bluetooth and bt_scan are requested; mapNotNull drops those
    // that have no platform permission string.
    val need = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    val grantAll = { ask.launch(need.mapNotNull { it.permission }.toTypedArray()) }

    PCard {
        CardTitle(stringResource(R.string.rbr_title))
        HintText(stringResource(R.string.rbr_connect_hint))
        // If any needed permission is missing, only the allow button appears. Once all are
        // granted, the connect button replaces it and is disabled while connecting.
        if (need.any { !AppPermissions.granted(ctx, it) }) {
            PButton(stringResource(R.string.obd_allow), grantAll, Modifier.fillMaxWidth())
        } else {
            PButton(
                stringResource(if (RaceBoxBle.state.value == "connecting") R.string.obd_connecting
                else R.string.rbr_connect),
                { RaceBoxBle.connect(ctx, Prefs.rbAddress) },
                Modifier.fillMaxWidth(),
                enabled = RaceBoxBle.state.value != "connecting",
            )
        }
    }
}
