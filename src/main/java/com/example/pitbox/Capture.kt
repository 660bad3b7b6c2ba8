/*
 * Builds a day's capture card. Each capture tool gets one row with a checkbox, a readiness dot, a
 * status line and a panel that can be expanded. Below the tool rows come a phone GPS row, a
 * Bluetooth-permission or connect-all button, the current warnings and the large start/stop
 * button. CaptureCard reads the day from Repo, keeps the day's selected tool ids in `gear` and
 * saves checkbox changes back through Repo.saveDay. Status text comes from observable state held
 * in SessionStart, RbRecorder, PhoneCam, PhoneGps and the device objects. liveLine supplies live
 * text for connected tools, CaptureLine draws each row and CaptureDetails fills the expanded
 * panel. Every permission launcher increments AppPermissions.tick, so the card recomposes after a
 * grant or a denial.
 */
package com.example.pitbox

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Carte « Capture » : UNE ligne par outil — nom, état clair.
 * Le réglage complet du jour s'ouvre dans SessionStartDialog.
 */
@Composable
fun CaptureCard(dayId: String) {
    val ctx = LocalContext.current
    // The value is read only to subscribe this composable to the counter, so each increment from
    // the launchers below recomposes the card and recomputes btOk and the levels.
    AppPermissions.tick.intValue          // se rafraîchit quand le droit change
    // If the day is no longer in Repo, the card renders nothing at all.
    val day = Repo.day(dayId) ?: return
    // The tool selection is remembered per dayId, so switching days reloads it from that day.
    // Otherwise it changes only through a checkbox or when the full dialog closes.
    var gear by remember(dayId) { mutableStateOf(SessionStart.gearFor(day)) }
    // Holds the id of the single expanded row; the toggle handlers set it back to an empty id to
    // collapse.
    var openId by remember(dayId) { mutableStateOf("") }
    var full by remember { mutableStateOf(false) }

    // When the dialog closes, gear is reloaded from the stored day, because the remembered
    // selection would not reflect anything saved from the dialog.
    if (full) {
        SessionStartDialog(dayId) {
            full = false
            gear = SessionStart.gearFor(Repo.day(dayId))
        }
    }

    // The Bluetooth rights are the AppPermissions entries with id "bluetooth" or "bt_scan"; the
    // same list feeds the permission request below.
    val btP = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    // The result itself is ignored; only the tick increment matters, so btOk is re-read on the
    // next composition.
    val btAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { AppPermissions.tick.intValue++ }
    // Droit de localisation : une fois accordé, la session démarre.
    val locAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        AppPermissions.tick.intValue++
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // The session starts here only when fine location was granted; coarse location alone
            // or a denial leaves the card waiting for another tap on the button.
            SessionStart.go(ctx, dayId, gear)
        }
    }
    // Droits de la caméra du téléphone.
    val camAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { AppPermissions.tick.intValue++ }
    // all on an empty list is true, so if no entry matches, the card behaves as if Bluetooth were
    // granted.
    val btOk = btP.all { AppPermissions.granted(ctx, it) }

    PCard {
        CardTitle(stringResource(R.string.cap_title))
        WifiOffBanner(gear.any { it == "gopro" })

        // La caméra du téléphone a toujours sa ligne.
        val rows = SessionStart.rows(gear, SessionStart::known).let {
            // Tool ids come from SessionStart.rows filtered by known; "phonecam" is appended last
            // when absent, so its row appears even when it is not checked.
            if ("phonecam" in it) it else it + "phonecam"
        }
        HintText(
            stringResource(if (rows.isEmpty()) R.string.cap_none else R.string.cap_hint),
        )

        for (id in rows) {
            // armed means the tool is part of today's selection; unarmed rows pass level -1 to
            // CaptureLine.
            val armed = id in gear
            val st = SessionStart.stateOf(id)
            // The level combines the connected flag, today's RaceBox calibration and the per-tool
            // GPS check; CaptureLine colours levels 0, 1 and 2.
            val level = SessionStart.level(
                id, st == "connected", RbRecorder.calibratedToday, SessionStart.gpsOkFor(id),
            )
            // The first matching branch wins. An unchecked tool always reads as not-today,
            // whatever its connection. Connecting, or a RaceBox calibration in progress, hides
            // live data. Every phonecam case ends at the phonecam branches, so the camera never
            // reaches the generic level texts.
            val status = when {
                !armed -> stringResource(R.string.cap_not_today)
                st == "connecting" || (id == "racebox" && RbRecorder.calibBusy.value) ->
                    stringResource(R.string.st_busy)
                id == "racebox" && RbRecorder.state.value == "on" -> {
                    val dash = RbDash.view.value
                    // With a lap time, the lap is shown with its signed delta in seconds: deltaMs
                    // 1250 gives "+1.25", with the decimal separator following the default locale.
                    // Without a lap, the count of recorded points is shown.
                    if (dash.lapMs != null) stringResource(
                        R.string.cap_rb_chrono,
                        Units.lap(dash.lapMs),
                        dash.deltaMs?.let { "%+.2f".format(it / 1000.0) }
                            ?: stringResource(R.string.sky_dash),
                    ) else stringResource(R.string.cap_rb_on, RbRecorder.points.intValue)
                }
                id == "phonecam" && PhoneCam.state.value == "rec" ->
                    stringResource(R.string.cam_rec)
                // Below level 2, the phone camera is reported as lacking permission rather than as
                // not connected.
                id == "phonecam" && level < 2 -> stringResource(R.string.cam_need_perm)
                id == "phonecam" -> stringResource(
                    R.string.cam_line,
                    stringResource(
                        if (PhoneCam.lens == "front") R.string.cam_front else R.string.cam_back,
                    ),
                    PhoneCam.quality,
                    PhoneCam.fps,
                )
                // A ready tool shows its live line, or the generic ready text when liveLine
                // returns null.
                level == 2 -> liveLine(id) ?: stringResource(R.string.st_ready)
                // RaceBox connecté sans fix GPS : on attend les satellites,
                // ce n'est pas « pas calibré ».
                id == "racebox" && st == "connected" && !SessionStart.rbGpsOk() ->
                    stringResource(R.string.st_wait_sats, SessionStart.rbSats())
                level == 1 -> stringResource(R.string.st_calib)
                // The remaining cases: a known tool invites a tap to connect, and any other id
                // shows the unknown text.
                SessionStart.known(id) -> stringResource(R.string.st_tap_connect)
                else -> stringResource(R.string.st_unknown)
            }
            val open = openId == id
            // onCheck rebuilds gear from SessionStart.ALL, flipping only this id. The list
            // therefore follows ALL's order and drops ids not in ALL, and it is saved into a copy
            // of the day. onToggle expands or collapses the row. If the tool is armed and known,
            // Bluetooth is granted and it is neither connected nor connecting, the same tap, even
            // a collapsing one, also starts a connection.
            CaptureLine(
                name = gearName(id),
                status = status,
                level = if (armed) level else -1,
                checked = armed,
                open = open,
                onCheck = {
                    // Toucher au RaceBox ou au GPS externe passe en choix manuel.
                    if (id == "racebox" || id == "extgps") SessionStart.markManual()
                    gear = SessionStart.ALL.filter { if (it == id) !armed else it in gear }
                    Repo.day(dayId)?.let { Repo.saveDay(it.copy(gear = gear)) }
                },
                onToggle = {
                    openId = if (openId == id) "" else id
                    if (armed && btOk && st != "connected" && st != "connecting"
                        && SessionStart.known(id)
                    ) SessionStart.connect(ctx, id)
                },
            )
            // Details appear only for an open row that is also checked; an open unchecked row
            // shows nothing under it.
            if (open && armed) {
                if (id == "phonecam") {
                    // La caméra du téléphone se pilote directement ici.
                    Column(Modifier.fillMaxWidth().padding(start = 12.dp)) {
                        // PhoneCamBody's callback asks for the camera permissions; the result only
                        // increments the tick.
                        PhoneCamBody { camAsk.launch(PhoneCam.perms().toTypedArray()) }
                    }
                } else {
                    CaptureDetails(id, dayId)
                }
            }
        }

        GoProChoice()

        // GPS téléphone : sans point ou trop imprécis (> 20), on attend le fix.
        val phoneOn = PhoneGps.state.value == "on"
        // No fix means on with zero points or an accuracy above 20; for example, accuracy 35 keeps
        // the row waiting.
        val phoneNoFix = phoneOn && (PhoneGps.points.intValue == 0 || PhoneGps.accuracy.intValue > 20)
        val openPhone = openId == "phone"
        CaptureLine(
            name = stringResource(R.string.cap_phone),
            status = when {
                // Accuracy 0 or below is treated as unknown and shown as "?".
                phoneNoFix -> stringResource(
                    R.string.gps_wait_sats,
                    PhoneGps.accuracy.intValue.takeIf { it > 0 }?.toString() ?: "?",
                )
                phoneOn -> stringResource(R.string.cap_phone_on, PhoneGps.points.intValue)
                else -> stringResource(R.string.cap_phone_backup)
            },
            level = when {
                // Waiting for a fix is level 1 and a working fix level 2; the idle phone GPS gets
                // -1, the neutral dot.
                phoneNoFix -> 1
                phoneOn -> 2
                else -> -1
            },
            checked = null,
            open = openPhone,
            onCheck = { },
            onToggle = { openId = if (openId == "phone") "" else "phone" },
        )
        // Clicking the phone row toggles the same openId as the tool rows, so opening it collapses
        // any open tool.
        if (openPhone) PhoneGpsBody(dayId)

        // Sans droit Bluetooth, on le demande ; sinon « connecter tout ».
        val toConnect = SessionStart.toConnect(gear, SessionStart::known, SessionStart::stateOf)
        // With tools chosen but Bluetooth missing, the button requests the rights; mapNotNull
        // skips entries without a permission string. With no tools chosen, neither button is
        // shown.
        if (!btOk && gear.isNotEmpty()) {
            PButton(
                stringResource(R.string.obd_allow),
                { btAsk.launch(btP.mapNotNull { it.permission }.toTypedArray()) },
                Modifier.fillMaxWidth(),
            )
        } else if (gear.isNotEmpty()) {
            // With nothing left to connect, the button switches to the all-connected label and is
            // disabled.
            PSecondaryButton(
                stringResource(
                    if (toConnect.isEmpty()) R.string.cap_all_ok else R.string.cap_connect_all,
                ),
                {
                    // Each pending tool gets its own connect call, then the whole list is logged
                    // once.
                    toConnect.forEach { SessionStart.connect(ctx, it) }
                    RunLog.i("capture", "Connecter tout : " + toConnect.joinToString())
                },
                Modifier.fillMaxWidth(),
                enabled = toConnect.isNotEmpty(),
            )
        }

        // Ce qui ne marche pas encore, avant le bouton.
        for (w in SessionStart.warningsNow(gear)) {
            // Each current warning becomes a calm message, in the order warningsNow returns.
            GommeMsg(stringResource(warningText(w)), Mood.CALM)
        }

        // Tous les outils pas encore prêts : on le dit, sans bloquer le bouton.
        val rec = SessionStart.recording
        // Every selected tool must be at level 2; an empty selection counts as ready.
        val okToGo = gear.all { SessionStart.levelNow(it) == 2 }
        val enabled = rec || okToGo
        // The hint appears only when not recording, some tool is not ready and at least one tool
        // is selected.
        if (!enabled && !rec && gear.isNotEmpty()) {
            HintText(stringResource(R.string.st_not_all))
        }
        Button(
            onClick = {
                when {
                    // Order matters. While recording, the tap stops. If the RaceBox is not ready
                    // and the phone lacks location, location is requested and the session starts
                    // from the launcher callback. Otherwise the session starts directly.
                    rec -> SessionStart.stop(ctx, gear)
                    !SessionStart.rbReady(gear) && !PhoneGps.granted(ctx) ->
                        locAsk.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            )
                        )
                    else -> SessionStart.go(ctx, dayId, gear)
                }
            },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(if (rec) 0xFFB3261E else 0xFF1E7A46)
            ),
        )
        { Text(stringResource(if (rec) R.string.st_stop else R.string.st_go), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White) }

        // Opens SessionStartDialog; closing it reloads gear, as handled at the top of the card.
        TextButton(onClick = { full = true }) {
            Text(stringResource(R.string.cap_all))
        }
    }
}

