package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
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
 * Lien Bluetooth avec la RaceBox, actif seulement si le lien est activé dans
 * les réglages.
 */
object RaceBoxBle {

    private var gatt: BluetoothGatt? = null
    private var reader = RbProto.Reader()

    private val UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    private val RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    private val TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** "" inactif, "scanning", "connecting", "connected", "error" */
    val state = mutableStateOf("")
    val found = mutableStateListOf<Pair<String, String>>()     // (adresse, nom)

    val live = mutableStateOf<RbProto.Sample?>(null)
    val download = mutableStateOf("")                          // "", "running", "done", "empty", "error" ou la raison d'un refus
    val progress = mutableIntStateOf(0)
    /**
     * État de l'enregistrement autonome, lu sur la boîte. null tant qu'on ne
     * l'a pas lu.
     */
    val rec = mutableStateOf<RbProto.RecStatus?>(null)
    /**
     * Retour du dernier ordre : "" rien, "refused" (enregistrement autonome),
     * "erase_refused" (vidage).
     */
    val recMsg = mutableStateOf("")
    /**
     * Vidage de la mémoire : -1 aucun vidage en cours ; sinon 0 à la demande,
     * puis l'octet renvoyé par la boîte.
     */
    val erase = mutableIntStateOf(-1)
    /**
     * Famille de la boîte connectée, devinée d'après son nom à la connexion.
     */
    val model = mutableStateOf(RbModel.OTHER)
    val sessions = mutableStateListOf<List<RbProto.Sample>>()
    /** Appelé quand un téléchargement se termine ; null s'il a échoué ou été refusé. */
    @Volatile var onDownloadDone: ((List<List<RbProto.Sample>>?) -> Unit)? = null
    /** Appelés pour chaque point reçu en direct. */
    val listeners = CopyOnWriteArrayList<(RbProto.Sample) -> Unit>()

    /**
     * Enregistrement autonome voulu. Si oui, on le réclame quand la boîte ne
     * l'a pas, et on le relance après un téléchargement qui l'a coupé.
     */
    var autoRec: Boolean
        get() = Prefs.sp.getBoolean("rb_auto_rec2", false)
        set(v) { Prefs.sp.edit().putBoolean("rb_auto_rec2", v).apply() }

    /**
     * La coupure unique d'un enregistrement autonome non voulu a déjà été
     * faite (gardé d'un lancement de l'app à l'autre).
     */
    private var recOffDone: Boolean
        get() = Prefs.sp.getBoolean("rb_rec_off_227", false)
        set(v) { Prefs.sp.edit().putBoolean("rb_rec_off_227", v).apply() }

    /**
     * Enregistrement coupé pour la lecture de la mémoire, à relancer ensuite
     * si autoRec.
     */
    @Volatile private var stoppedForDl = false

    /** Le téléchargement est fini (ou refusé) : remettre l'enregistrement coupé pour la lecture. */
    private fun afterDownload() {
        if (stoppedForDl) {
            // The flag is cleared first, so a second call does nothing.
            stoppedForDl = false
            if (autoRec) setRecording(true)
        }
    }

    @SuppressLint("MissingPermission")
    fun scan(ctx: Context) {
        if (!Prefs.rbLinkOn) return
        val sc = ctx.getSystemService(BluetoothManager::class.java)
            ?.adapter?.bluetoothLeScanner ?: run { state.value = "error"; return }
        found.clear(); state.value = "scanning"
        try {
            sc.startScan(null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb)
            // The scan stops after 10 s. The state is cleared only if still "scanning", so a
            // connection started in the meantime keeps its own state.
            PitBoxApp.scope.launch { delay(10_000); try { sc.stopScan(scanCb) } catch (_: Exception) {}
                if (state.value == "scanning") state.value = "" }
        } catch (_: SecurityException) { state.value = "error" }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(t: Int, r: ScanResult) {
            // The name comes from the advertising record first, then from the device. Devices with
            // no name are skipped.
            val name = r.scanRecord?.deviceName ?: r.device.name ?: return
            if (!name.startsWith("RaceBox", true)) return
            // Entries are unique by address, and the first name seen is kept.
            if (found.none { it.first == r.device.address }) found.add(r.device.address to name)
        }
        override fun onScanFailed(e: Int) { state.value = "error"; RunLog.w("rbble", "Recherche Bluetooth impossible ($e)") }
    }

