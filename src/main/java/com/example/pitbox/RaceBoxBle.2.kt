/*
 * Renders the settings card for the direct Bluetooth link to a RaceBox, driven by the state
 * holders in RaceBoxBle. RaceBoxBleCard stores the on/off choice in Prefs and disconnects when it
 * is switched off. After the permission gate it picks a block from the connection state: a scan
 * button with the found-device list, or the live fix, memory, download and import controls.
 * RaceBoxFoundList keeps the saved boxes of MyRaceBox in local state, and saveMine writes them to
 * storage at the same time. RbMemorySection and RbMemoryLine show the status held in
 * RaceBoxBle.rec.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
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
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Carte du lien Bluetooth direct RaceBox. Désactivable.
 */
@Composable
fun RaceBoxBleCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    // The value is read but never used. Reading it makes the card recompose when the tick changes,
    // so the permission checks below run again.
    AppPermissions.tick.intValue
    // The switch starts from the saved preference, and the switch handler updates both this state
    // and Prefs.
    var on by remember { mutableStateOf(Prefs.rbLinkOn) }
    var code by remember { mutableStateOf("") }
    var sky by remember { mutableStateOf(false) }
    if (sky) SatelliteDialog(SkySource.RACEBOX) { sky = false }
    // Only the entries with ids bluetooth and bt_scan gate this card. Other app permissions are
    // ignored here.
    val perms = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }

    PCard {
        CardTitle(stringResource(R.string.rbb_title))
        HintText(stringResource(R.string.rbb_intro))
        SwitchRow(
            stringResource(R.string.rbb_on), on,
            { v ->
                on = v
                Prefs.rbLinkOn = v
                // Turning the switch off drops the current link at once. Turning it on does not
                // connect by itself, because the user still scans or picks a box below.
                if (!v) RaceBoxBle.disconnect()
                RunLog.i("rbble", if (v) "Connexion directe RaceBox activée" else "Connexion directe RaceBox en pause")
            },
            hint = stringResource(if (on) R.string.rbb_on_hint else R.string.rbb_off_hint),
        )
        // While the link is off, the card shows only its title, intro and switch.
        if (!on) return@PCard
        // If either Bluetooth permission is missing, a single button calling onPerms replaces
        // everything below, including the closing hint.
        if (perms.any { !AppPermissions.granted(ctx, it) }) {
            PButton(stringResource(R.string.obd_allow), onPerms, modifier = Modifier.fillMaxWidth())
            return@PCard
        }
        when {
            // Connected and connecting share this branch, so the memory, download and disconnect
            // controls already appear while the link is being set up.
            RaceBoxBle.state.value == "connected" || RaceBoxBle.state.value == "connecting" -> {
                val s = RaceBoxBle.live.value
                // A connected link with no live sample yet still shows the connecting hint.
                if (RaceBoxBle.state.value == "connecting" || s == null) {
                    HintText(stringResource(R.string.obd_connecting))
                } else {
                    // Speed is converted from m/s to km/h and truncated, so 10.4 m/s becomes 37.
                    // Horizontal accuracy is shown with one decimal. Tapping the line opens the
                    // satellite dialog.
                    Text(
                        stringResource(R.string.rbb_live, s.sats, "%.1f".format(s.hAccM), (s.speedMs * 3.6).toInt(), s.battery) +
                            if (s.charging) " ⚡" else "",
                        modifier = Modifier.clickable { sky = true },
                        fontWeight = FontWeight.SemiBold,
                    )
                    HintText(stringResource(if (s.positionOk) R.string.rbb_fix_ok else R.string.rbb_fix_wait))
                    PSecondaryButton(stringResource(R.string.sky_open), { sky = true }, modifier = Modifier.fillMaxWidth())
                    RbCalibSection()
                }
                RbMemorySection()
                // Any download value other than these five, such as an idle state, shows no
                // message.
                when (RaceBoxBle.download.value) {
                    "locked" -> {
                        GommeMsg(stringResource(R.string.rbb_dl_locked))
                        // Only digits are kept, up to 9 of them, so code.toLongOrNull() on the
                        // button always fits in a Long. An empty field gives null.
                        NumField(code, { code = it.filter(Char::isDigit).take(9) },
                            stringResource(R.string.rbb_code), modifier = Modifier.fillMaxWidth())
                    }
                    "running" -> HintText(stringResource(R.string.rbb_dl_running, RaceBoxBle.progress.intValue))
                    "empty" -> GommeMsg(stringResource(R.string.rbb_dl_empty), mood = Mood.CALM)
                    "recording" -> GommeMsg(stringResource(R.string.rbb_dl_recording))
                    "refused" -> GommeMsg(stringResource(R.string.rbb_dl_refused))
                    "error" -> GommeMsg(stringResource(R.string.rbb_dl_error))
                }
                // The download button is hidden while a download runs, so a second start cannot be
                // triggered from here.
                if (RaceBoxBle.download.value != "running") {
                    PSecondaryButton(stringResource(R.string.rbb_dl),
                        { RaceBoxBle.startDownload(code.toLongOrNull()) },
                        modifier = Modifier.fillMaxWidth())
                }
                // Sessions proposées à l’import.
                val fmt = DateTimeFormatter.ofPattern(PhoneTime.dateHm())
                // Each session is a list of points. It must be non-empty, and its first and last
                // points must carry utcMs, because first() and !! throw otherwise.
                RaceBoxBle.sessions.forEach { s ->
                    val st = Instant.ofEpochMilli(s.first().utcMs!!)
                        .atZone(ZoneId.systemDefault())
                    // Duration in whole minutes from the first to the last timestamp, so 150 000
                    // ms gives 2.
                    val min = ((s.last().utcMs!! - s.first().utcMs!!) / 60_000).toInt()
                    PButton(stringResource(R.string.rbb_import, fmt.format(st), min),
                        { RaceBoxBle.import(ctx, s) }, modifier = Modifier.fillMaxWidth())
                }
                PSecondaryButton(stringResource(R.string.obd_disconnect), { RaceBoxBle.disconnect() },
                    modifier = Modifier.fillMaxWidth())
            }
            else -> {
                // The error message sits above the scan button, and the button is disabled while
                // scanning.
                if (RaceBoxBle.state.value == "error") GommeMsg(stringResource(R.string.rbb_error))
                PSecondaryButton(
                    stringResource(if (RaceBoxBle.state.value == "scanning") R.string.rbb_scanning else R.string.rbb_scan),
                    { RaceBoxBle.scan(ctx) }, modifier = Modifier.fillMaxWidth(),
                    enabled = RaceBoxBle.state.value != "scanning",
                )
                RaceBoxFoundList(ctx)
            }
        }
        // Shown under both connection branches, but never when the link is off or permissions are
        // missing.
        HintText(stringResource(R.string.rbb_hint))
    }
}