/** Ligne d'état en direct de l'outil connecté, ou null si rien à montrer. */
@Composable
private fun liveLine(id: String): String? = when (id) {
    "extgps" -> ExtSky.gga.value?.let {
        // Shows satellites, HDOP to one decimal and the update rate without decimals: hdop 0.84
        // gives "0.8", and a rate of 9.6 gives "10".
        stringResource(R.string.l330_live, it.sats, "%.1f".format(it.hdop), "%.0f".format(ExtSky.hz.doubleValue))
    }
    "hr" -> HeartRate.bpm.intValue.takeIf { it > 0 }?.let {
        // A positive bpm is shown. With no reading, a connected sensor shows the no-data text;
        // otherwise null lets the caller fall back to the ready text.
        stringResource(R.string.hr_bpm, it)
    } ?: if (HeartRate.state.value == "connected") stringResource(R.string.l406_hr_none) else null
    "obd" -> Obd.values["rpm"]?.let { rpm ->
        Obd.values["coolant"]?.let { cool ->
            stringResource(R.string.cap_obd_live, rpm.toInt(), cool.toInt())
        }
    }
    "gopro" -> GoProBle.status.value.let { st ->
        // Le nom d'abord, puis batterie et autonomie ; sans ces chiffres, le nom seul.
        if (st.battery == null && st.remainingS == null) GoProKnown.label(Prefs.goproAddress)
        else GoProKnown.label(Prefs.goproAddress) + " · " + stringResource(
            R.string.cap_gp_live,
            st.battery?.toString() ?: "?",
            st.remainingS?.let { stringResource(R.string.gp_hm).format(it / 3600, (it % 3600) / 60) } ?: "?",
        )
    }
    "racebox" -> RaceBoxBle.live.value?.let {
        // Without a live RaceBox frame, null is returned and the caller shows the ready text.
        stringResource(R.string.cap_rb_live, it.sats, it.battery)
    }
    else -> null
}

