/*
 * Connects to a Bluetooth heart-rate strap, keeps the session's readings on the device, and draws
 * the pairing card, the optional backup settings and the per-session curve. HeartRate moves
 * through scan, connect, service discovery and notifications, and each notification goes to
 * onValue, which updates bpm and a running sum, count and maximum. disconnect turns those totals
 * into a maximum and an average for today's last session. The bpm, state and found values are
 * Compose state, so HeartRateCard recomposes when a scan or connection changes them. HrBackupBox
 * saves the backup choices and passphrase through Prefs and HrStore, and HeartRateLine reads back
 * the stored summary and trace.
 */
package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.withContext

/**
 * Ceinture cardio Bluetooth (service standard 0x180D) : les mesures de la
 * session sont gardées en local.
 */
object HeartRate {
    /**
     * These are the standard Bluetooth heart-rate service (0x180D), the heart-rate measurement
     * characteristic (0x2A37) and the client characteristic configuration descriptor (0x2902).
     */
    val SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    val MEASURE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Holds the last reading, where 0 means nothing has arrived yet. The card checks for a value
     * above 0 before it shows a number.
     */
    val bpm = mutableIntStateOf(0)
    /** "", "scanning", "connecting", "connected", "error" */
    val state = mutableStateOf("")
    /** Ceintures trouvées pendant un scan (adresse, nom). */
    val found = mutableStateListOf<Pair<String, String>>()

    /**
     * Only one connection is kept, and connect closes the previous one before it replaces it.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * The sum, count and maximum run from the last connect. Readings taken before a connect that
     * had no disconnect are reset and never stored.
     */
    private var sum = 0L
    private var n = 0
    private var max = 0

    /** Décodage d'une mesure 0x2A37 en bpm. */
    fun parse(v: ByteArray): Int? = HrParse.bpm(v)