/** Mes RaceBox, autres RaceBox trouvées et connexion. */
@Composable
private fun RaceBoxFoundList(ctx: Context) {
    // Initialised once from MyRaceBox.list. Every later change goes through saveMine, so storage
    // and this state stay equal.
    var mine by remember { mutableStateOf(MyRaceBox.list) }
    var others by remember { mutableStateOf(false) }
    // Holds the address of the box being renamed, so only one rename field is open at a time.
    var renaming by remember { mutableStateOf<String?>(null) }
    var nick by remember { mutableStateOf("") }
    fun saveMine(l: List<MyRaceBox.Box>) { MyRaceBox.save(l); mine = l }

    mine.forEach { b ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "⭐ ${b.label}" + if (b.nick.isNotBlank()) "  (${b.name})" else "",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            )
            // Opening the editor copies the current nickname into the field.
            TextButton(onClick = { renaming = b.address; nick = b.nick }) { Text(stringResource(R.string.myrb_rename)) }
            // Removal is offered only when more than one box is saved, so this button can never
            // empty the list.
            if (mine.size > 1) {
                TextButton(onClick = { saveMine(MyRaceBox.remove(mine, b.address)) }) {
                    Text(stringResource(R.string.myrb_remove))
                }
            }
        }
        if (renaming == b.address) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Nicknames are cut to 24 characters as they are typed.
                OutlinedTextField(nick, { nick = it.take(24) }, modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.myrb_nick)) }, singleLine = true)
                // Saving writes the new list and closes the editor.
                TextButton(onClick = { saveMine(MyRaceBox.rename(mine, b.address, nick)); renaming = null }) {
                    Text(stringResource(R.string.obd_save))
                }
            }
        }
    }
    // A snapshot of the found devices, used for both the list and the hidden count below.
    val found = RaceBoxBle.found.toList()
    // Reprise auto : aucune « mienne » enregistrée mais une vue avec l’adresse déjà enregistrée.
    if (mine.isEmpty()) found.firstOrNull { it.first == Prefs.rbAddress }?.let { (a, n) ->
        LaunchedEffect(a) {
            // Keyed on the address, so the box is adopted once per address rather than on every
            // recomposition.
            saveMine(listOf(MyRaceBox.Box(a, n)))
            RunLog.i("rbble", "Ma RaceBox reprise de ce téléphone")
        }
    }
    // shown is what MyRaceBox.visible returns for the found devices, the saved boxes and the
    // others flag.
    val shown = MyRaceBox.visible(found, mine, others)
    // false sorts before true, so the descending sort puts the device matching Prefs.rbAddress
    // first. The stable sort keeps the order of the rest.
    shown.sortedByDescending { it.first == Prefs.rbAddress }.forEach { (addr, name) ->
        val isMine = mine.any { it.address == addr }
        PButton(
            stringResource(R.string.obd_connect, mine.firstOrNull { it.address == addr }?.label ?: name),
            {
                // The first box connected while none is saved becomes the saved one before the
                // connection starts.
                if (mine.isEmpty()) { saveMine(listOf(MyRaceBox.Box(addr, name))); RunLog.i("rbble", "Ma RaceBox enregistrée") }
                RaceBoxBle.connect(ctx, addr)
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Add and replace appear only for unsaved devices once at least one box is saved. With
        // none saved, the connect button saves it instead.
        if (!isMine && mine.isNotEmpty()) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PSecondaryButton(stringResource(R.string.myrb_add), {
                    saveMine(MyRaceBox.add(mine, MyRaceBox.Box(addr, name)))
                    RunLog.i("rbble", "RaceBox ajoutée aux miennes")
                }, modifier = Modifier.weight(1f))
                PSecondaryButton(stringResource(R.string.myrb_replace), {
                    saveMine(MyRaceBox.replace(MyRaceBox.Box(addr, name)))
                    RunLog.i("rbble", "Ma RaceBox remplacée")
                }, modifier = Modifier.weight(1f))
            }
        }
    }
    // For example, 5 found and 2 shown gives 3, which the toggle label reports.
    val hidden = found.size - shown.size
    // The toggle appears when some devices are hidden or the others are already expanded, so it
    // can always be folded back.
    if (mine.isNotEmpty() && (hidden > 0 || others)) {
        TextButton(onClick = { others = !others }) {
            Text(if (others) stringResource(R.string.myrb_hide_others) else stringResource(R.string.myrb_show_others, hidden))
        }
    }
    // With nothing saved yet, a hint explains that the first connected box becomes the user's own.
    if (mine.isEmpty() && found.isNotEmpty()) HintText(stringResource(R.string.myrb_first))
}

