package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Keeps the Ruuvi listener running while it is enabled and Bluetooth is allowed. */
@Composable
fun RuuviListening() {
    val ctx = LocalContext.current
    // Only the "bluetooth" and "bt_scan" entries gate listening; other app permissions are ignored
    // here.
    val ok = Prefs.ruuviOn && AppPermissions.all
        .filter { it.id == "bluetooth" || it.id == "bt_scan" }
        .all { AppPermissions.granted(ctx, it) }
    // rec is not used inside the effect. As a key, any change in recording state disposes and
    // re-runs it, so the listener is stopped and started again.
    val rec = SessionStart.recording || RbRecorder.state.value == "on" || PhoneGps.state.value == "on"
    DisposableEffect(ok, rec) {
        if (ok) Ruuvi.start(ctx)
        // This stops only when this run started the listener, because ok is the value captured for
        // this run.
        onDispose { if (ok) Ruuvi.stop() }
    }
}

@Composable
fun RuuviCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    // Read so the card recomposes when permissions change.
    AppPermissions.tick.intValue
    // These states mirror Prefs. Every handler below writes to both so the UI and stored values
    // stay the same.
    var on by remember { mutableStateOf(Prefs.ruuviOn) }
    var chosen by remember { mutableStateOf(Prefs.ruuviAddress) }
    var place by remember { mutableStateOf(Prefs.ruuviPlace) }
    val perms = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    PCard {
        CardTitle(stringResource(R.string.ruuvi_title))
        HintText(stringResource(R.string.ruuvi_intro))
        SwitchRow(
            stringResource(R.string.ruuvi_on),
            on,
            { on = it; Prefs.ruuviOn = it },
            stringResource(R.string.ruuvi_on_hint),
        )
        // Returning early also drops RuuviListening from composition, so turning the switch off
        // stops the listener through its onDispose.
        if (!on) return@PCard
        if (perms.any { !AppPermissions.granted(ctx, it) }) {
            PButton(stringResource(R.string.obd_allow), onPerms, Modifier.fillMaxWidth())
            return@PCard
        }
        RuuviListening()

        // With no saved name, the tag shows the last five characters of its address, e.g.
        // "AA:BB:CC:DD:EE:FF" becomes "…EE:FF".
        fun nameOf(a: String): String = Prefs.ruuviName(a).ifBlank { "\u2026" + a.takeLast(5) }

        var favs by remember { mutableStateOf(Prefs.ruuviFavs) }
        var renaming by remember { mutableStateOf<String?>(null) }
        val searching = Ruuvi.searching.value

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PSecondaryButton(stringResource(R.string.ruuvi_search), { Ruuvi.rescan(ctx) }, Modifier.weight(1f))
            if (searching) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        }
        HintText(
            stringResource(
                if (!searching && Ruuvi.seen.isNotEmpty()) R.string.ruuvi_list_hint else R.string.ruuvi_searching
            )
        )
        if (!Ruuvi.allowedNow()) {
            HintText(stringResource(R.string.l329_off_day))
            if (Prefs.expert) {
                PSecondaryButton(
                    stringResource(R.string.l329_read_now),
                    { Ruuvi.readOnce(ctx) },
                    Modifier.fillMaxWidth(),
                    !searching,
                )
            }
        }

        // The tags read the stored cabin address; cab further down is a separate remembered copy,
        // and both are updated together.
        val cabNow = Prefs.ruuviCabin
        for (a in RuuviProto.order(Ruuvi.seen.map { it.first }, favs, chosen)) {
            // This is null when a favourite or the chosen tag is not in seen right now; the row
            // then shows ruuvi_away.
            val m = Ruuvi.seen.firstOrNull { it.first == a }?.second
            val fav = a in favs
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = {
                    favs = if (fav) favs - a else favs + a
                    Prefs.ruuviFavs = favs
                }) {
                    Text(
                        if (fav) "\u2605" else "\u2606",
                        style = MaterialTheme.typography.titleLarge,
                        color = if (fav) Color(0xFFF9A825) else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(
                    Modifier
                        .weight(1f)
                        .clickable { renaming = a }
                        .padding(vertical = 4.dp)
                ) {
                    Text(nameOf(a) + " \u270f\ufe0f", fontWeight = FontWeight.SemiBold)
                    val tags = listOfNotNull(
                        stringResource(R.string.ruuvi_tag_track).takeIf { a == chosen },
                        stringResource(R.string.ruuvi_tag_cabin).takeIf { a == cabNow },
                    )
                    HintText(
                        (if (m != null) stringResource(
                            R.string.ruuvi_val,
                            "%.1f".format(m.tempC),
                            m.humidity?.let { "%.0f".format(it) } ?: "?",
                        ) else stringResource(R.string.ruuvi_away)) +
                            tags.joinToString("") { " \u00b7 $it" }
                    )
                }
                if (a != chosen) {
                    TextButton(onClick = {
                        chosen = a
                        Prefs.ruuviAddress = a
                        if (m != null) Ruuvi.last.value = m to System.currentTimeMillis()
                    }) { Text(stringResource(R.string.ruuvi_track)) }
                }
            }
        }

        renaming?.let { a ->
            var name by remember(a) { mutableStateOf(Prefs.ruuviName(a)) }
            AlertDialog(
                onDismissRequest = { renaming = null },
                confirmButton = {
                    TextButton(onClick = {
                        Prefs.setRuuviName(a, name)
                        renaming = null
                    }) { Text(stringResource(R.string.save)) }
                },
                dismissButton = {
                    TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.cancel)) }
                },
                title = { Text(stringResource(R.string.ruuvi_rename)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The last eight address characters let the user tell apart tags that
                        // share a name.
                        HintText("\u2026" + a.takeLast(8))
                        OutlinedTextField(
                            name,
                            { name = it.take(30) },
                            Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.ruuvi_name)) },
                            placeholder = { Text(stringResource(R.string.ruuvi_name_hint)) },
                            singleLine = true,
                        )
                    }
                },
            )
        }

        // The placement choice only appears once a tag is being tracked.
        if (chosen.isNotEmpty()) {
            HintText(stringResource(R.string.ruuvi_place))
            ChoiceRow(
                listOf(
                    "air" to stringResource(R.string.ruuvi_place_air),
                    "track" to stringResource(R.string.ruuvi_place_track),
                ),
                place,
                { place = it; Prefs.ruuviPlace = it },
            )
            HintText(
                stringResource(
                    if (place == "track") R.string.ruuvi_place_track_hint else R.string.ruuvi_place_air_hint
                )
            )
        }

        var cab by remember { mutableStateOf(Prefs.ruuviCabin) }
        var seuil by remember { mutableStateOf(Prefs.cabinHeatC.toFloat()) }
        Text(stringResource(R.string.cabin_title), fontWeight = FontWeight.SemiBold)
        HintText(stringResource(R.string.cabin_hint))
        if (cab.isNotEmpty()) {
            val m = Ruuvi.seen.firstOrNull { it.first == cab }?.second
            Text(
                if (m != null) stringResource(
                    R.string.cabin_now,
                    nameOf(cab),
                    "%.0f".format(CabinHeat.feels(m.tempC, m.humidity)),
                    "%.1f".format(m.tempC),
                ) else stringResource(R.string.ruuvi_fav_away, nameOf(cab))
            )
            TextButton(onClick = {
                cab = ""
                Prefs.ruuviCabin = ""
            }) { Text(stringResource(R.string.cabin_clear)) }
        }
        // The tracked tag and the current cabin tag are left out, so neither is offered as a cabin
        // choice.
        for ((a, m) in Ruuvi.seen.filter { it.first != chosen && it.first != cab }) {
            PSecondaryButton(
                stringResource(R.string.cabin_pick, nameOf(a), "%.1f".format(m.tempC)),
                {
                    cab = a
                    Prefs.ruuviCabin = a
                    // This seeds the cabin reading so the feels-like line has a value before the
                    // next broadcast arrives.
                    Ruuvi.cabin.value = m to System.currentTimeMillis()
                },
                Modifier.fillMaxWidth(),
            )
        }
        if (cab.isNotEmpty()) {
            Text(stringResource(R.string.cabin_threshold, seuil.toInt()))
            // A range of 28 to 45 with 16 steps gives 18 positions one degree apart, so toInt
            // keeps whole degrees.
            Slider(
                seuil,
                { seuil = it; Prefs.cabinHeatC = it.toInt() },
                valueRange = 28f..45f,
                steps = 16,
            )
        }
    }
}