    /**
     * A scan lasts 10 seconds and is filtered on the heart-rate service, so only straps should be
     * listed. Each new scan clears the earlier results.
     */
    @SuppressLint("MissingPermission")
    fun scan(ctx: Context) {
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
        // With no adapter or no BLE scanner, the state goes straight to error.
        if (scanner == null) { state.value = "error"; return }
        found.clear()
        state.value = "scanning"
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb
            )
            // Stops the scan after 10 seconds. The state is reset only if it is still "scanning",
            // so a connect started in the meantime keeps its "connecting" state.
            PitBoxApp.scope.launch {
                delay(10_000)
                try { scanner.stopScan(scanCb) } catch (_: Exception) {}
                if (state.value == "scanning") state.value = ""
            }
        } catch (_: SecurityException) { state.value = "error" }
    }

    @SuppressLint("MissingPermission")
    fun connect(ctx: Context, address: String) {
        // With no adapter or no device for the address, this returns silently and the state stays
        // unchanged.
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val dev = adapter.getRemoteDevice(address) ?: return
        state.value = "connecting"
        sum = 0L; n = 0; max = 0; bpm.intValue = 0
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        // autoConnect is true, so the system reconnects when the strap comes back. The application
        // context keeps the callback from holding a screen.
        gatt = dev.connectGatt(ctx.applicationContext, true, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // After a drop the state becomes "connecting" while autoConnect waits. An empty
                // state means the user disconnected, so it stays empty.
                when (newState) {
                    // Services must be discovered before the measurement characteristic can be
                    // subscribed to.
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    // autoConnect : la ceinture revient toute seule.
                    BluetoothProfile.STATE_DISCONNECTED -> if (state.value != "") state.value = "connecting"
                }
            }
            // Notifications need two steps: enable them locally, then write
            // ENABLE_NOTIFICATION_VALUE to the strap's configuration descriptor.
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                HwServices.noteGatt("hr", g.services)
                // If the strap has no heart-rate service or characteristic, the state becomes
                // error and setup stops.
                val ch = g.getService(SERVICE)?.getCharacteristic(MEASURE)
                    ?: run { state.value = "error"; return }
                g.setCharacteristicNotification(ch, true)
                // With no configuration descriptor the method returns before "connected" is set,
                // so the state stays "connecting".
                val d = ch.getDescriptor(CCC) ?: return
                // Android 13 and later take the value as an argument. Older versions set it on the
                // descriptor through the deprecated field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else { @Suppress("DEPRECATION") run { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) } }
                // The state is set to connected as soon as the descriptor write is issued, without
                // waiting for its confirmation.
                state.value = "connected"
                RunLog.i("cardio", "Ceinture cardio connectée")
                // Reading the device name can throw when permission is missing, so a failure is
                // ignored and no name is saved.
                runCatching { g.device.name }.getOrNull()?.let {
                    Prefs.sp.edit().putString("hr_dev_name", it).apply()
                }
            }
            // Android 13 and later deliver the value here. The deprecated overload below reads it
            // from the characteristic on older versions.
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = onValue(value)
            @Deprecated("Android 12 et avant") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                c.value?.let { onValue(it) }
            }
        })
        Prefs.hrAddress = address
    }

    /**
     * Unreadable or zero readings are dropped, so they never pull the average down. Example:
     * readings 120, 130 and 140 give sum 390, count 3 and max 140.
     */
    private fun onValue(v: ByteArray) {
        val b = parse(v) ?: return
        if (b <= 0) return
        bpm.intValue = b
        sum += b; n++; max = maxOf(max, b)
        // Each accepted reading is timestamped for diagnostics and added to the trace.
        Diag.hr.add(System.currentTimeMillis())
        HrTrace.add(PitBoxApp.instance, System.currentTimeMillis(), b)
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        state.value = ""
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        // Nothing is stored when no reading was accepted.
        if (n > 0) {
            val today = LocalDate.now().toString()
            // The day is matched by its ISO date string, such as 2024-05-01 in the form
            // yyyy-MM-dd. With no day for today or no session in it, nothing is stored, but the
            // log line below is still written.
            Repo.data.days.firstOrNull { it.date == today }?.let { day ->
                Repo.sessionsOf(day.id).lastOrNull()?.let { s ->
                    if (!HrTrace.file(PitBoxApp.instance, s.id).exists())
                    // The average uses integer division: a sum of 391 over 3 readings stores 130.
                    HrStore.put(PitBoxApp.instance, s.id, max, (sum / n).toInt())
                }
            }
            RunLog.i("cardio", "Cardio : mesures de la session rangées (privées)")
        }
    }

    /**
     * Each address is listed only once. The name falls back from the scan record to the device
     * name and then to the address.
     */
    private val scanCb = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(type: Int, r: ScanResult) {
            val addr = r.device.address
            if (found.none { it.first == addr })
                found.add(addr to (r.scanRecord?.deviceName ?: r.device.name ?: addr))
        }
        override fun onScanFailed(errorCode: Int) { state.value = "error"; RunLog.w("cardio", "Recherche Bluetooth impossible ($errorCode)") }
    }
}