/** Bloc « Mémoire embarquée RaceBox ». */
@Composable
fun RbMemorySection() {
    val st = RaceBoxBle.rec.value
    var ask by remember { mutableStateOf(false) }
    var auto by remember { mutableStateOf(RaceBoxBle.autoRec) }
    val m = RaceBoxBle.model.value
    Text(stringResource(R.string.rbm_model, m.label), fontWeight = FontWeight.SemiBold)
    // Memory features count as available if the model declares memory, or if an OTHER model has
    // reported a recording status.
    val memOk = m.memory || (m == RbModel.OTHER && st != null)
    val feats = listOf(
        stringResource(R.string.rbm_f_live) to true,
        stringResource(R.string.rbm_f_memory) to memOk,
        stringResource(R.string.rbm_f_standalone) to memOk,
    )
    HintText(feats.joinToString("  ·  ") { (t, ok) -> (if (ok) "✓ " else "✗ ") + t })
    // For MINI the section stops after the feature line and a note, with no memory controls.
    if (m == RbModel.MINI) {
        HintText(stringResource(R.string.rbm_mini))
        return
    }
    Text(stringResource(R.string.rbm_title), fontWeight = FontWeight.SemiBold)
    // Without a status from the device, only an unknown note is shown.
    if (st == null) {
        HintText(stringResource(R.string.rbm_unknown))
        return
    }
    Text(
        stringResource(if (st.recording) R.string.rbm_rec_on else R.string.rbm_rec_off),
        color = if (st.recording) Color(0xFF2E9E5B) else MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The remaining minutes are split into hours and minutes, so 135 becomes 2 and 15.
    HintText(
        stringResource(R.string.rbm_level, st.level, st.minutesLeft / 60, st.minutesLeft % 60),
    )
    if (st.locked) GommeMsg(stringResource(R.string.rbm_locked))
    when (RaceBoxBle.recMsg.value) {
        "refused" -> GommeMsg(stringResource(R.string.rbm_refused))
        "erase_refused" -> GommeMsg(stringResource(R.string.rbm_erase_refused))
    }
    // The switch sets autoRec and recording together, so turning it on also starts recording and
    // turning it off stops it.
    SwitchRow(stringResource(R.string.rbm_auto), auto, {
        auto = it; RaceBoxBle.autoRec = it; RaceBoxBle.setRecording(it)
    }, hint = stringResource(R.string.rbm_auto_hint))
    var fetch by remember { mutableStateOf(RbAutoFetch.on) }
    SwitchRow(stringResource(R.string.rbm_fetch), fetch, {
        fetch = it; RbAutoFetch.on = it
    }, hint = stringResource(R.string.rbm_fetch_hint))
    RbFoundLine()
    // A value of 0 or more is the erase progress shown in place of the button. A negative value
    // means no erase is running.
    val erasing = RaceBoxBle.erase.intValue
    if (erasing >= 0) {
        HintText(stringResource(R.string.rbm_erasing, erasing))
    } else {
        TextButton(onClick = { ask = true }) { Text(stringResource(R.string.rbm_erase)) }
    }
    if (ask) {
        // The minute count in the dialog is st.stored divided by 25 and then by 60, so 90 000
        // gives 60. It uses the status read at the last composition.
        AlertDialog(
            onDismissRequest = { ask = false },
            confirmButton = {
                TextButton(onClick = { ask = false; RaceBoxBle.eraseMemory() }) {
                    Text(stringResource(R.string.rbm_erase_go))
                }
            },
            dismissButton = { TextButton(onClick = { ask = false }) { Text(stringResource(R.string.obd_cancel)) } },
            title = { Text(stringResource(R.string.rbm_erase)) },
            text = {
                val min = st.stored / 25L / 60L
                Text(stringResource(R.string.rbm_erase_confirm, min))
            },
        )
    }
}

/** Statut discret de la mémoire embarquée. */
@Composable
fun RbMemoryLine() {
    // With no status, nothing is drawn.
    val st = RaceBoxBle.rec.value ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(if (st.recording) R.string.rbm_rec_on else R.string.rbm_rec_off),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = if (st.recording) Color(0xFF2E9E5B)
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