    @SuppressLint("MissingPermission")
    fun connect(ctx: Context, address: String) {
        if (!Prefs.rbLinkOn) return
        val dev = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?.getRemoteDevice(address) ?: return
        // Each connection gets a fresh reader, so leftover bytes of an unfinished frame from the
        // last link are not mixed with new data.
        state.value = "connecting"; reader = RbProto.Reader()
        // Nom vu au scan, sinon celui de la boîte enregistrée, sinon celui de l'appareil.
        val seenName = found.firstOrNull { it.first == address }?.second
            ?: MyRaceBox.list.firstOrNull { it.address == address }?.name
            ?: runCatching { dev.name }.getOrNull()
        model.value = RbModel.of(seenName)
        try { gatt?.close() } catch (_: Exception) {}
        gatt = dev.connectGatt(ctx.applicationContext, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    // Services are discovered only in onMtuChanged, so the larger MTU is asked for
                    // before notifications start. 517 is the largest MTU Android accepts.
                    BluetoothProfile.STATE_CONNECTED -> g.requestMtu(517)
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Pas de message si on était déjà inactif.
                        if (state.value != "") RunLog.i("rbble", "RaceBox déconnectée")
                        state.value = ""; live.value = null
                        failRunningDownload()
                    }
                }
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { g.discoverServices() }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val ch = g.getService(UART)?.getCharacteristic(TX)
                    ?: run { state.value = "error"; RunLog.w("rbble", "Service RaceBox introuvable"); return }
                g.setCharacteristicNotification(ch, true)
                val c = ch.getDescriptor(CCC) ?: return
                // From API 33 the value is passed to writeDescriptor. Before that it has to be set
                // on the descriptor object first.
                if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(c, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else { c.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(c) }
                state.value = "connected"; RunLog.i("rbble", "RaceBox connectée en Bluetooth")
                RbRecorder.attach()
                // État d'enregistrement à relire pour cette connexion.
                rec.value = null; recMsg.value = ""
                // This is reset on each connection, so the automatic recording request can happen
                // once again.
                askedAuto = false
                RbAutoFetch.onConnected()
                // État demandé après 1,2 s, sauf pour la Mini.
                if (model.value != RbModel.MINI)
                    // requestStatus checks the state itself, so a disconnect during the delay
                    // sends nothing.
                    PitBoxApp.scope.launch { delay(1200); requestStatus() }
            }
            // API 33 and later pass the bytes here. The deprecated overload below reads them from
            // the characteristic for older versions.
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = onData(value)
            @Deprecated("Android 12 et avant")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) { c.value?.let { onData(it) } }
        })
        // The address is saved as soon as the connection is started, before it is confirmed.
        Prefs.rbAddress = address
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // L'état est remis à zéro sans attendre le rappel de onConnectionStateChange.
        state.value = ""
        live.value = null
        failRunningDownload()
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        // With gatt null, send() returns without writing anything.
        gatt = null
    }

    /** Lien perdu ou coupé en plein téléchargement : on le marque en échec. */
    private fun failRunningDownload() {
        if (download.value == "running") {
            download.value = "error"
            onDownloadDone?.invoke(null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun send(b: ByteArray) {
        val g = gatt ?: return
        val ch = g.getService(UART)?.getCharacteristic(RX) ?: return
        if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, b, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        else { ch.value = b; g.writeCharacteristic(ch) }
    }

    /** Enregistrement autonome déjà réclamé (ou coupé) depuis la connexion. */
    private var askedAuto = false

    fun requestStatus() {
        // The reply arrives in onData as frame 0x22.
        if (state.value == "connected") send(RbProto.frame(0xFF, 0x22))
    }

    /** Allume ou coupe l'enregistrement autonome de la boîte. */
    fun setRecording(on: Boolean) {
        if (state.value != "connected") return
        recMsg.value = ""
        send(RbProto.frame(0xFF, 0x25,
            RbProto.cfgPayload(if (on) RbProto.PITBOX_CFG else RbProto.RecCfg(false))))
        // La réponse de la boîte arrive dans onData.
        RunLog.i("rbble", if (on) "RaceBox : enregistrement autonome allumé (25 Hz)"
                          else "RaceBox : enregistrement autonome coupé")
    }

    /** Remet la mémoire de la boîte à zéro. Irréversible. */
    fun eraseMemory() {
        if (state.value != "connected") return
        erase.intValue = 0
        send(RbProto.frame(0xFF, 0x24))
        RunLog.i("rbble", "RaceBox : vidage de la mémoire demandé")
    }

    /**
     * Lit la mémoire de la boîte, en envoyant d'abord le code si elle est
     * protégée.
     */
    fun startDownload(code: Long? = null) {
        if (state.value != "connected") return
        // expected is set back to 0, so progress stays at 0 until the box announces a count.
        history.clear(); sessions.clear(); expected = 0; progress.intValue = 0
        download.value = "running"
        // Code de protection sur 4 octets, poids faible d'abord, envoyé avant la demande de lecture.
        if (code != null) {
            // The code is sent as 4 bytes, low byte first, so 0x01020304 goes out as 04 03 02 01.
            // Any bits above 32 are dropped.
            val p = ByteArray(4) { ((code shr (it * 8)) and 0xFF).toByte() }
            send(RbProto.frame(0xFF, 0x30, p))
        }
        // Un enregistrement en cours est coupé pendant la lecture ; la demande
        // part ensuite, après un délai plus long dans ce cas.
        val stop = rec.value?.recording ?: false
        // This is remembered so afterDownload restarts recording only if this download stopped it.
        stoppedForDl = stop
        if (stop) {
            // With a code frame pending, the stop order waits so the two writes do not overlap.
            PitBoxApp.scope.launch { if (code != null) delay(300L); setRecording(false) }
            RunLog.i("rbble", "RaceBox : enregistrement arrêté avant de lire la mémoire")
        }
        PitBoxApp.scope.launch {
            // The read request waits, so the stop order and any code frame go out before it.
            delay(if (stop) 1500L else 300L)
            send(RbProto.frame(0xFF, 0x23))
        }
        RunLog.i("rbble", "Récupération de la mémoire de la RaceBox")
    }

    private var expected = 0L      // nombre de points annoncé par la boîte
    private var lastLive = 0L

    internal fun onData(v: ByteArray) {
        for (p in reader.feed(v)) {
            // Only class 0xFF frames are handled; everything else is dropped.
            if (p.cls != 0xFF) continue
            when (p.id) {
                0x01 -> {
                    val now = System.currentTimeMillis()
                    val sample = RbProto.sample(p.payload)
                    if (sample != null) {
                        RbQuality.feed(sample, now)
                        listeners.forEach { it(sample) }
                    }
                    // Affichage limité à un point toutes les 200 ms.
                    if (now - lastLive > 200) { live.value = sample; lastLive = now }
                }
                // Accusé de réception : le 2e octet dit quel ordre a abouti.
                0x02 -> if (p.payload.size >= 2) when (p.payload[1].toInt() and 0xFF) {
                    // An acknowledgement that arrives after an error or refusal does not finish a
                    // download again.
                    0x23 -> if (download.value == "running") finish()
                    0x24 -> {
                        erase.intValue = -1
                        RunLog.i("rbble", "RaceBox : mémoire vidée")
                        // The status is read again so rec matches the emptied memory.
                        requestStatus()
                    }
                    0x25 -> requestStatus()
                }
                // Refus : le 2e octet dit quel ordre a été refusé.
                0x03 -> if (p.payload.size >= 2) when (p.payload[1].toInt() and 0xFF) {
                    0x23 -> {
                        // The reason comes from the last status read, for example "recording" or
                        // "locked".
                        val why = RbProto.refusal(rec.value)
                        download.value = why
                        RunLog.w("rbble", "RaceBox : mémoire refusée (" + when (why) {
                            "recording" -> "elle enregistre encore"
                            "locked" -> "protégée par un code"
                            else -> "raison inconnue"
                        } + ")")
                        onDownloadDone?.invoke(null)
                        // This also runs on a refusal, so recording that was stopped for the read
                        // is turned back on.
                        afterDownload()
                        requestStatus()
                    }
                    0x24 -> {
                        erase.intValue = -1
                        recMsg.value = "erase_refused"
                        RunLog.w("rbble", "RaceBox : vidage refusé")
                    }
                    0x25 -> {
                        recMsg.value = "refused"
                        RunLog.w("rbble", "RaceBox : enregistrement autonome refusé (mémoire pleine ou verrouillée ?)")
                    }
                }
                // Point lu dans la mémoire.
                0x21 -> {
                    val sample = RbProto.sample(p.payload)
                    if (sample != null) {
                        history.add(sample)
                        // Progress is a percentage of the announced count, so 250 points of 1000
                        // gives 25. It is capped at 100 if more points arrive than announced. It
                        // stays at 0 while nothing has been announced, which also avoids dividing
                        // by zero.
                        if (expected > 0) progress.intValue = (history.size * 100 / expected).toInt().coerceAtMost(100)
                    }
                }
                // État de l'enregistrement autonome.
                0x22 -> {
                    val st = RbProto.parseStatus(p.payload)
                    if (st != null) {
                        rec.value = st
                        // Voulu mais éteint : on le réclame une fois par connexion.
                        if (!st.recording && autoRec && !askedAuto && !st.locked) {
                            askedAuto = true
                            setRecording(true)
                        }
                        // En cours mais non voulu : on le coupe une seule fois.
                        if (st.recording && !autoRec && !recOffDone) {
                            recOffDone = true
                            askedAuto = true
                            setRecording(false)
                            RunLog.i("rbble", "RaceBox : enregistrement simultané coupé (lot 227)")
                        }
                        RbAutoFetch.onStatus(st)
                    }
                }
                // Nombre de points à lire.
                0x23 -> if (p.payload.size >= 4)
                    // Payloads shorter than 4 bytes are ignored and expected is left unchanged.
                    expected = RbProto.u32(p.payload, 0)
                // Octet renvoyé pendant le vidage.
                0x24 -> if (p.payload.size == 1) erase.intValue = p.payload[0].toInt() and 0xFF
                0x26 -> requestStatus()
            }
        }
    }

    private val history = ArrayList<RbProto.Sample>()

    private fun finish() {
        // An empty result is reported as "empty" rather than "done".
        val s = RbProto.sessions(history)
        sessions.clear(); sessions.addAll(s)
        download.value = if (s.isEmpty()) "empty" else "done"
        onDownloadDone?.invoke(s)
        RunLog.i("rbble", "RaceBox : ${history.size} enregistrement(s), ${s.size} session(s)")
        afterDownload()
    }

    /** Envoie une session dans le flux d'import existant. */
    fun import(ctx: Context, s: List<RbProto.Sample>) {
        RbAutoFetch.markSeen(s)
        // s must not be empty, since first() throws on an empty list. The file name uses the first
        // point's time.
        val f = File(ctx.cacheDir, "racebox-ble-${s.first().utcMs}.csv")
        f.writeText(RbProto.csv(s))
        Uri.fromFile(f).let { RaceBoxImport.start(it) }
    }
}

/*
 * Renders the settings card for the direct Bluetooth link to a RaceBox, driven by the state
 * holders in RaceBoxBle. RaceBoxBleCard stores the on/off choice in Prefs and disconnects when it
 * is switched off. After the permission gate it picks a block from the connection state: a scan
 * button with the found-device list, or the live fix, memory, download and import controls.
 * RaceBoxFoundList keeps the saved boxes of MyRaceBox in local state, and saveMine writes them to
 * storage at the same time. RbMemorySection and RbMemoryLine show the status held in
 * RaceBoxBle.rec.
 */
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
