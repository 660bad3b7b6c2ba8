package com.example.pitbox

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Chargeur CTEK d'une voiture, lu en Bluetooth basse consommation : tension et température de la
 * batterie, gardées par voiture dans un CSV local (at,v,t) que CtekSync fusionne avec le NAS.
 */
@SuppressLint("MissingPermission")
object Ctek {
    private const val TAG = "ctek"

    /** Une mesure : instant (ms), tension (V), température (°C). */
    data class Rec(val at: Long, val v: Float, val t: Float)

    /** Statistiques d'une période : tensions, part du temps sous le seuil bas, recharges, perte. */
    data class Stats(
        val min: Float, val avg: Float, val max: Float,
        val belowPct: Int, val recharges: Int,
        val lossPerDay: Float?, val daysToNow: Float?,
    )

    /** Lecture en cours : (voiture, avancement 0..100, raison), null au repos. */
    val busy: MutableState<Triple<String, Int, String>?> = mutableStateOf(null)
    /** Incrémenté quand un historique change : les écrans relisent le fichier. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Seuils de tension au repos : au-dessus de HIGH tout va bien, sous LOW recharger tout de suite. */
    const val HIGH = 12.4f
    const val LOW = 12.2f
    /** Au-dessus, le chargeur charge : une montée au-delà compte pour une recharge. */
    const val CHARGING = 13.0f
    /** Longueurs admises du code imprimé sur le CTEK, après nettoyage. */
    private val CODE_LEN = 6..32
    private const val CCC = "00002902-0000-1000-8000-00805f9b34fb"

    // ── code du CTEK ─────────────────────────────────────────────────────────

