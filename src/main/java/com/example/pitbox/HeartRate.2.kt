package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Carte capteur de fréquence cardiaque : appairage BLE. */
@Composable
fun HeartRateCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    // Reading tick subscribes this composable to it, so the permission check below runs again
    // whenever tick changes.
    AppPermissions.tick.intValue
    val neededPerms = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    val canScan = neededPerms.all { AppPermissions.granted(ctx, it) }
    PCard {
        CardTitle(stringResource(R.string.hr_title))
        HintText(stringResource(R.string.hr_intro))
        // Without permissions the card ends here, so the hint and the backup box are not shown
        // either.
        if (!canScan) { PButton(stringResource(R.string.obd_allow), onPerms, Modifier.fillMaxWidth()); return@PCard }

        // Both "connected" and "connecting" show the link view; bpm stays at 0 until a reading
        // arrives, which shows the connecting text instead.
        val isLink = HeartRate.state.value == "connected" || HeartRate.state.value == "connecting"
        if (isLink) {
            val head = if (HeartRate.bpm.intValue > 0) stringResource(R.string.hr_bpm, HeartRate.bpm.intValue)
            else stringResource(R.string.obd_connecting)
            Text(head, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            PSecondaryButton(stringResource(R.string.obd_disconnect), { HeartRate.disconnect() }, Modifier.fillMaxWidth())
            // Capteur inconnu de TechShare -> bouton de partage
            val hrSaved = Prefs.str("hw_hr")
            // Null when no sensor is saved or TechShare already knows it, which hides the share
            // button.
            val hrUnknown = hrSaved.takeIf { it.isNotBlank() && !TechShare.isKnown("hr", it, TechShare.known()) }
            if (hrUnknown != null) TechShareButton(
                "hr", hrUnknown, "",
                "Service Bluetooth : fréquence cardiaque (0x180D)" + HwServices.block("hr"),
                stringResource(R.string.hw_reason_hr, hrUnknown)
            )
        } else {
            if (HeartRate.state.value == "error") GommeMsg(stringResource(R.string.hr_error))
            PSecondaryButton(
                stringResource(if (HeartRate.state.value == "scanning") R.string.hr_scanning else R.string.hr_scan),
                { HeartRate.scan(ctx) }, Modifier.fillMaxWidth(), enabled = HeartRate.state.value != "scanning"
            )
            HeartRate.found.forEach { (addr, name) ->
                PButton(stringResource(R.string.obd_connect, name),
                    { TechShare.noteHr(name); HeartRate.connect(ctx, addr) }, Modifier.fillMaxWidth())
            }
        }
        HintText(stringResource(R.string.hr_hint))
        HrBackupBox()
    }
}

/**
 * Sauvegarde FC optionnelle (opt-in). Défaut = jamais. La copie NAS demande
 * le niveau NAS et un NAS configuré ; NAS et cloud exigent une passphrase.
 * Restauration = passphrase + source disponible.
 */
