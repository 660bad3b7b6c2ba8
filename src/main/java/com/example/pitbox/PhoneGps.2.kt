package com.example.pitbox

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Card for calibrating the phone's accelerometer and toggling the GPS auto-stop. */
@Composable
fun PhoneSensorsCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var res by remember { mutableStateOf<AccCalib.Still?>(null) }
    // A non-empty saved gravity value means a calibration was stored earlier.
    var done by remember { mutableStateOf(Prefs.accGravity.isNotEmpty()) }
    var auto by remember { mutableStateOf(Prefs.gpsAutoStop) }
    PCard {
        CardTitle(stringResource(R.string.acc_title))
        HintText(stringResource(R.string.acc_intro))
        if (done) HintText(stringResource(R.string.acc_calibrated))
        PButton(
            stringResource(if (busy) R.string.acc_measuring else R.string.acc_calibrate),
            {
                // The button is disabled while busy, so two measurements never run at once.
                busy = true
                scope.launch {
                    val r = AccCalib.measure(ctx)
                    // A null result also clears any earlier message, because nothing is shown for
                    // a null res.
                    res = r
                    busy = false
                    // Only keep a measurement taken while the phone was held still enough
                    if (r != null && r.shake <= 0.35) {
                        AccCalib.save(r)
                        done = true
                    }
                }
            },
            Modifier.fillMaxWidth(),
            !busy
        )
        res?.let { still ->
            if (still.shake <= 0.35) {
                GommeMsg(stringResource(R.string.acc_ok, still.tiltDeg.toInt()), Mood.HAPPY)
            } else {
                GommeMsg(stringResource(R.string.acc_shaky))
            }
        }
        HintText(stringResource(R.string.acc_forward_hint))
        SwitchRow(
            stringResource(R.string.gps_auto_switch),
            auto,
            {
                // The switch state and the saved preference are updated together so they stay in
                // step.
                auto = it
                Prefs.gpsAutoStop = it
            },
            stringResource(R.string.gps_auto_hint)
        )
    }
}

@Composable
fun PhoneGpsCard(dayId: String) {
    PCard {
        CardTitle(stringResource(R.string.gps_title))
        PhoneGpsBody(dayId)
    }
}

@Composable
fun PhoneGpsBody(dayId: String) {
    val ctx = LocalContext.current
    // Read so that permission changes trigger a recomposition
    AppPermissions.tick.intValue
    var refused by remember { mutableStateOf(false) }
    var tooShort by remember { mutableStateOf(false) }
    var sky by remember { mutableStateOf(false) }
    // The dialog is shown while sky is true, and dismissing it resets the flag.
    if (sky) SatelliteDialog(SkySource.PHONE) { sky = false }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            refused = false
            // Both start paths clear goproInGear before starting, so keep them identical.
            SessionStart.goproInGear = null
            PhoneGps.start(ctx, dayId)
        } else {
            refused = true
        }
        // Bump the tick so every composable that reads it recomposes with the new permission
        // state.
        AppPermissions.tick.intValue++
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HintText(stringResource(R.string.gps_intro))
        if (PhoneGps.state.value == "on") {
            Text(
                stringResource(R.string.gps_recording, PhoneGps.points.intValue, PhoneGps.accuracy.intValue),
                modifier = Modifier.clickable { sky = true },
                fontWeight = FontWeight.SemiBold
            )
            if (PhoneGps.accSamples.intValue > 0) HintText(stringResource(R.string.gps_acc_on))
            HintText(stringResource(R.string.gps_keep))
            // A false result from stop shows the too-short message, which stays until the next
            // start press clears it.
            PButton(stringResource(R.string.gps_stop), { tooShort = !PhoneGps.stop(ctx) }, Modifier.fillMaxWidth())
        } else {
            PButton(
                stringResource(R.string.gps_start),
                {
                    tooShort = false
                    if (PhoneGps.granted(ctx)) {
                        SessionStart.goproInGear = null
                        PhoneGps.start(ctx, dayId)
                    } else {
                        ask.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                },
                Modifier.fillMaxWidth()
            )
        }
        PSecondaryButton(stringResource(R.string.sky_open), { sky = true }, Modifier.fillMaxWidth())
        if (refused) GommeMsg(stringResource(R.string.gps_refused))
        if (tooShort) GommeMsg(stringResource(R.string.gps_too_short), Mood.IMPATIENT)
    }
}
