package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.widget.Toast

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayDeque
import kotlin.jvm.Volatile
import kotlin.math.abs

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connexion BLE à la GoPro : recherche, connexion, abonnement aux réponses,
 * lecture et remise à l'heure, maintien en éveil et commandes (mode vidéo,
 * préréglage, départ / arrêt de la vidéo, Wi-Fi de la caméra).
 */
@SuppressLint("MissingPermission")
object GoProBle {

    /** État : "" = rien, "scanning", "connecting", "connected", "error". */
    val state = mutableStateOf("")
    /** Caméras trouvées pendant la recherche : adresse → nom. */
    val found = mutableStateListOf<Pair<String, String>>()
    val status = mutableStateOf(GoProProto.Status(null, null, null))
    /** Écart d'horloge mesuré (téléphone − caméra), en millisecondes.
     *  Nul = inconnu. */
    val clockOffsetMs = mutableStateOf<Long?>(null)

    /** Dernier refus notable à montrer : "shutter" (départ / arrêt refusé).
     *  Vide = rien à signaler. */
    val lastError = mutableStateOf("")

    /** Prête à filmer : bon groupe et bon préréglage. */
    val ready = mutableStateOf(false)
    @Volatile
    private var preparing = false   // préparation en cours (évite les doubles)
    /** Mesure d'heure attendue : 0 = première mesure après la connexion,
     *  1 = mesure faite, 2 = vérification après la remise à l'heure. */
    @Volatile
    private var clockCheck = 0

    /** Boucle d'interrogation et de maintien en éveil. */
    private var loop: Job? = null

    private var gatt: BluetoothGatt? = null

    // Service annoncé par la GoPro, utilisé comme filtre de recherche.
    private val SERVICE_ADV: ParcelUuid =
        ParcelUuid.fromString("0000fea6-0000-1000-8000-00805f9b34fb")
    private fun goProUuid(n: String) =
        UUID.fromString("b5f9$n-aa8d-11e3-9046-0002a5d5c51b")

    /** Commande / réponse ; réglages / réponse ; interrogation / réponse. */
    private val CMD = goProUuid("0072");
    private val CMD_RSP = goProUuid("0073")
    private val SET = goProUuid("0074");
    private val SET_RSP = goProUuid("0075")
    private val QRY = goProUuid("0076");
    private val QRY_RSP = goProUuid("0077")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Identifiants du réseau Wi-Fi de la caméra (lectures). */
    private val WIFI_SSID = goProUuid("0002")
    private val WIFI_PASS = goProUuid("0003")
    private val reads = ConcurrentHashMap<UUID, CompletableDeferred<ByteArray>>()

