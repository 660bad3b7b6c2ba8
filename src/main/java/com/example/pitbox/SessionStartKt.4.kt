package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// This part holds the dialog's chip rows (phone GPS, camera, GoPro), their
// click handlers, and the calibrate, connect and recording actions. Members
// used here and declared in other parts:
// fun readGear(gearState: MutableState<List<String>>): List<String>
// fun writeGear(gearState: MutableState<List<String>>, list: List<String>)
// fun readShowExt(showExtState: MutableState<Boolean>): Boolean
// fun writeShowExt(showExtState: MutableState<Boolean>, z: Boolean)
// fun writeFraming(framingState: MutableState<Boolean>, z: Boolean)
// fun readCamLens(camLensState: MutableState<String>): String
// fun writeCamLens(camLensState: MutableState<String>, s: String)
// fun writeNoPrev(noPrevState: MutableState<Boolean>, z: Boolean)
// @Composable fun gearChip(gearState: MutableState<List<String>>, showExtState: MutableState<Boolean>, dayId: String, name: String)

/** Phone GPS chip when it applies; otherwise the RaceBox and external GPS chips. */
@Composable
internal fun GpsChips(
    showExtState: MutableState<Boolean>,
    gearState: MutableState<List<String>>,
    dayId: String,
) {
    if (SessionStart.phoneGpsChip(readGear(gearState), readShowExt(showExtState))) {
        // The chip is always drawn selected; tapping it only sets showExt to true.
        val onClick = remember(showExtState) { { writeShowExt(showExtState, true) } }
        FilterChip(
            selected = true,
            onClick = onClick,
            label = { Text(stringResource(R.string.st_phone_gps)) },
        )
    } else {
        gearChip(gearState, showExtState, dayId, "racebox")
        gearChip(gearState, showExtState, dayId, "extgps")
    }
}

/** Back/front phone camera chips, followed by the GoPro chip. */
@Composable
internal fun CameraChips(
    gearState: MutableState<List<String>>,
    dayId: String,
    camLensState: MutableState<String>,
    showExtState: MutableState<Boolean>,
) {
    for ((k, r) in listOf("back" to R.string.st_cam_back, "front" to R.string.st_cam_front)) {
        // Neither lens chip shows as selected unless "phonecam" is in the gear.
        val selected = readGear(gearState).contains("phonecam") && readCamLens(camLensState) == k
        val onClick = remember(gearState, k, dayId) {
            { pickCamera(k, dayId, gearState, camLensState) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(stringResource(r)) },
        )
    }
    gearChip(gearState, showExtState, dayId, "gopro")
}

/** Applies a lens choice, then saves the gear to the day (or to the quick gear when there is no day). */
internal fun pickCamera(
    k: String,
    dayId: String,
    gearState: MutableState<List<String>>,
    camLensState: MutableState<String>,
) {
    // pickCam returns the new gear and lens; both states are written before the lens reaches
    // PhoneCam and before saving.
    val (g, l) = SessionStart.pickCam(readGear(gearState), k, readCamLens(camLensState))
    writeGear(gearState, g)
    writeCamLens(camLensState, l)
    PhoneCam.lens = l
    val day = Repo.day(dayId)
    if (day != null) {
        // Reads the gear just written, so the day stores the new list, keeping only entries in
        // SessionStart.ALL and in ALL's order.
        Repo.saveDay(day.copy(gear = SessionStart.ALL.filter { readGear(gearState).contains(it) }))
    } else {
        SessionStart.saveQuickGear(readGear(gearState))
    }
    // Logs the lens only when the new gear includes "phonecam".
    RunLog.i("depart", "Caméra du téléphone : " + (if (g.contains("phonecam")) l else "aucune"))
}

/** Long press on a device tile: recalibrate, prepare the GoPro or open framing. */
internal fun onTileLongPress(
    needCal: Boolean,
    canRecal: Boolean,
    goNotReady: Boolean,
    canFrame: Boolean,
    framingState: MutableState<Boolean>,
) {
    // These checks are not exclusive: one long press can calibrate, prepare the GoPro and open
    // framing together. The log line is written only for a recalibration.
    if (needCal || canRecal) {
        RbRecorder.calibrate()
        if (canRecal) {
            RunLog.i("rbble", "Calibration relancée (appui long sur la tuile)")
        }
    }
    if (goNotReady) {
        GoProBle.prepare("appui long")
    }
    if (canFrame) {
        writeFraming(framingState, true)
        RunLog.i("gopro", "Cadrage de la GoPro (appui long)")
    }
}

/** Tap on a device tile; does nothing when framing or recalibration is offered. */
internal fun onTileTap(
    canFrame: Boolean,
    canRecal: Boolean,
    needCal: Boolean,
    goNotReady: Boolean,
    id: String,
    ctx: Context,
    noPrevState: MutableState<Boolean>,
) {
    // Tap is ignored whenever framing or recalibration is offered; long press is then the only
    // route. Calibration outranks GoPro preparation, and connecting needs a known id.
    if (!canFrame && !canRecal) {
        if (needCal) {
            // noPrev becomes true when keepLast() returns false.
            writeNoPrev(noPrevState, !RbCalib.keepLast())
        } else if (goNotReady) {
            GoProBle.prepare("appui")
        } else if (SessionStart.known(id)) {
            SessionStart.connect(ctx, id)
        }
    }
}

/** [t] tells whether to calibrate the RaceBox (first) and the phone (second). */
internal fun calibrateAll(t: Pair<Boolean, Boolean>, ctx: Context) {
    if (t.first) {
        RbRecorder.calibrate()
    }
    if (t.second) {
        AccCalib.calibrateNow(ctx)
    }
    RunLog.i("gps", "Tout calibrer : RaceBox " + t.first + ", téléphone " + t.second)
}

@Composable
internal fun RowScope.CalibrateAllLabel(busyAll: Boolean) {
    Text(
        stringResource(if (busyAll) R.string.l425_all_busy else R.string.l425_all),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal fun writeGpSleepy(gpSleepyState: MutableState<Boolean>, z: Boolean) {
    gpSleepyState.value = z
}

private fun readGpSleepy(gpSleepyState: MutableState<Boolean>): Boolean = gpSleepyState.value

/** Volume keys start the session while not recording. */
internal fun DisposableEffectScope.bindVolumeKeys(
    rec: Boolean,
    ctx: Context,
    dayId: String,
    gearState: MutableState<List<String>>,
): DisposableEffectResult {
    // While recording, volume keys do nothing, so they cannot start a second session. The lambda
    // reads the gear when a key is pressed, not when bound.
    VolumeKeys.go = if (rec) null else { { SessionStart.go(ctx, dayId, readGear(gearState)) } }
    // Clears the handler on dispose so a key press never reaches a dialog that is gone.
    return onDispose { VolumeKeys.go = null }
}

internal fun toggleRecording(
    rec: Boolean,
    ctx: Context,
    dayId: String,
    gearState: MutableState<List<String>>,
) {
    val list = readGear(gearState)
    if (rec) {
        SessionStart.stop(ctx, list)
    } else {
        SessionStart.go(ctx, dayId, list)
    }
}
