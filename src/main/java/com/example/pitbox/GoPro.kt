/*
 * Shows a Compose card for driving a GoPro over BLE: permission gate, auto-connect and auto-fetch
 * switches, saved cameras, model table, and live controls. It holds no connection state of its
 * own; it reads observable values from GoProBle (state, status, clockOffsetMs, lastError, found)
 * and settings from Prefs, and writes back only through Prefs setters and GoProBle calls. The
 * connection state string picks the branch: "connected" or "connecting" shows status and controls,
 * and any other value shows the scan and connect list. Missing Bluetooth permissions end the card
 * early, before any switch or BLE control is drawn.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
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
import ch.quavivia.nassync.ui.FoldHeader

/// Carte GoPro (BLE) : scan, connexion, démarrer/arrêter, batterie,
/// place restante, heure.
@Composable fun GoProCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    // The value is read only so the card recomposes whenever the tick changes, which re-runs the
    // permission check below.
    AppPermissions.tick.intValue
    // The remembered copy is read from Prefs only on first composition; the toggle updates both it
    // and Prefs so the switch redraws at once.
    var auto by remember { mutableStateOf(Prefs.goproAuto) }
    val perms = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    PCard {
        CardTitle(stringResource(R.string.dev_gopro))
        // Appareil inconnu : on propose de le référencer pour la communauté,
        // à partir du nom lu dans la vidéo (Prefs « hw_cam »).
        val camName = Prefs.str("hw_cam").takeIf { it.isNotBlank() && !TechShare.isKnown("gopro", it, TechShare.known()) }
        if (camName != null) {
            TechShareButton("gopro", camName, "",
                "Nom lu dans la vidéo : $camName" + HwServices.block("gopro"),
                stringResource(R.string.hw_reason_cam, camName))
        }
        // Bandeau « Wi-Fi coupé » : affiché dès qu'une GoPro est connue
        // (adresse ou liste).
        WifiOffBanner(Prefs.goproAddress.isNotEmpty() || GoProKnown.list.isNotEmpty())
        HintText(stringResource(R.string.gp_intro))
        // Dialogue d'information sur la réinitialisation.
        var resetInfo by remember { mutableStateOf(false) }
        TextButton(onClick = { resetInfo = true }) { Text(stringResource(R.string.gp_reset_btn)) }
        if (resetInfo) AlertDialog(
            onDismissRequest = { resetInfo = false },
            confirmButton = { TextButton(onClick = { resetInfo = false }) { Text("OK") } },
            title = { Text(stringResource(R.string.gp_reset_title)) },
            text = { Text(stringResource(R.string.gp_reset_body)) })
        // If either Bluetooth permission is missing, only the allow button is drawn and
        // return@PCard skips everything after it, including both switches and all BLE actions.
        if (perms.any { !AppPermissions.granted(ctx, it) }) {
            PButton(stringResource(R.string.obd_allow), onPerms, Modifier.fillMaxWidth())
            return@PCard
        }
        SwitchRow(stringResource(R.string.gp_auto), auto,
            { auto = it; Prefs.goproAuto = it }, stringResource(R.string.gp_auto_hint))
        // Same pattern as auto: a local state seeded once from Prefs and written back on every
        // toggle.
        var autoFetch by remember { mutableStateOf(Prefs.goproAutoFetch) }
        SwitchRow(stringResource(R.string.gp_autofetch), autoFetch,
            { autoFetch = it; Prefs.goproAutoFetch = it }, stringResource(R.string.gp_autofetch_hint))
        MyGoProsSection()

        // Table des modèles GoPro (dépliable).
        var showModel by remember { mutableStateOf(false) }
        FoldHeader(stringResource(R.string.gm_my_model), "", showModel) { showModel = !showModel }
        if (showModel) GoProModelTable(true)

        val st = GoProBle.state.value
        // Any other state, such as "error" or "scanning", falls through to the scan branch.
        if (st == "connected" || st == "connecting") {
            if (GoProBle.state.value == "connecting") {
                HintText(stringResource(R.string.obd_connecting))
            } else {
                val s = GoProBle.status.value
                val hms = stringResource(R.string.gp_hm)
                // Null battery or remaining time shows "?"; remainingS is split into hours and
                // minutes, so 5400 s becomes 1 and 30 in the gp_hm format.
                Text(stringResource(R.string.gp_status,
                    s.battery?.toString() ?: "?",
                    s.remainingS?.let { hms.format(it / 3600, (it % 3600) / 60) } ?: "?") +
                    (if (s.recording == true) "  ·  ${stringResource(R.string.gp_rec)}" else ""),
                    fontWeight = FontWeight.SemiBold)
                // Commandes : démarrer / arrêter l'enregistrement.
                if (s.recording == true) PButton(stringResource(R.string.gp_stop), { GoProBle.shutter(false) }, Modifier.fillMaxWidth())
                else PButton(stringResource(R.string.gp_start), { GoProBle.shutter(true) }, Modifier.fillMaxWidth())
                // Both sync and check go through GoProBle; the resulting offset comes back through
                // clockOffsetMs, shown just below.
                PSecondaryButton(stringResource(R.string.gp_clock), { GoProBle.syncClockAndCheck() }, Modifier.fillMaxWidth())
                // Dérive horloge caméra vs téléphone.
                GoProBle.clockOffsetMs.value?.let { GoProClockLine(it) }
                // Any non-empty lastError shows the same refusal message; the error text itself is
                // not displayed.
                if (GoProBle.lastError.value.isNotEmpty())
                    GommeMsg(stringResource(R.string.gp_refused))
            }
            PSecondaryButton(stringResource(R.string.obd_disconnect), { GoProBle.disconnect() }, Modifier.fillMaxWidth())
        } else {
            if (GoProBle.state.value == "error") GommeMsg(stringResource(R.string.gp_error))
            val scanLabel = stringResource(if (GoProBle.state.value == "scanning") R.string.gp_scanning else R.string.gp_scan)
            // Disabled while scanning so a second scan cannot be started, and the label switches
            // to the scanning text.
            PSecondaryButton(scanLabel, { GoProBle.scan(ctx) }, Modifier.fillMaxWidth(), enabled = GoProBle.state.value != "scanning")
            // Les caméras trouvées par le scan, sinon les GoPro enregistrées.
            (GoProBle.found.toList().ifEmpty {
                // Saved cameras are used only when the scan found nothing; a blank name is shown
                // as "GoPro", and each entry becomes an address and name pair for connect.
                GoProKnown.list.map { it.address to it.name.ifBlank { "GoPro" } }
            }).forEach { (a, n) -> PButton(stringResource(R.string.obd_connect, n), { GoProBle.connect(ctx, a) }, Modifier.fillMaxWidth()) }
            HintText(stringResource(R.string.gp_pair_hint))
        }
    }
}