    /** Code nettoyé : lettres et chiffres seulement, en majuscules. */
    fun norm(code: String): String = code.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }

    fun valid(code: String): Boolean = norm(code).length in CODE_LEN

    /** Code lu au code-barres, ou null si ce n'est pas un code CTEK. */
    fun fromBarcode(raw: String?): String? = raw?.let { norm(it) }?.takeIf { valid(it) }

    /** Dossier de la carte du garage sur le NAS : empreinte du code, jamais le code lui-même. */
    fun espId(code: String): String =
        MessageDigest.getInstance("SHA-256").digest(norm(code).toByteArray(Charsets.US_ASCII))
            .take(8).joinToString("") { "%02x".format(it) }

    /** Bluetooth basse consommation présent et autorisé. */
    fun canUse(ctx: Context): Boolean {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false
        fun has(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
        val ok = if (Build.VERSION.SDK_INT >= 31)
            has(Manifest.permission.BLUETOOTH_SCAN) && has(Manifest.permission.BLUETOOTH_CONNECT)
        else has(Manifest.permission.ACCESS_FINE_LOCATION)
        return ok && runCatching { adapter.isEnabled }.getOrDefault(false)
    }

    // ── état de la batterie ──────────────────────────────────────────────────

    /** 0 = bon état, 1 = à recharger bientôt, 2 = à recharger maintenant. */
    fun state(v: Float): Int = if (v >= HIGH) 0 else if (v >= LOW) 1 else 2

    private val SOC = listOf(11.8f to 0f, 12.0f to 25f, 12.2f to 50f, 12.4f to 75f, 12.7f to 100f)

    /** Charge (%) d'après la tension, par morceaux entre les points de SOC. */
    fun soc(v: Float): Int {
        if (v <= SOC.first().first) return 0
        if (v >= SOC.last().first) return 100
        val i = SOC.indexOfFirst { it.first >= v }
        val (v0, p0) = SOC[i - 1]; val (v1, p1) = SOC[i]
        return (p0 + (v - v0) / (v1 - v0) * (p1 - p0)).toInt()
    }

    /** Statistiques des mesures données ; null sous deux mesures. */
    fun stats(recs: List<Rec>): Stats? {
        if (recs.size < 2) return null
        val vs = recs.map { it.v }
        var recharges = 0
        for (i in 1 until recs.size) if (recs[i].v >= CHARGING && recs[i - 1].v < CHARGING) recharges++
        // Perte : pente des mesures au repos depuis la dernière recharge, en V par jour.
        val lastCharge = recs.indexOfLast { it.v >= CHARGING }
        val rest = recs.drop(lastCharge + 1)
        var loss: Float? = null
        if (rest.size >= 2 && rest.last().at - rest.first().at >= 86_400_000L) {
            val x0 = rest.first().at
            val xs = rest.map { (it.at - x0) / 86_400_000.0 }
            val mx = xs.average(); val my = rest.map { it.v.toDouble() }.average()
            val num = xs.indices.sumOf { (xs[it] - mx) * (rest[it].v - my) }
            val den = xs.sumOf { (it - mx) * (it - mx) }
            if (den > 0) loss = (-num / den).toFloat().takeIf { it > 0f }
        }
        return Stats(
            vs.min(), vs.average().toFloat(), vs.max(),
            recs.count { it.v < LOW } * 100 / recs.size, recharges,
            loss, loss?.let { (recs.last().v - LOW) / it },
        )
    }

    // ── historique local ─────────────────────────────────────────────────────

    fun file(ctx: Context, carId: String): File = File(File(ctx.filesDir, "ctek").apply { mkdirs() }, "$carId.csv")

    fun line(r: Rec): String = "${r.at},${"%.3f".format(Locale.ROOT, r.v)},${"%.1f".format(Locale.ROOT, r.t)}\n"

    /** Mesures de la voiture, triées ; un fichier illisible donne une liste vide. */
    fun load(ctx: Context, carId: String): List<Rec> {
        val f = file(ctx, carId)
        if (!f.exists()) return emptyList()
        return runCatching { CtekSync.parse(f.readText()) }.getOrNull() ?: emptyList()
    }

    /** Réécrit l'historique (fichier temporaire puis renommage) ; false si l'écriture échoue. */
    @Synchronized
    fun save(ctx: Context, carId: String, recs: List<Rec>): Boolean = runCatching {
        val f = file(ctx, carId)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(recs.joinToString("") { line(it) })
        if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) throw IOException("renommage") }
    }.isSuccess

    fun lastReadAt(carId: String): Long = Prefs.sp.getLong("ctek_read_$carId", 0L)
    fun lastTryAt(carId: String): Long = Prefs.sp.getLong("ctek_try_$carId", 0L)
    fun markRead(carId: String, at: Long) { Prefs.sp.edit().putLong("ctek_read_$carId", at).apply() }
    private fun markTry(carId: String, at: Long) { Prefs.sp.edit().putLong("ctek_try_$carId", at).apply() }
    /** Dernière mesure reprise de la carte du garage (CtekSync), 0 = jamais. */
    fun espAt(carId: String): Long = Prefs.sp.getLong("ctek_esp_at_$carId", 0L)

    // ── lecture ──────────────────────────────────────────────────────────────

    /** Lance la lecture du CTEK de [car] en arrière-plan, sauf si une lecture tourne déjà. */
    fun read(ctx: Context, car: Car, quiet: Boolean = false, why: String = "à la demande") {
        if (busy.value != null || !valid(car.ctekCode)) return
        val app = ctx.applicationContext
        busy.value = Triple(car.id, 0, why)
        markTry(car.id, System.currentTimeMillis())
        RunLog.i(TAG, "Lecture du CTEK de ${car.name} ($why)")
        PitBoxApp.scope.launch(Dispatchers.IO) { readAndNotify(car, why, quiet, app) }
    }

    /** À l'ouverture de l'appli : lit les CTEK qui n'ont été ni lus ni essayés depuis une heure. */
    fun autoRead(ctx: Context) {
        if (!CtekOn.on || Eco.on || !canUse(ctx)) return
        val now = System.currentTimeMillis()
        val cars = Repo.data.cars.filter { valid(it.ctekCode) && CtekBg.openDue(lastTryAt(it.id), lastReadAt(it.id), now) }
        if (cars.isEmpty()) return
        val app = ctx.applicationContext
        PitBoxApp.scope.launch { autoRead(cars, app) }
    }

    /** Lit le CTEK : à son adresse connue, sinon cherche les CTEK à portée. true si une mesure est gardée. */
    suspend fun readNow(ctx: Context, car: Car, quiet: Boolean): Boolean {
        if (!canUse(ctx)) return false
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        if (car.ctekMac.isNotBlank()) return readSession(ctx, adapter, car.ctekMac, car)
        // Adresse inconnue : recherche des CTEK pendant 10 s, ceux des autres voitures écartés.
        val scanner = adapter.bluetoothLeScanner ?: return false
        val others = Repo.data.cars.filter { it.id != car.id }.map { it.ctekMac.uppercase(Locale.ROOT) }
            .filter { it.isNotBlank() }.toSet()
        val found = LinkedHashSet<String>()
        val cb = ScanCollector(others, found)
        progress(car.id, 5)
        startScanning(scanner, cb)
        delay(10_000)
        stopScanCatching(scanner, cb)
        if (!quiet || found.isNotEmpty()) RunLog.i(TAG, "Recherche du CTEK : ${found.size} trouvé(s)")
        for (mac in synchronized(found) { found.toList() }) {
            if (readSession(ctx, adapter, mac, car)) {
                Repo.car(car.id)?.let { Repo.saveCar(it.copy(ctekMac = mac)) }
                RunLog.i(TAG, "CTEK de ${car.name} reconnu à portée")
                return true
            }
        }
        return false
    }

    /**
     * Une session GATT : connexion, services, abonnement aux notifications, envoi du code, puis
     * la première mesure notifiée (tension, température). true si elle est gardée.
     */
    suspend fun session(ctx: Context, d: BluetoothDevice, car: Car): Boolean {
        val link = Link()
        progress(car.id, 10)
        val gatt = connectGatt(d, ctx, link)
        try {
            withTimeout(20_000) { awaitConnected(link) }
            progress(car.id, 30)
            gatt.discoverServices()
            withTimeout(15_000) { awaitServices(link) }
            HwServices.noteGatt("ctek", gatt.services)
            progress(car.id, 50)
            val chars = gatt.services.flatMap { it.characteristics }
            val note = chars.firstOrNull { it.properties and
                (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 }
                ?: throw IOException("aucune notification")
            gatt.setCharacteristicNotification(note, true)
            note.getDescriptor(UUID.fromString(CCC))?.let { ccc ->
                val on = if (note.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                val ack = link.expect()
                if (Build.VERSION.SDK_INT >= 33) gatt.writeDescriptor(ccc, on)
                else @Suppress("DEPRECATION") run { ccc.value = on; gatt.writeDescriptor(ccc) }
                withTimeout(5_000) { awaitLinkBytes(ack) }
            }
            // Le code imprimé sur le CTEK ouvre la lecture.
            chars.firstOrNull { it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 }?.let { w ->
                val code = norm(car.ctekCode).toByteArray(Charsets.US_ASCII)
                val ack = link.expect()
                if (Build.VERSION.SDK_INT >= 33) gatt.writeCharacteristic(w, code, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                else @Suppress("DEPRECATION") run { w.value = code; w.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; gatt.writeCharacteristic(w) }
                withTimeout(5_000) { awaitLinkBytes(ack) }
            }
            progress(car.id, 70)
            val part = ArrayList<Pair<Float, Float>>()
            withTimeout(20_000) { receiveFirstNotes(part, 1, link) }
            val (v, t) = part.first()
            val r = Rec(System.currentTimeMillis(), v, t)
            // Même bornes que la relecture d'un CSV : une mesure hors bornes n'est pas gardée.
            if (r.v !in 5f..20f || r.t !in -50f..90f) {
                RunLog.w(TAG, "CTEK de ${car.name} : mesure hors bornes ignorée")
                return false
            }
            if (!save(ctx, car.id, load(ctx, car.id) + r)) return false
            markRead(car.id, r.at)
            progress(car.id, 100)
            RunLog.i(TAG, "CTEK de ${car.name} : ${"%.2f".format(Locale.ROOT, r.v)} V, ${"%.0f".format(Locale.ROOT, r.t)} °C")
            return true
        } catch (e: Exception) {
            RunLog.d(TAG, "Session CTEK : ${e.javaClass.simpleName} ${e.message ?: ""}")
            return false
        } finally {
            runCatching { gatt.disconnect(); gatt.close() }
        }
    }

    private fun progress(carId: String, p: Int) {
        busy.value?.takeIf { it.first == carId }?.let { busy.value = it.copy(second = p) }
    }

    /** Valeurs d'une notification : paires (tension V, température °C) en flottants 32 bits petit-boutistes. */
    fun parse(b: ByteArray): List<Pair<Float, Float>> {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        return (0 until b.size / 8).map { bb.getFloat(it * 8) to bb.getFloat(it * 8 + 4) }
    }

    /** Après une lecture : prévient quand la batterie doit être rechargée. */
    fun notify(ctx: Context, car: Car, rec: Rec?, ok: Boolean) {
        if (!ok) return
        val r = rec ?: load(ctx, car.id).lastOrNull() ?: return
        val st = state(r.v)
        if (st == 0) return
        val c = AppLocale.wrap(ctx)
        val n = NotificationCompat.Builder(ctx, Notifier.CH_TIMER)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(c.getString(R.string.ctek_title) + " · " + car.name.ifBlank { car.model })
            .setContentText(c.getString(if (st == 1) R.string.ctek_soon else R.string.ctek_now) +
                " · " + "%.2f V".format(r.v))
            .setAutoCancel(true).build()
        // One notice per car: a new read replaces the previous one.
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(1900 + (car.id.hashCode() and 0xFF), n) }
    }

    /** Lien GATT d'une session : événements du rappel Bluetooth rendus attendables. */
    class Link {
        val connected = CompletableDeferred<Unit>()
        val services = CompletableDeferred<Unit>()
        /** Notifications reçues, dans l'ordre. */
        val notes = Channel<ByteArray>(Channel.UNLIMITED)
        @Volatile private var pending: CompletableDeferred<ByteArray>? = null

        /** Prépare l'attente de l'accusé de la prochaine écriture. */
        fun expect(): CompletableDeferred<ByteArray> = CompletableDeferred<ByteArray>().also { pending = it }

        private fun ack(ok: Boolean, value: ByteArray) {
            val p = pending ?: return
            pending = null
            if (ok) p.complete(value) else p.completeExceptionally(IOException("écriture refusée"))
        }

        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) connected.complete(Unit)
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    val e = IOException("déconnecté ($status)")
                    connected.completeExceptionally(e); services.completeExceptionally(e)
                    pending?.completeExceptionally(e); notes.close(e)
                }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) services.complete(Unit)
                else services.completeExceptionally(IOException("services ($status)"))
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                ack(status == BluetoothGatt.GATT_SUCCESS, ByteArray(0))
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                ack(status == BluetoothGatt.GATT_SUCCESS, ByteArray(0))
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
                notes.trySend(value)
            }
            @Deprecated("Android 12 et avant")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                @Suppress("DEPRECATION") c.value?.let { notes.trySend(it) }
            }
        }
    }
}