/** Carte capteur de fréquence cardiaque : appairage BLE. */
@Composable
fun HeartRateCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    // Reading tick makes this card recompose when permissions change.
    AppPermissions.tick.intValue
    // Scanning needs both the bluetooth and bt_scan permissions.
    val neededPerms = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    val canScan = neededPerms.all { AppPermissions.granted(ctx, it) }
    PCard {
        CardTitle(stringResource(R.string.hr_title))
        HintText(stringResource(R.string.hr_intro))
        // Without those permissions only the permission button is shown, so the hint and the
        // backup box are also hidden.
        if (!canScan) { PButton(stringResource(R.string.obd_allow), onPerms, Modifier.fillMaxWidth()); return@PCard }

        // "connecting" counts as a link so the user can cancel while autoConnect waits.
        val isLink = HeartRate.state.value == "connected" || HeartRate.state.value == "connecting"
        if (isLink) {
            // Until the first reading arrives, the connecting text is shown instead of a number.
            val head = if (HeartRate.bpm.intValue > 0) stringResource(R.string.hr_bpm, HeartRate.bpm.intValue)
            else stringResource(R.string.obd_connecting)
            Text(head, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            PSecondaryButton(stringResource(R.string.obd_disconnect), { HeartRate.disconnect() }, Modifier.fillMaxWidth())
            // Capteur inconnu de TechShare -> bouton de partage
            val hrSaved = Prefs.str("hw_hr")
            // The share button appears only for a non-blank saved strap name that TechShare does
            // not already know.
            val hrUnknown = hrSaved.takeIf { it.isNotBlank() && !TechShare.isKnown("hr", it, TechShare.known()) }
            if (hrUnknown != null) TechShareButton(
                "hr", hrUnknown, "",
                "Service Bluetooth : fréquence cardiaque (0x180D)" + HwServices.block("hr"),
                stringResource(R.string.hw_reason_hr, hrUnknown)
            )
        } else {
            // A new scan replaces the error with "scanning", which hides this message.
            if (HeartRate.state.value == "error") GommeMsg(stringResource(R.string.hr_error))
            PSecondaryButton(
                stringResource(if (HeartRate.state.value == "scanning") R.string.hr_scanning else R.string.hr_scan),
                { HeartRate.scan(ctx) }, Modifier.fillMaxWidth(), enabled = HeartRate.state.value != "scanning"
            )
            // Each strap found becomes a connect button, and its name is noted before connecting.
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
    // These are local copies of the preferences, so the checkboxes update at once. applyBackups
    // writes them through HrStore.
    var nas by remember { mutableStateOf(Prefs.hrNas) }
    var cloud by remember { mutableStateOf(Prefs.hrCloud) }
    var hasPass by remember { mutableStateOf(Prefs.hrPass.isNotEmpty()) }
    var pendingPass by remember { mutableStateOf("") }
    // Checked once, then checked again after each restore. A successful restore therefore hides
    // the restore buttons.
    var storeEmpty by remember { mutableStateOf(HrStore.all(ctx).isEmpty()) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun applyBackups(n: Boolean, c: Boolean) { nas = n; cloud = c; HrStore.setBackups(ctx, n, c) }

    /** Restauration : la source renvoie le blob chiffré (ou null). */
    fun restoreWith(getBlob: () -> String?) {
        // busy disables both restore buttons until the job ends.
        busy = true
        scope.launch {
            // The result is one of four codes: "none" when there is no blob, "ok", "pass" when
            // restore fails, and "net" for any exception, including a failed NAS connection.
            msg = withContext(Dispatchers.IO) {
                try {
                    val blob = getBlob() ?: return@withContext "none"
                    if (HrStore.restore(ctx, blob, Prefs.hrPass)) "ok" else "pass"
                } catch (e: Exception) { "net" }
            }
            storeEmpty = HrStore.all(ctx).isEmpty()
            busy = false
        }
    }

    Text(stringResource(R.string.hr_backup_title), fontWeight = FontWeight.SemiBold)
    // Ticking "never" clears both backups. Unticking it does nothing.
    CheckRow(stringResource(R.string.hr_backup_never), !nas && !cloud) { if (it) applyBackups(false, false) }
    // The NAS option appears only at the NAS level and needs both a passphrase and a configured
    // NAS.
    if (Level.nas) CheckRow(stringResource(R.string.hr_backup_nas), nas, enabled = hasPass && Prefs.nasConfigured) { applyBackups(it, cloud) }
    CheckRow(stringResource(R.string.hr_backup_cloud), cloud, enabled = hasPass) { applyBackups(nas, it) }
    HintText(stringResource(if (!nas && !cloud) R.string.hr_backup_never_hint else R.string.hr_backup_on_hint))
    if (!Prefs.nasConfigured && Level.nas) HintText(stringResource(R.string.hr_backup_need_nas))

    OutlinedTextField(pendingPass, { pendingPass = it },
        label = { Text(stringResource(if (hasPass) R.string.hr_pass_change else R.string.hr_pass)) },
        visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
    HintText(stringResource(R.string.hr_pass_hint))
    // The passphrase is stored trimmed. Example: "  abcdefgh " trims to 8 characters, so the
    // button is enabled. A saved passphrase refreshes the backup.
    PSecondaryButton(stringResource(R.string.hr_pass_save), {
        Prefs.hrPass = pendingPass.trim(); hasPass = pendingPass.isNotBlank(); pendingPass = ""
        if (!hasPass) applyBackups(false, false) else HrStore.refreshBackup(ctx)
        msg = if (hasPass) "saved" else ""
    }, Modifier.fillMaxWidth(), enabled = pendingPass.isNotBlank() && pendingPass.trim().length >= 8)

    // Restauration : stockage vide + passphrase + source disponible
    if (storeEmpty && hasPass) {
        // The cloud button is shown only when a local cloud copy exists.
        val cloudCopy = HrStore.cloudCopy(ctx)
        if (cloudCopy != null) PSecondaryButton(stringResource(R.string.hr_restore_cloud), {
            restoreWith { cloudCopy }
        }, Modifier.fillMaxWidth(), enabled = !busy)
        if (Prefs.nasConfigured) PSecondaryButton(stringResource(R.string.hr_restore_nas), {
            restoreWith {
                // A connection result other than Ok throws, which restoreWith reports as "net".
                // The encrypted file is read from _System/cardio.enc under the sync root.
                val cli = NasClient(Prefs.nasConfig())
                if (cli.connect() != NasResult.Ok) throw IllegalStateException("nas")
                cli.getText(SyncEngine.root() + listOf("_System", "cardio.enc"))
            }
        }, Modifier.fillMaxWidth(), enabled = !busy)
    }
    if (msg.isNotEmpty()) {
        // Codes other than the four listed, in practice "net", fall through to the network
        // message.
        val txt = stringResource(when (msg) {
            "ok" -> R.string.hr_restore_ok; "none" -> R.string.hr_restore_none
            "pass" -> R.string.hr_restore_pass; "saved" -> R.string.hr_pass_saved
            else -> R.string.hr_restore_net })
        GommeMsg(txt, if (msg == "ok" || msg == "saved") Mood.HAPPY else Mood.ERROR)
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // A tap on the row flips the current value, while the checkbox passes its own new value.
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
    // With no stored summary for the session, nothing is drawn.
    val hr = remember(sessionId) { HrStore.get(ctx, sessionId) } ?: return
    val pts = remember(sessionId) { HrTrace.of(ctx, sessionId) }
    Fold("s_hr", stringResource(R.string.hr_title), stringResource(R.string.hr_session, hr.max, hr.avg)) {
        PCard {
            CardTitle(stringResource(R.string.hr_title))
            Text(stringResource(R.string.hr_session, hr.max, hr.avg), fontWeight = FontWeight.SemiBold)
            // startedAt is 0 when the session is unknown, and that turns off video syncing.
            val startMs = Repo.data.sessions.firstOrNull { it.id == sessionId }?.startedAt ?: 0L
            val tel = VideoSync.curTel.value
            // The video position is used only when the player shows this session. Example: a start
            // at 1,000,000 ms plus 65,000 ms gives 1,065,000; otherwise the lap cursor is used.
            val videoMs = if (VideoSync.curSid == sessionId && tel != null && startMs > 0) startMs + tel else null
            HrCurve(pts, videoMs ?: LapCursor.atMs.value, LapCursor::seekAbs)
            HintText(stringResource(R.string.hr_session_private))
        }
    }
}
