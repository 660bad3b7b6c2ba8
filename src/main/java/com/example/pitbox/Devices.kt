/*
 * Builds the device settings section, where each device gets a foldable card with a one-line
 * status and its own settings card shown underneath when expanded. Status strings are computed on
 * each composition from the devices' shared state objects and preferences, and `when` branches are
 * ordered so the most specific state wins. The fold flags live in `Folds.rows` under the key
 * "dev_<id>", which `BringOnSearch` uses too. `GpsDevChoice` writes the chosen GPS source to
 * `GpsDev.kind`. When that source is "extgps", `ExtGpsChoice` lists saved and paired Bluetooth
 * devices, but only after the Bluetooth permission has been granted.
 */
package com.example.pitbox

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Zariadenia: pre každé zariadenie riadok s názvom a stavom,
 *  po kliknutí sa rozbalí jeho obsah.
 */
@Composable
fun DevicesSection(onPerms: () -> Unit, header: Boolean = true) {
    // The title is optional, so the section can be embedded under a heading that already exists
    // elsewhere.
    if (header)
        Text(
            stringResource(R.string.dev_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp)
        )
    HintText(stringResource(R.string.dev_hint))

    // Kde beží GPS
    Text(stringResource(R.string.gps_dev_title), fontWeight = FontWeight.SemiBold)
    GpsDevChoice()

    val on = stringResource(R.string.dev_connected)
    val off = stringResource(R.string.dev_not_connected)
    // When the GoPro is connected, its status shows the battery level, or "?" if it is null. The
    // recording suffix is added only when `recording` is exactly true, so a null value counts as
    // not recording.
    DeviceRow(
        "gopro", stringResource(R.string.dev_gopro),
        if (GoProBle.state.value == "connected") {
            val b = GoProBle.status.value.battery
            stringResource(R.string.dev_gopro_on, b?.toString() ?: "?") +
                if (GoProBle.status.value.recording == true) " · ${stringResource(R.string.gp_rec)}" else ""
        } else off
    ) { GoProCard(onPerms) }

    // The RaceBox row appears only when `GpsDev.live` is true. The branch order matters: recording
    // overrides connected, and a connection without today's calibration adds a to-do marker.
    // "Paused" is shown only when the device is not connected and `Prefs.rbLinkOn` is false.
    if (GpsDev.live)
        DeviceRow(
            "racebox", stringResource(R.string.rbb_title),
            when {
                RbRecorder.state.value == "on" ->
                    stringResource(R.string.dev_recording)
                RaceBoxBle.state.value == "connected" ->
                    on +
                        if (RbCalib.today() == null) " · ${stringResource(R.string.dev_calib_todo)}" else ""
                !Prefs.rbLinkOn ->
                    stringResource(R.string.dev_paused)
                else -> off
            }
        ) { RaceBoxBleCard(onPerms) }

    // OBD čítačka
    DeviceRow(
        "obd", stringResource(R.string.obd_title),
        if (Obd.state.value == "connected") on else off
    ) { ObdCard(onPerms) }

    // Snímač pulzu
    DeviceRow(
        "hr", stringResource(R.string.hr_title),
        if (HeartRate.state.value == "connected") on else off
    ) { HeartRateCard(onPerms) }

    // Ruuvi senzor — zobrazí aktuálnu teplotu
    DeviceRow(
        "ruuvi", stringResource(R.string.ruuvi_title),
        when {
            // Disabling Ruuvi in preferences overrides everything else. A fresh reading is shown
            // with one decimal, so 21.46 °C becomes "21.5". Without a reading, an empty address
            // asks the user to choose a sensor.
            !Prefs.ruuviOn -> stringResource(R.string.dev_off)
            Ruuvi.fresh() != null -> stringResource(R.string.dev_ruuvi_temp,
                "%.1f".format(Ruuvi.fresh()!!.tempC))
            Prefs.ruuviAddress.isEmpty() -> stringResource(R.string.dev_to_choose)
            else -> stringResource(R.string.dev_on)
        }
    ) { RuuviCard(onPerms) }

    // Kalibrácia akcelerometra telefónu
    DeviceRow("phone", stringResource(R.string.acc_title),
        stringResource(
            if (Prefs.accGravity.isNotEmpty()) R.string.dev_phone_calibrated
            else R.string.dev_phone_not_calibrated
        )
    ) { PhoneSensorsCard() }

    // Kamera telefónu
    val askCam = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { AppPermissions.tick.intValue++ }
    // The status line combines the lens side with `PhoneCam.quality` and `PhoneCam.fps`. The
    // launcher bumps `AppPermissions.tick` after any result, granted or not, so that code reading
    // the tick recomposes.
    DeviceRow(
        "phonecam", stringResource(R.string.dev_phonecam),
        stringResource(
            R.string.cam_line,
            stringResource(
                if (PhoneCam.lens == "front") R.string.cam_front else R.string.cam_back
            ),
            PhoneCam.quality, PhoneCam.fps
        )
    ) { PhoneCamBody { askCam.launch(PhoneCam.perms().toTypedArray()) } }

    // Tlačidlá hlasitosti — akcia pre − (dole) a + (hore)
    DeviceRow(
        "buttons", stringResource(R.string.btn_title),
        stringResource(R.string.btn_status,
            stringResource(ButtonMap.actionName(ButtonMap.action("vol_down", false))),
            stringResource(ButtonMap.actionName(ButtonMap.action("vol_up", false))))
    ) { ButtonsCard() }

    // CTEK — zapnuté, ak má aspoň jedno auto platný kód
    DeviceRow(
        "ctek", stringResource(R.string.ctek_title),
        when {
            // The switch being off overrides the cars. With the switch on, a single car with a
            // valid code is enough for "on". An empty car list falls through to "to choose".
            !CtekOn.on -> stringResource(R.string.dev_off)
            Repo.data.cars.any { Ctek.valid(it.ctekCode) } -> stringResource(R.string.dev_on)
            else -> stringResource(R.string.dev_to_choose)
        }
    ) { CtekSettingsCard() }
}