@Composable
private fun HrBackupBox() {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var nas by remember { mutableStateOf(Prefs.hrNas) }
    var cloud by remember { mutableStateOf(Prefs.hrCloud) }
    var hasPass by remember { mutableStateOf(Prefs.hrPass.isNotEmpty()) }
    var pendingPass by remember { mutableStateOf("") }
    var storeEmpty by remember { mutableStateOf(HrStore.all(ctx).isEmpty()) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun applyBackups(n: Boolean, c: Boolean) { nas = n; cloud = c; HrStore.setBackups(ctx, n, c) }

    /** Restauration : la source renvoie le blob chiffré (ou null). */
    fun restoreWith(getBlob: () -> String?) {
        // Set before launching so both restore buttons are disabled and two restores cannot
        // overlap.
        busy = true
        scope.launch {
            msg = withContext(Dispatchers.IO) {
                try {
                    // Null blob means "none", a false restore means "pass", and any exception
                    // means "net".
                    val blob = getBlob() ?: return@withContext "none"
                    if (HrStore.restore(ctx, blob, Prefs.hrPass)) "ok" else "pass"
                } catch (e: Exception) { "net" }
            }
            // Recomputed after the restore so the restore buttons disappear once data is back.
            storeEmpty = HrStore.all(ctx).isEmpty()
            busy = false
        }
    }

    Text(stringResource(R.string.hr_backup_title), fontWeight = FontWeight.SemiBold)
    // This box only acts when ticked; unticking does nothing, since its state follows from nas and
    // cloud.
    CheckRow(stringResource(R.string.hr_backup_never), !nas && !cloud) { if (it) applyBackups(false, false) }
    // Shown only at the NAS level, and only enabled once a passphrase is set and a NAS is
    // configured.
    if (Level.nas) CheckRow(stringResource(R.string.hr_backup_nas), nas, enabled = hasPass && Prefs.nasConfigured) { applyBackups(it, cloud) }
    CheckRow(stringResource(R.string.hr_backup_cloud), cloud, enabled = hasPass) { applyBackups(nas, it) }
    HintText(stringResource(if (!nas && !cloud) R.string.hr_backup_never_hint else R.string.hr_backup_on_hint))
    if (!Prefs.nasConfigured && Level.nas) HintText(stringResource(R.string.hr_backup_need_nas))

    OutlinedTextField(pendingPass, { pendingPass = it },
        label = { Text(stringResource(if (hasPass) R.string.hr_pass_change else R.string.hr_pass)) },
        visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
    HintText(stringResource(R.string.hr_pass_hint))
    PSecondaryButton(stringResource(R.string.hr_pass_save), {
        // Stored trimmed, so "  abcdefgh " becomes "abcdefgh"; the field is then cleared.
        Prefs.hrPass = pendingPass.trim(); hasPass = pendingPass.isNotBlank(); pendingPass = ""
        if (!hasPass) applyBackups(false, false) else HrStore.refreshBackup(ctx)
        msg = if (hasPass) "saved" else ""
    }, Modifier.fillMaxWidth(), enabled = pendingPass.isNotBlank() && pendingPass.trim().length >= 8)

    // Restauration : stockage vide + passphrase + source disponible
    if (storeEmpty && hasPass) {
        val cloudCopy = HrStore.cloudCopy(ctx)
        if (cloudCopy != null) PSecondaryButton(stringResource(R.string.hr_restore_cloud), {
            restoreWith { cloudCopy }
        }, Modifier.fillMaxWidth(), enabled = !busy)
        if (Prefs.nasConfigured) PSecondaryButton(stringResource(R.string.hr_restore_nas), {
            restoreWith {
                val cli = NasClient(Prefs.nasConfig())
                // Throwing here makes a failed connection report "net" rather than "none".
                if (cli.connect() != NasResult.Ok) throw IllegalStateException("nas")
                cli.getText(SyncEngine.root() + listOf("_System", "cardio.enc"))
            }
        }, Modifier.fillMaxWidth(), enabled = !busy)
    }
    if (msg.isNotEmpty()) {
        // Any unexpected value falls back to the network error text.
        val txt = stringResource(when (msg) {
            "ok" -> R.string.hr_restore_ok; "none" -> R.string.hr_restore_none
            "pass" -> R.string.hr_restore_pass; "saved" -> R.string.hr_pass_saved
            else -> R.string.hr_restore_net })
        GommeMsg(txt, if (msg == "ok" || msg == "saved") Mood.HAPPY else Mood.ERROR)
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth()
        .clickable(enabled = enabled) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onChange(it) }, enabled = enabled)
        BodyText(label)
    }
}

/** Pli fréquence cardiaque de la fiche séance : courbe + curseur vidéo synchronisé. */
@Composable
fun HeartRateLine(sessionId: String) {
    val ctx = LocalContext.current
    // Nothing is shown when no heart rate is stored for this session; both lookups run again only
    // when sessionId changes.
    val hr = remember(sessionId) { HrStore.get(ctx, sessionId) } ?: return
    val pts = remember(sessionId) { HrTrace.of(ctx, sessionId) }
    Fold("s_hr", stringResource(R.string.hr_title), stringResource(R.string.hr_session, hr.max, hr.avg)) {
        PCard {
            CardTitle(stringResource(R.string.hr_title))
            Text(stringResource(R.string.hr_session, hr.max, hr.avg), fontWeight = FontWeight.SemiBold)
            // 0 when the session is not found, which turns off video sync below.
            val startMs = Repo.data.sessions.firstOrNull { it.id == sessionId }?.startedAt ?: 0L
            val tel = VideoSync.curTel.value
            // Absolute time from the video offset, e.g. start 1_000_000 + tel 5_000 = 1_005_000;
            // otherwise the lap cursor is used.
            val videoMs = if (VideoSync.curSid == sessionId && tel != null && startMs > 0) startMs + tel else null
            HrCurve(pts, videoMs ?: LapCursor.atMs.value, LapCursor::seekAbs)
            HintText(stringResource(R.string.hr_session_private))
        }
    }
}
