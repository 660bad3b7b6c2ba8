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
                        // Lien perdu en plein téléchargement : on le marque en échec.
                        if (download.value == "running") {
                            download.value = "error"
                            onDownloadDone?.invoke(null)
                        }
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
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        // With gatt null, send() returns without writing anything.
        gatt = null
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
            setRecording(false)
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