@Composable
fun GpsDevChoice() {
    // The local state is seeded once from `GpsDev.kind`. `setTo` writes both values so the stored
    // choice and the label, hint and dialog shown here stay in step.
    var kind by remember { mutableStateOf(GpsDev.kind) }
    fun setTo(k: String) { GpsDev.kind = k; kind = k }
    // Any kind outside the four known ones gets the "unsaid" label and hint.
    val labeled = GpsDev.KINDS.map {
        it to when (it) {
            "racebox" -> stringResource(R.string.gps_dev_racebox)
            "alfano" -> stringResource(R.string.gps_dev_alfano)
            "phone" -> stringResource(R.string.gps_dev_phone)
            "extgps" -> stringResource(R.string.l321_ext)
            else -> stringResource(R.string.gps_dev_unsaid)
        }
    }
    ChoiceRow(labeled, kind, ::setTo)
    HintText(stringResource(
        when (kind) {
            "racebox" -> R.string.gps_dev_racebox_what
            "alfano" -> R.string.gps_dev_alfano_what
            "phone" -> R.string.gps_dev_phone_what
            "extgps" -> R.string.l321_ext_what
            else -> R.string.gps_dev_unsaid_what
        }
    ))
    // Prehliadka satelitov zo zdroja podľa zvoleného GPS.
    var sky by remember { mutableStateOf(false) }
    if (sky) {
        // Only racebox and extgps have their own satellite sources. Alfano, phone and any other
        // kind fall back to the phone's satellites.
        val source = when (kind) {
            "racebox" -> SkySource.RACEBOX
            "extgps"  -> SkySource.EXT
            else      -> SkySource.PHONE
        }
        // Dismissing the dialog clears the flag, which removes it on the next composition.
        SatelliteDialog(source) { sky = false }
    }
    PSecondaryButton(stringResource(R.string.l327_sky_btn),
        { sky = true }, Modifier.fillMaxWidth())
    // Externé GPS — výber zo spárovaných BT zariadení.
    if (kind == "extgps") ExtGpsChoice()
}