    @SuppressLint("MissingPermission")
    fun scan(ctx: Context) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        val sc = adapter?.bluetoothLeScanner
        if (adapter == null || sc == null) { state.value = "error"; return }
        found.clear(); state.value = "scanning"
        try {
            sc.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(SERVICE_ADV).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb
            )
            // The scan always stops after 10 s. The state goes back to idle only if nothing else,
            // such as a connect, has changed it meanwhile.
            PitBoxApp.scope.launch {
                kotlinx.coroutines.delay(10_000)
                // stopScan can throw, for example if the adapter was turned off. The error is
                // ignored because the scan is over either way.
                try { sc.stopScan(scanCb) } catch (_: Exception) {}
                if (state.value == "scanning") state.value = ""
            }
        } catch (_: SecurityException) { state.value = "error" }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) {
            val name = r.scanRecord?.deviceName ?: r.device.name ?: "GoPro"
            // The same camera advertises repeatedly, so results are de-duplicated by address.
            if (found.none { it.first == r.device.address })
                found.add(r.device.address to name)
        }
        override fun onScanFailed(errorCode: Int) {
            state.value = "error"
            RunLog.w("gopro", "Recherche GoPro impossible ($errorCode)")
        }
    }

    // GATT : une opération à la fois.
    private val ops = ArrayDeque<(BluetoothGatt) -> Unit>()
    private var busy = false

    private fun enqueue(op: (BluetoothGatt) -> Unit) {
        synchronized(ops) { ops.addLast(op) }
        next()
    }

    private fun next() {
        // With no GATT, operations stay queued. After disconnect() they wait until the next
        // connect clears them.
        val g = gatt ?: return
        val op = synchronized(ops) {
            // Only one GATT operation is in flight at a time. Only done() clears busy, and it is
            // called from the write, read and descriptor callbacks or from a failure path. An
            // operation that neither reaches a callback nor calls done() leaves every later
            // operation queued.
            if (busy || ops.isEmpty()) null else { busy = true; ops.removeFirst() }
        } ?: return
        try {
            op(g)
        } catch (e: Exception) {
            // Une opération refusée libère la file : sans cela, plus aucune
            // commande ne partirait.
            RunLog.w("gopro", "GoPro : opération refusée (${e.javaClass.simpleName})")
            done()
        }
    }

    internal fun done() {
        synchronized(ops) { busy = false }
        next()
    }

    internal fun write(uuid: UUID, b: ByteArray) = enqueue { g ->
        val c = g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }
        if (c == null) { done(); return@enqueue }
        if (Build.VERSION.SDK_INT >= 33) {
            if (g.writeCharacteristic(c, b, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) done()
        } else { @Suppress("DEPRECATION") run { c.value = b; if (!g.writeCharacteristic(c)) done() } }
    }

    internal fun notifyOn(uuid: UUID) = enqueue { g ->
        val c = g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }
        if (c == null) { done(); return@enqueue }
        // This only enables local delivery. Writing the CCC descriptor asks the camera to send,
        // and its callback frees the queue.
        g.setCharacteristicNotification(c, true)
        val d = c.getDescriptor(CCC)
        if (d == null) { done(); return@enqueue }
        if (Build.VERSION.SDK_INT >= 33) {
            if (g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothStatusCodes.SUCCESS) done()
        } else { @Suppress("DEPRECATION") run { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; if (!g.writeDescriptor(d)) done() } }
    }

    @SuppressLint("MissingPermission")
    fun connect(ctx: Context, address: String) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val dev = adapter.getRemoteDevice(address) ?: return
        state.value = "connecting"
        // A new connection drops operations left over from the previous one and frees the queue.
        // Otherwise a busy flag never cleared by a callback would block every command on the new
        // link.
        synchronized(ops) { ops.clear(); busy = false }
        // Demande l'appairage Android si l'appareil n'est pas encore lié.
        if (dev.bondState == BluetoothDevice.BOND_NONE) {
            // The bond request is not awaited, and the GATT connection starts at once.
            try { dev.createBond() } catch (_: Exception) {}
        }
        try { gatt?.close() } catch (_: Exception) {}
        gatt = dev.connectGatt(ctx.applicationContext, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, st: Int, newState: Int) {
                when (newState) {
                    // Service discovery waits for the MTU exchange. onMtuChanged starts it
                    // whatever the status.
                    BluetoothProfile.STATE_CONNECTED -> g.requestMtu(185)
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        if (state.value == "connected") RunLog.i("gopro", "GoPro déconnectée")
                        // A drop while still connecting counts as a failure. A drop from any other
                        // state returns to idle.
                        state.value = if (state.value == "connecting") "error" else ""
                        loop?.cancel()
                    }
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, st: Int) {
                g.discoverServices()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, st: Int) {
                HwServices.noteGatt("gopro", g.services)
                val svc = g.services.any { it.getCharacteristic(CMD) != null }
                // Sans le service de commande, rien ne peut se faire.
                if (!svc) { state.value = "error"; RunLog.w("gopro", "Service GoPro introuvable"); return }
                // Each notifyOn waits for its onDescriptorWrite before the next one starts.
                // Queuing them before the clock read means its reply arrives by notification on
                // CMD_RSP.
                notifyOn(CMD_RSP); notifyOn(SET_RSP); notifyOn(QRY_RSP)
                state.value = "connected"
                RunLog.i("gopro", "GoPro connectée")
                // Lecture de l'heure de la caméra, remise à l'heure 1,5 s
                // après, puis nouvelle lecture 2,5 s plus tard pour vérifier
                // l'écart.
                clockCheck = 0
                write(CMD, GoProProto.getLocalDateTime())
                // syncClock does nothing if the link dropped during the 1.5 s wait.
                PitBoxApp.scope.launch {
                    kotlinx.coroutines.delay(1500)
                    syncClock()
                    kotlinx.coroutines.delay(2500)
                    clockCheck = 2
                    write(CMD, GoProProto.getLocalDateTime())
                }
                // Mémorise la caméra connectée. Le nom : celui de la
                // recherche si elle a été faite, à défaut celui que le
                // système connaît déjà de cette caméra.
                Prefs.goproAddress = address
                val nom = found.firstOrNull { it.first == address }?.second
                    ?: runCatching { g.device.name }.getOrNull() ?: ""
                GoProKnown.remember(address, nom)
                // Maintien : état toutes les 10 s, signal de maintien
                // toutes les 60 s.
                loop?.cancel()
                loop = PitBoxApp.scope.launch {
                    var n = 0
                    // The loop ends by itself once the state leaves "connected", and a disconnect
                    // also cancels it.
                    while (isActive && state.value == "connected") {
                        write(QRY, GoProProto.queryStatus())
                        // A keep-alive goes out on the first pass and then every sixth one: 6 × 10
                        // s = 60 s. A status query goes out on every pass.
                        if (n++ % 6 == 0) write(SET, GoProProto.keepAlive())
                        kotlinx.coroutines.delay(10_000)
                    }
                }
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) = done()
            @Deprecated("Android 12 et avant")
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
                val v = c.value ?: ByteArray(0)
                // The entry is removed before completion, so a late or repeated callback for the
                // same UUID finds nothing.
                reads.remove(c.uuid)?.complete(if (st == BluetoothGatt.GATT_SUCCESS) v else ByteArray(0))
                done()
            }
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, st: Int) {
                reads.remove(c.uuid)?.complete(if (st == BluetoothGatt.GATT_SUCCESS) value else ByteArray(0))
                done()
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
                if (st != BluetoothGatt.GATT_SUCCESS)
                    RunLog.w("gopro", "GoPro : écriture refusée ($st) — appairage à refaire ?")
                done()
            }
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = onData(c.uuid, value)
            @Deprecated("Android 12 et avant")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                // A change with no value is ignored.
                c.value?.let { onData(c.uuid, it) }
            }
        })
    }

    internal fun onData(uuid: UUID, v: ByteArray) {
        if (uuid == QRY_RSP) GoProProto.parseStatus(v)?.let { status.value = GoProProto.merge(status.value, it) }
        if (uuid == CMD_RSP) {
            // Départ ou arrêt de la vidéo refusé : gardé pour l'affichage.
            if (GoProProto.commandOk(v, 1) == false) {
                lastError.value = "shutter"
                RunLog.w("gopro", "GoPro : départ / arrêt de la vidéo refusé")
            }
            // Chargement du préréglage : la caméra confirme ou refuse.
            when (GoProProto.commandOk(v, 64)) {
                false -> {
                    // An empty preset name is shown as "?".
                    presetMissing(GoProPresets.chosen(Prefs.goproAddress)?.second.orEmpty())
                    RunLog.w("gopro", "GoPro : préréglage introuvable sur la caméra, vidéo avec le préréglage actuel")
                }
                true -> RunLog.i("gopro", "GoPro : préréglage chargé (confirmé par la caméra)")
                null -> {}
            }
            // Wi-Fi de la caméra : acceptation, ou refus avec son code.
            when (GoProProto.commandOk(v, 23)) {
                // The code byte is read as unsigned. It is null when the reply is shorter than 3
                // bytes.
                false -> RunLog.w("gopro", "GoPro : allumage / extinction de son Wi-Fi refusé par la caméra (code ${v.getOrNull(2)?.toInt()?.and(0xFF)})")
                true -> RunLog.d("gopro", "GoPro : Wi-Fi de la caméra, commande acceptée")
                null -> {}
            }
            if (GoProProto.commandOk(v, 13) == false)
                RunLog.w("gopro", "GoPro : réglage de l'heure refusé")
            // Heure locale refusée : repli sur l'heure simple.
            when (GoProProto.commandOk(v, 15)) {
                false -> {
                    RunLog.w("gopro", "GoPro : heure locale refusée, essai avec l'heure simple")
                    write(CMD, GoProProto.dateTime(LocalDateTime.now()))
                }
                true -> RunLog.i("gopro", "GoPro : heure locale réglée")
                null -> {}
            }
            // Lecture de l'heure locale refusée : repli sur la lecture simple.
            if (GoProProto.commandOk(v, 16) == false)
                write(CMD, GoProProto.getDateTime())
            // Heure lue sur la caméra : mesure de l'écart avec le téléphone.
            (GoProProto.parseDateTime(v, 16)
                ?: GoProProto.parseDateTime(v, 14))
                ?.let { cam ->
                val offset = Duration.between(cam, LocalDateTime.now()).toMillis()
                clockOffsetMs.value = offset
                if (clockCheck == 0) {
                    // Première mesure après la connexion : un grand écart est
                    // gardé dans les préférences.
                    if (abs(offset) > 120_000L) {
                        Prefs.goproOldOffset = offset
                        Prefs.goproOldOffsetUntil = System.currentTimeMillis()
                    }
                    // Integer division truncates toward zero, so -1500 ms is logged as -1 s.
                    RunLog.i("gopro", "GoPro : heure de la caméra $cam (écart ${offset / 1000} s)")
                } else {
                    // Vérification après la remise à l'heure.
                    val avant = if (Math.abs(offset) > 120_000) " — l'heure n'a PAS été prise" else ""
                    RunLog.i("gopro", "GoPro : après remise à l'heure, écart ${offset / 1000} s$avant")
                }
                // After any reading the next one counts as a check. Only a reset to 0 on connect
                // or a set to 2 before a re-read changes that.
                clockCheck = 1
            }
        }
    }

    /** Avertit que le préréglage choisi n'existe pas sur la caméra : la vidéo
     *  part avec le préréglage actuel.
     *  @param cam nom de la caméra concernée, ajouté au message s'il n'est
     *  pas vide. */
    fun presetMissing(name: String, cam: String = "") {
        // This is called from GATT callbacks. The toast is posted to the main looper, and a
        // failure to show it is swallowed.
        val ctx = AppLocale.wrap(PitBoxApp.instance)
        val msg = ctx.getString(R.string.gpp_missing, name.ifBlank { "?" }) +
            if (cam.isNotBlank()) " ($cam)" else ""
        Handler(Looper.getMainLooper()).post {
            runCatching {
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Met la caméra en mode vidéo avec le préréglage choisi, puis vérifie
     * qu'elle est prête. Ne touche rien pendant un enregistrement ni pendant
     * une préparation déjà en cours.
     */
    fun prepare(why: String) {
        // A start is not allowed to change the mode during a recording, and a second preparation
        // is not started while one is running.
        if (state.value != "connected" || preparing || status.value.recording == true) return
        preparing = true
        val chosen = GoProPresets.chosen(Prefs.goproAddress)
        RunLog.i("gopro", "GoPro : préparation ($why) — mode vidéo" +
                if (chosen != null) ", préréglage « ${chosen.second} »" else "")
        PitBoxApp.scope.launch {
            try {
                write(CMD, GoProProto.loadGroup(1000))           // groupe VIDÉO
                kotlinx.coroutines.delay(1200)                   // respiration
                if (chosen != null) {
                    write(CMD, GoProProto.loadPreset(chosen.first))
                    kotlinx.coroutines.delay(1200)
                }
                write(QRY, GoProProto.queryMode())
                kotlinx.coroutines.delay(1500)
                // ready is computed from whatever status holds after 1.5 s. A late reply leaves it
                // based on the previous status.
                ready.value = GoProProto.ready(status.value, chosen?.first)
                RunLog.i("gopro", if (ready.value) "GoPro prête (mode vidéo, préréglage)"
                    else "GoPro pas prête : groupe ${status.value.group}, préréglage ${status.value.preset} (voulu ${chosen?.first})")
            } finally {
                preparing = false
            }
        }
    }

    /**
     * Démarre ou arrête la vidéo. Si la caméra n'est pas prête, elle passe
     * d'abord en mode vidéo et charge le préréglage choisi avant le départ.
     * Après l'arrêt, la caméra est à préparer de nouveau.
     */
    fun shutter(on: Boolean) {
        if (state.value != "connected") return
        // ready is cleared only on stop, so every later start takes this short path until then.
        if (on && ready.value) {
            write(CMD, GoProProto.shutter(true))
            RunLog.i("gopro", "GoPro : départ de la vidéo (caméra préparée)")
            GoProMulti.shutter(true)   // propage aux autres GoPro
            verifyRecording()
            return
        }
        val chosen = if (on) GoProPresets.chosen(Prefs.goproAddress) else null
        if (on) {
            // Le groupe vidéo est rechargé avant chaque départ, puis le
            // préréglage choisi, puis le déclenchement.
            write(CMD, GoProProto.loadGroup(1000))
            RunLog.i("gopro", "GoPro : passage en mode vidéo")
            PitBoxApp.scope.launch {
                kotlinx.coroutines.delay(700)
                if (chosen != null) {
                    write(CMD, GoProProto.loadPreset(chosen.first))
                    RunLog.i("gopro", "GoPro : chargement du préréglage « ${chosen.second} »")
                    kotlinx.coroutines.delay(900)
                }
                write(CMD, GoProProto.shutter(true))
                verifyRecording()
            }
        } else write(CMD, GoProProto.shutter(false))
        RunLog.i("gopro", if (on) "GoPro : départ de la vidéo" else "GoPro : arrêt de la vidéo")
        // The other cameras receive the order right away, without waiting for this camera's
        // delayed start.
        GoProMulti.shutter(on)   // même ordre aux autres GoPro (on / off)
        if (!on) {
            // Arrêt : la caméra est à préparer de nouveau, puis son état est
            // relu.
            ready.value = false
            PitBoxApp.scope.launch {
                // The status is re-read because the stop leaves the camera's mode and recording
                // state stale.
                kotlinx.coroutines.delay(1500)   // laisser la fin de séquence se stabiliser
                write(QRY, GoProProto.queryStatus())
            }
        }
    }

    /**
     * Vérifie, environ 3 s après le départ, que la caméra filme vraiment ;
     * sinon, redéclenche une fois et note le résultat au journal.
     */
    private fun verifyRecording() {
        // Timings count from the moment the start order is sent to this camera.
        PitBoxApp.scope.launch {
            kotlinx.coroutines.delay(1200)       // laisser le départ s'établir
            write(QRY, GoProProto.queryMode())   // nouvelle interrogation
            kotlinx.coroutines.delay(1800)       // laisser la réponse RENTRER dans l'état
            // Only an explicit true counts. An unknown recording state (null) triggers the second
            // attempt.
            if (status.value.recording == true) {
                RunLog.i("gopro", "GoPro : elle filme (confirmé)")
                return@launch
            }
            RunLog.w("gopro", "GoPro : ne filme pas 3 s après le départ, nouvel essai")
            write(CMD, GoProProto.shutter(true))
            kotlinx.coroutines.delay(1500)
            write(QRY, GoProProto.queryMode())
            kotlinx.coroutines.delay(1500)
            RunLog.i("gopro",
                if (status.value.recording == true) "GoPro : elle filme au 2e essai"
                else "GoPro : ne filme toujours pas")
        }
    }

    /** Lit une caractéristique (réponse par rappel, délai de 5 s). */
    private suspend fun read(uuid: UUID): ByteArray? {
        val d = CompletableDeferred<ByteArray>()
        // Reads are keyed by UUID, so a second read of the same characteristic before the first
        // answers replaces its deferred. The first caller then gets null after the 5 s timeout.
        // wifiCredentials keeps its reads one after the other.
        reads[uuid] = d
        enqueue { g ->
            val c = g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }
            if (c == null || !g.readCharacteristic(c)) { reads.remove(uuid); d.complete(ByteArray(0)); done() }
        }
        // Both a failed read and an empty value come back as null, because failures are completed
        // with an empty array.
        return withTimeoutOrNull(5000) { d.await() }?.takeIf { it.isNotEmpty() }
    }

    /** Lit le nom et le mot de passe du réseau Wi-Fi de la caméra. */
    suspend fun wifiCredentials(): Pair<String, String>? {
        if (state.value != "connected") return null
        // If the SSID read fails, the password is not read. Both reads must return bytes, and the
        // SSID must not be blank after trimming.
        val ssid = read(WIFI_SSID)?.toString(Charsets.UTF_8)?.trim() ?: return null
        val pass = read(WIFI_PASS)?.toString(Charsets.UTF_8)?.trim() ?: return null
        return if (ssid.isNotEmpty()) ssid to pass else null
    }

    /** Allume (true) ou éteint (false) le Wi-Fi de la caméra. */
    fun wifi(on: Boolean) {
        if (state.value == "connected") write(CMD, GoProProto.apControl(on))
    }

    /** Règle l'heure de la caméra sur l'heure locale du téléphone, avec son
     *  fuseau. */
    fun syncClock() {
        if (state.value != "connected") return
        val now = ZonedDateTime.now()
        write(CMD, GoProProto.localDateTime(now))
    }

    /** Règle l'heure puis relit celle de la caméra pour vérifier l'écart. */
    fun syncClockAndCheck() {
        if (state.value != "connected") return
        syncClock()
        // clockCheck is set before the read is queued, so the reply is logged as a check after
        // setting the time.
        PitBoxApp.scope.launch { kotlinx.coroutines.delay(2500); clockCheck = 2; write(CMD, GoProProto.getLocalDateTime()) }
    }

    fun disconnect() {
        loop?.cancel()
        state.value = ""
        // gatt is set to null so that next() stops handing operations to the closed connection.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
    }

    /**
     * Suit la session : si la GoPro n'est pas dans l'équipement du jour, elle
     * ne filme pas ; sinon, départ ou arrêt quand le mode automatique est
     * activé.
     */
    fun withSession(on: Boolean) {
        // Fin de session : la copie mise en attente pendant la session reprend, une fois la
        // caméra arrêtée et l'enregistrement rangé.
        if (!on) PitBoxApp.scope.launch { kotlinx.coroutines.delay(3000); GoProFetch.next(PitBoxApp.instance) }
        // Only an explicit false blocks filming. An unknown value (null) lets the automatic mode
        // decide.
        if (SessionStart.goproInGear == false) {
            if (on) RunLog.i("gopro", "GoPro pas dans l'équipement du jour : elle ne filme pas")
            return
        }
        if (Prefs.goproAuto) shutter(on)
    }
}