/**
 * Tapping anywhere on the row calls onToggle; the checkbox calls onCheck and ignores the new
 * checked value, since the caller flips the selection itself.
 */
@Composable
private fun CaptureLine(
    name: String,
    status: String,
    level: Int,
    checked: Boolean?,
    open: Boolean,
    onCheck: () -> Unit,
    onToggle: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onToggle() }.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Le GPS téléphone n'est pas un outil qu'on « coche » dans la journée.
        // La case vide laisse donc le nom au même endroit.
        if (checked != null) Checkbox(checked = checked, onCheckedChange = { onCheck() })
        else Box(Modifier.size(48.dp))
        // Levels 0, 1 and 2 each have a fixed colour; any other value, such as -1, uses the theme
        // outline colour.
        val dot = when (level) {
            0 -> Color(0xFFB3261E)
            1 -> Color(0xFFB7791F)
            2 -> Color(0xFF1E7A46)
            else -> MaterialTheme.colorScheme.outline   // hors du jour : pas un manque
        }
        Box(Modifier.size(12.dp).clip(RoundedCornerShape(6.dp)).background(dot))
        // The weighted column takes the remaining width, so the arrow stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold)
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The arrow points down when the row is expanded and right when it is collapsed.
        Text(if (open) "▾" else "▸", style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun CaptureDetails(id: String, dayId: String) {
    Column(
        Modifier.fillMaxWidth().padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (id) {
            "obd" -> when {
                // Only keys present in Obd.values get a row. Voltage keeps one decimal and the
                // rest are truncated to integers: 13.76 V shows "13.8", coolant 88.9 shows "88".
                Obd.state.value == "connected" -> {
                    val rows = listOf(
                        "rpm" to R.string.obd_rpm, "coolant" to R.string.obd_coolant,
                        "intake" to R.string.obd_intake, "oil" to R.string.obd_oil, "volt" to R.string.obd_volt,
                    )
                    rows.forEach { (k, lbl) ->
                        Obd.values[k]?.let {
                            Row(Modifier.fillMaxWidth()) {
                                Text(stringResource(lbl), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(
                                    if (k == "volt") "%.1f".format(it) else it.toInt().toString(),
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                else -> HintText(stringResource(R.string.obd_intro))
            }
            "gopro" -> when {
                GoProBle.state.value == "connected" -> {
                    val st = GoProBle.status.value
                    // Remaining time is split into hours and minutes for the gp_hm pattern:
                    // remainingS 5400 gives 1 and 30. A null battery or remaining time shows "?".
                    val hm = stringResource(R.string.gp_hm)
                    Text(
                        stringResource(
                            R.string.gp_status,
                            st.battery?.toString() ?: "?",
                            st.remainingS?.let { hm.format(it / 3600, (it % 3600) / 60) } ?: "?",
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A null recording flag counts as not recording.
                    if (st.recording == true) Text(stringResource(R.string.gp_rec), fontWeight = FontWeight.SemiBold)
                    // Synchronise l'horloge de la GoPro et vérifie l'écart.
                    PSecondaryButton(
                        stringResource(R.string.gp_clock),
                        { GoProBle.syncClockAndCheck() },
                        Modifier.fillMaxWidth(),
                    )
                    // L'écart d'horloge mesuré, une fois lu.
                    GoProBle.clockOffsetMs.value?.let { GoProClockLine(it) }
                    // The day hint is shown only when the goproAuto preference is on.
                    if (Prefs.goproAuto) HintText(stringResource(R.string.gp_day))
                }
                else -> HintText(stringResource(R.string.gp_intro))
            }
            "racebox" -> if (RaceBoxBle.state.value == "connected"
                || RbRecorder.state.value == "on" || RbRecorder.state.value == "fetching")
                // The RaceBox body stays visible while the recorder is on or fetching, even when
                // the device is not reported as connected.
                RaceBoxDayBody(dayId)
            else HintText(stringResource(R.string.cap_rb_off))
            else -> HintText(stringResource(R.string.cap_hint))
        }
    }
}