/** Voľba externého BT GPS zo zoznamu spárovaných zariadení. */
@Composable
fun ExtGpsChoice() {
    val c = LocalContext.current
    // The permission check runs once. After that, only the launcher result updates `granted`.
    var granted by remember { mutableStateOf(ExtGps.btGranted(c)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    HintText(stringResource(R.string.l321_pair_hint))
    if (!granted) {
        PButton(stringResource(R.string.obd_allow), {
            // The request is sent only on API 31 and above, where `BLUETOOTH_CONNECT` is a runtime
            // permission. On older versions the button does nothing.
            if (Build.VERSION.SDK_INT >= 31) ask.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }, Modifier.fillMaxWidth())
        // Returning early hides every paired-device control until the permission is granted.
        return
    }
    // The paired list is read again only when `granted` changes, not on every recomposition.
    val bonded = remember(granted) { ExtGps.bonded(c) }
    var addr by remember { mutableStateOf(ExtGps.address) }
    // Uložené GPS; čítanie tick-u prekreslí zoznam pri jeho zmene.
    ExtGpsKnown.tick.intValue
    val mine = ExtGpsKnown.list
    // Renamer dialog. Otvorený → user zadá novú prezývku.
    var renaming by remember { mutableStateOf<ObdKnown.Reader?>(null) }
    if (mine.isNotEmpty()) CardTitle(stringResource(R.string.l325_my_gps))
    mine.forEach { r ->
        val isFav = r.address == addr
        // The address chosen in this screen is the favourite and is marked with a star.
        Text((if (isFav) "⭐ " else "") + r.label(), fontWeight = FontWeight.Bold)
        // The raw device name appears only when a nickname hides it and the name is not blank. It
        // is joined with the favourite marker; with neither, the line is an empty string.
        HintText(
            listOfNotNull(
                r.device.takeIf { r.nick.isNotBlank() && it.isNotBlank() },
                if (isFav) stringResource(R.string.l325_fav) else null
            ).joinToString(" · ")
        )
        ButtonRow {
            if (!isFav) PSecondaryButton(stringResource(R.string.l325_use), {
                addr = r.address
                // A blank device name falls back to the displayed label, so `ExtGps.choose` always
                // gets a name.
                ExtGps.choose(r.address, r.device.ifBlank { r.label() })
            })
            PSecondaryButton(stringResource(R.string.obdk_rename), { renaming = r })
            PSecondaryButton(stringResource(R.string.obdk_forget), {
                ExtGpsKnown.forget(r.address)
                // After forgetting the favourite, `addr` is reloaded from `ExtGps.address`, so the
                // star follows whatever address `ExtGps` keeps.
                if (isFav) addr = ExtGps.address
            })
        }
    }
    // The nickname state is keyed by address, so opening the dialog for another device resets the
    // text. Input is capped at 40 characters.
    renaming?.let { r ->
        var nick by remember(r.address) { mutableStateOf(r.nick) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = { TextButton(onClick = {
                ExtGpsKnown.rename(r.address, nick)
                renaming = null
            }) { Text(stringResource(R.string.confirm)) } },
            dismissButton = { TextButton(onClick = { renaming = null })
                { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.obdk_rename)) },
            text = { OutlinedTextField(value = nick,
                onValueChange = { nick = it.take(40) }, modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.obd_nick)) }, singleLine = true) }
        )
    }
    // Ďalšie spárované zariadenia bez už uložených; predvolene len
    // pravdepodobné GPS, prepínač ukáže všetky.
    var show by remember { mutableStateOf(false) }
    val mineSet = mine.map { it.address }.toSet()
    val all = bonded
    // Pairs are (address, name). Unless "show all" is on, `ExtGps.pick` narrows them to likely GPS
    // devices. Saved addresses are removed in both cases so no device is listed twice.
    val visible = (if (show) all else ExtGps.pick(all, "")).filter { it.first !in mineSet }
    if (mine.isNotEmpty() && visible.isNotEmpty()) CardTitle(stringResource(R.string.l325_others))
    if (all.isEmpty()) HintText(stringResource(R.string.l321_none))
    else if (visible.isEmpty() && mine.isEmpty()) HintText(stringResource(R.string.l325_gps_none))
    visible.forEach { (a, nm) ->
        PSecondaryButton(stringResource(R.string.l325_add, nm), {
            addr = a; ExtGps.choose(a, nm)
        }, Modifier.fillMaxWidth())
    }
    // The toggle appears when something is hidden, or while "show all" is on so it can be switched
    // back. Example: 5 paired, 2 saved and 1 likely unsaved gives 5 > 3, so the toggle is shown.
    if (all.size > (visible.size + mineSet.size) || show) {
        TextButton(onClick = { show = !show }) { Text(
            if (show) stringResource(R.string.l325_gps_likely)
            else stringResource(R.string.obd_show_all, all.size)
        ) }
    }
    // Otvorí systémové nastavenia Bluetooth na spárovanie nového zariadenia.
    PSecondaryButton(stringResource(R.string.obdk_bt),
        { ObdKnown.openBluetoothSettings(c) },
        Modifier.fillMaxWidth())
    // Testing needs a chosen address. While `ExtGps.state` is non-empty, the label reads "testing"
    // and the button stays disabled. It is also disabled while the phone GPS is "on".
    if (addr.isNotBlank()) {
        val st = ExtGps.state.value
        PSecondaryButton(stringResource(if (st.isEmpty()) R.string.l321_test else R.string.l321_testing),
            { ExtGps.test(c) }, Modifier.fillMaxWidth(),
            enabled = st.isEmpty() && PhoneGps.state.value != "on")
        // The result of the previous test stays visible until `lastSummary` changes.
        val last = ExtGps.lastSummary.value
        if (last.isNotEmpty()) HintText(last)
    }
}

/** Riadok zariadenia: názov a stav, po kliknutí sa rozbalí obsah (content). */
@Composable
private fun DeviceRow(id: String, title: String, status: String, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // A row without a stored flag starts collapsed.
    val open = Folds.rows["dev_$id"] ?: false
    val bring = remember { BringIntoViewRequester() }
    // `BringOnSearch` uses the same key as the fold flag, so a search hit can scroll this card
    // into view through `bring`.
    BringOnSearch("dev_$id", bring)
    PCard(Modifier.bringIntoViewRequester(bring)) {
        // Clicking writes the inverse of the value read at composition into `Folds.rows`. That
        // store's change drives the recomposition that flips the row.
        Row(Modifier.fillMaxWidth().clickable { Folds.rows["dev_$id"] = !open },
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                HintText(status)
                // The search link appears only for ids that `ProductSearch.name` knows, and
                // tapping it opens that query.
                ProductSearch.name(id)?.let { q ->
                    Text("🔎 " + q, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.clickable { ProductSearch.open(ctx, q) }
                            .padding(vertical = 4.dp))
                }
            }
            Text(if (open) "▾" else "▸", style = MaterialTheme.typography.titleMedium)
        }
    }
    // The content is composed below the card, not inside it, and only while the row is expanded.
    // Collapsed device cards are not composed at all.
    if (open) content()
}
