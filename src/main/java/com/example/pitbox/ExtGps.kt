package com.example.pitbox

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.EOFException
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.SortedMap
import java.util.UUID

/**
 * GPS Bluetooth externe : connexion au port série Bluetooth (SPP) de l'appareil et décodage des phrases NMEA
 * qu'il diffuse.
 */
object ExtGps {

    const val TAG = "gpsext"

    /** position décodée d'une phrase RMC.
     * [tMs] = heure UTC en ms, [lat]/[lon] en degrés décimaux, [speedMs] en m/s, négative si inconnue, [bearing] aussi. */
    data class Fix(val tMs: Long, val lat: Double, val lon: Double, val speedMs: Double, val bearing: Double)

    /** infos de qualité tirées des phrases GGA : qualité du fix, nombre de satellites, précision horizontale (HDOP), altitude. */
    data class Gga(val quality: Int, val sats: Int, val hdop: Double, val alt: Double?)

    /** infos tirées des phrases GSA : mode, satellites utilisés, PDOP/HDOP/VDOP et identifiant de système. */
    data class Gsa(val mode: Int, val prns: List<Int>, val pdop: Double?, val hdop: Double?, val vdop: Double?, val system: Int?)

    /** satellite vu, tiré des phrases GSV : numéro, élévation, azimut et SNR (-1 si inconnus). */
    data class SatInfo(val prn: Int, val el: Int, val az: Int, val snr: Int)

    // phrases NMEA décodées : RMC = position (heure, latitude, longitude, vitesse) ; GGA = qualité du fix et
    // nombre de satellites ; GSA = satellites utilisés et DOP ; GSV = satellites visibles avec élévation/azimut/SNR.

    /** phrase commençant par « $ » dont la somme de contrôle (si présente) est juste. */
    fun checksumOk(line: String): Boolean {
        val s = line.trim()
        if (!s.startsWith("$")) return false
        val star = s.lastIndexOf('*')
        if (star < 0) return true
        /**
         * Only the first two characters after the last '*' are read, as hex. A sentence with no
         * '*' is accepted without a check.
         */
        val want = s.substring(star + 1).take(2).toIntOrNull(16) ?: return false
        var x = 0
        /**
         * The XOR covers every character between '$' and '*', excluding both.
         */
        for (c in s.substring(1, star)) x = x xor c.code
        return x == want
    }

    /** type de phrase sans le talker (« GPRMC » → « RMC »). */
    fun type(line: String): String {
        var s = line.trim().removePrefix("$").substringBefore(',')
        // The first two characters are taken as the talker: "GPRMC" gives "RMC". Names shorter
        // than 5 characters are kept whole.
        if (s.length >= 5) s = s.substring(2)
        return s
    }

    /** coordonnée NMEA « ddmm.mmmm » + hémisphère → degrés décimaux signés, null si illisible. */
    fun coord(v: String, hemi: String): Double? {
        val x = v.toDoubleOrNull() ?: return null
        // Example: "4807.038" gives 48 degrees plus 7.038 minutes, which is 48.1173 degrees.
        val deg = (x / 100).toInt()
        val min = x - deg * 100
        val d = deg + min / 60.0
        return when (hemi) {
            "N", "E" -> d
            "S", "W" -> -d
            else -> null
        }
    }

    /** phrase RMC → [Fix], ou null si pas de fix / illisible. */
    fun rmc(line: String): Fix? {
        if (type(line) != "RMC" || !checksumOk(line)) return null
        val f = line.trim().substringBefore('*').split(',')
        if (f.size < 10 || f[2] != "A") return null
        val lat = coord(f[3], f[4]) ?: return null
        val lon = coord(f[5], f[6]) ?: return null
        val t = f[1]
        val d = f[9]
        if (t.length < 6 || d.length != 6) return null
        val time = runCatching {
            // The fraction of a second is padded or cut to 3 digits: ".5" gives 500 ms and ".25"
            // gives 250 ms. A missing fraction gives 0.
            val ms = t.substringAfter('.', "0").padEnd(3, '0').take(3).toIntOrNull() ?: 0
            LocalTime.of(t.substring(0, 2).toInt(), t.substring(2, 4).toInt(), t.substring(4, 6).toInt(), ms * 1_000_000)
        }.getOrNull() ?: return null
        val date = runCatching {
            // The date is DDMMYY and the two-digit year is taken in the 2000s.
            LocalDate.of(d.substring(4, 6).toInt() + 2000, d.substring(2, 4).toInt(), d.substring(0, 2).toInt())
        }.getOrNull() ?: return null
        val tMs = date.atTime(time).toInstant(ZoneOffset.UTC).toEpochMilli()
        // vitesse en nœuds → m/s
        val speed = f[7].toDoubleOrNull()?.let { it * 0.514444 } ?: -1.0
        val course = f[8].toDoubleOrNull() ?: -1.0
        return Fix(tMs, lat, lon, speed, course)
    }

    /** phrase GGA → qualité/satellites/précision/altitude, ou null si illisible. */
    fun gga(line: String): Gga? {
        if (type(line) != "GGA" || !checksumOk(line)) return null
        val f = line.trim().substringBefore('*').split(',')
        if (f.size < 10) return null
        // A missing HDOP becomes 99, which accuracyM keeps at its 99 m ceiling. A missing altitude
        // stays null.
        return Gga(f[6].toIntOrNull() ?: 0, f[7].toIntOrNull() ?: 0, f[8].toDoubleOrNull() ?: 99.0, f[9].toDoubleOrNull())
    }

    /** constellation d'après le talker de la phrase (codes de constellation de GnssStatus, 0 = combinée). */
    fun talkerCons(line: String): Int = when (line.trim().removePrefix("$").take(2).uppercase(Locale.ROOT)) {
        "GN" -> 0
        "GP" -> 1
        "GL" -> 3
        "GQ" -> 4
        "BD", "GB" -> 5
        "GA" -> 6
        else -> 2
    }

    /** constellation d'un satellite : celle du talker s'il est précis, sinon déduite du numéro [prn]. */
    fun consOfPrn(prn: Int, talker: Int): Int = when {
        // A talker code of 3 to 6 is used as it is. Combined, GP or unknown talkers fall back to
        // the number ranges.
        talker in setOf(3, 4, 5, 6) -> talker
        prn in 65..96 -> 3
        prn in 33..64 -> 2
        prn in 193..202 -> 4
        else -> 1
    }

    /** phrase GSV → (numéro de phrase, nombre de phrases, satellites), ou null si illisible. */
    fun gsv(line: String): Triple<Int, Int, List<SatInfo>>? {
        if (type(line) != "GSV" || !checksumOk(line)) return null
        val f = line.trim().substringBefore('*').split(',')
        if (f.size < 4) return null
        val total = f[1].toIntOrNull() ?: return null
        val num = f[2].toIntOrNull() ?: return null
        // Satellites come in groups of 4 fields starting at field 4. In a short final group the
        // missing fields become -1. A group without a readable number is dropped.
        val sats = (4 until f.size step 4).mapNotNull { i ->
            val prn = f.getOrNull(i)?.toIntOrNull() ?: return@mapNotNull null
            SatInfo(
                prn,
                f.getOrNull(i + 1)?.toIntOrNull() ?: -1,
                f.getOrNull(i + 2)?.toIntOrNull() ?: -1,
                f.getOrNull(i + 3)?.toIntOrNull() ?: -1,
            )
        }
        return Triple(num, total, sats)
    }

    /** phrase GSA → [Gsa], ou null si illisible. */
    fun gsa(line: String): Gsa? {
        if (type(line) != "GSA" || !checksumOk(line)) return null
        val f = line.trim().substringBefore('*').split(',')
        if (f.size < 18) return null
        val mode = f[2].toIntOrNull() ?: 1
        // Fields 3 to 14 are the 12 satellite slots. Empty slots are dropped. The size check
        // guarantees fields 3 to 17 exist, and field 18 is optional.
        val prns = (3..14).mapNotNull { f[it].toIntOrNull() }
        return Gsa(mode, prns, f[15].toDoubleOrNull(), f[16].toDoubleOrNull(), f[17].toDoubleOrNull(), f.getOrNull(18)?.toIntOrNull())
    }

    /** précision estimée en mètres à partir du HDOP, bornée entre 1 et 99 m. */
    fun accuracyM(hdop: Double): Float = (hdop * 5.0).coerceIn(1.0, 99.0).toFloat()

    class Stats {
        var lines = 0; val types: SortedMap<String, Int> = sortedMapOf()
        var badSum = 0; var unreadable = 0
        var fixes = 0; var noFix = 0; var lastFixT = 0L; var stepMs = 0L; var holes = 0; var maxHoleMs = 0L
        var lastLineAt = 0L; var silences = 0; var maxSilenceMs = 0L   // lignes NMEA qui cessent (coupure du lien) malgré la connexion
        var sats = 0; var hdop = 0.0

        fun fixAt(tMs: Long) {
            if (lastFixT > 0) {
                val gap = tMs - lastFixT
                // The step is the smallest positive gap between fix times, so it can only shrink.
                // Repeated or backward timestamps are ignored.
                if (gap > 0 && (stepMs == 0L || gap < stepMs)) stepMs = gap
                // A hole is a gap over 1.5 times the smallest gap seen. At 1 Hz (step 1000 ms), a
                // 1600 ms gap is a hole and 1400 ms is not. Zero or negative gaps are never holes.
                if (stepMs > 0 && gap > stepMs * 3 / 2) { holes++; if (gap > maxHoleMs) maxHoleMs = gap }
            }
            lastFixT = tMs
        }
        fun lineAt(nowMs: Long) {    // plus d'1 s sans NMEA alors que la socket reste « connectée » : le lien peut être mort
            if (lastLineAt > 0) {
                val gap = nowMs - lastLineAt
                // More than 1 s between two lines counts as a silence.
                if (gap > 1000) { silences++; if (gap > maxSilenceMs) maxSilenceMs = gap }
            }
            lastLineAt = nowMs
        }
        fun line(l: String) {
            lines++
            val s = l.trim()
            if (!s.startsWith("$")) { unreadable++; return }
            if (!checksumOk(l)) { badSum++; return }
            val k = type(l); types[k] = (types[k] ?: 0) + 1
        }
        fun summary(secs: Double): String {
            val rate = if (secs > 0) fixes / secs else 0.0
            val seq = types.entries.joinToString(" ") { "${it.key} ${it.value}" }.ifEmpty { "aucune" }
            // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
            return "%d s : %d position(s) (%.1f/s), %d sans position, satellites %d, HDOP %.1f ; phrases %s ; %d erreur(s) de somme, %d ligne(s) illisible(s) ; trous %d (plus long %.1f s), silences du lien %d (plus long %.1f s)".format(
                Locale.ROOT, secs.toInt(), fixes, rate, noFix, sats, hdop, seq, badSum, unreadable, holes, maxHoleMs / 1000.0, silences, maxSilenceMs / 1000.0,
            )
        }
    }

    /**
     * This is the standard serial port service UUID used for RFCOMM.
     */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    @Volatile private var running = false
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var thread: Thread? = null

    /** destinataire des positions, remplaçable sans rouvrir la connexion. */
    @Volatile private var sink: (Location) -> Unit = {}

    // noms courants d'appareils GPS, pour filtrer la liste Bluetooth du choix
    private val GPS_NAMES = Regex(
        "garmin|\\bglo\\b|glo ?2|xgps|dual ?(xgps|sky)|qstarz|bt-?q\\d|bad ?-?elf|gnss|\\bgps\\b|gps[ -]|" +
                "holux|globalsat|\\bbt-?3\\d\\d\\b|navilock|columbus|garmin|racelogic|vbox|\\bp-?gps|" +
                "emlid|\\breach\\b|ardusimple|sxblue|eos ?arrow|trimble|catalyst|u-?blox|skytraq|hemisphere|" +
                "leica ?zeno|gns ?\\d{3,4}|dragontail|aim ?solo|apex pro|qstarz",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Names containing "racebox" are rejected even when the pattern matches.
     */
    fun looksLikeGps(name: String): Boolean = GPS_NAMES.containsMatchIn(name) && !name.contains("racebox", ignoreCase = true)

    /** état courant du lien pour l'écran d'état : "" (arrêté/inconnu), "connecting", "on" (connecté),
     * "lost" (coupé en cours de route). Remis à "" à la fin de la connexion. */
    val state: MutableState<String> = mutableStateOf("")
    /** dernier résumé périodique des statistiques du lien. */
    val lastSummary: MutableState<String> = mutableStateOf("")

    /** appareils à proposer : le dernier choisi et ceux dont le nom ressemble à un GPS, le dernier choisi en tête. */
    fun pick(all: List<Pair<String, String>>, last: String): List<Pair<String, String>> =
        all.filter { it.first == last || looksLikeGps(it.second) }.sortedByDescending { it.first == last }

    val address: String get() = Prefs.str("extgps_addr")
    val deviceName: String get() = Prefs.str("extgps_name")
    fun choose(addr: String, name: String) {
        Prefs.putStr("extgps_addr", addr); Prefs.putStr("extgps_name", name)
        ExtGpsKnown.remember(addr, name)
        RunLog.i(TAG, "GPS Bluetooth favori : $name")
    }

    fun btGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** appareils déjà appairés : adresse + nom, triés par nom. */
    fun bonded(ctx: Context): List<Pair<String, String>> = try {
        // Before API 31 no runtime permission is checked. A SecurityException still yields an
        // empty list.
        if (!btGranted(ctx)) emptyList()
        else ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
            ?.map { it.address to (it.name ?: it.address) }?.sortedBy { it.second.lowercase(Locale.ROOT) } ?: emptyList()
    } catch (_: SecurityException) { emptyList() }

    val active: Boolean get() = running

    /**
     * Connecte et lit le NMEA dans un thread ; appelle [onFix] (sur le thread principal) à chaque position RMC valide,
     * [onGiveUp] s'il n'y a pas d'appareil choisi, pas d'autorisation, ou si l'appareil reste injoignable après 3 essais,
     * et [onEnd] à la fin du thread. [maxMs] borne la durée (pour un essai).
     */
    fun start(ctx: Context, maxMs: Long = Long.MAX_VALUE, onFix: (Location) -> Unit, onGiveUp: () -> Unit = {}, onEnd: () -> Unit = {}) {
        // A second start only swaps the position receiver. Its maxMs, onGiveUp and onEnd are
        // ignored, and the running thread keeps its own.
        if (running) {
            sink = onFix
            RunLog.d(TAG, "Connexion déjà ouverte reprise")
            return
        }
        sink = onFix
        val app = ctx.applicationContext
        val addr = address
        if (addr.isBlank()) {
            RunLog.w(TAG, "Aucun GPS Bluetooth choisi")
            onGiveUp(); return
        }
        if (!btGranted(app)) {
            RunLog.w(TAG, "Autorisation Bluetooth refusée : pas de GPS Bluetooth")
            onGiveUp(); return
        }

        running = true
        val main = Handler(Looper.getMainLooper())
        thread = Thread {
            // After stop() and a quick start(), this thread may still be connecting or exiting
            // beside the new one: it goes on only while it is the current thread (live), and
            // closes only its own socket (drop), so the new connection is left alone.
            val me = Thread.currentThread()
            fun live() = running && thread === me
            var own: BluetoothSocket? = null
            fun drop() { runCatching { own?.close() }; if (socket === own) socket = null }
            val started = System.currentTimeMillis()
            var attempt = 0
            var everUp = false
            var totalFixes = 0
            while (live() && System.currentTimeMillis() - started < maxMs) {
                attempt++
                state.value = "connecting"
                val tryAt = System.currentTimeMillis()
                try {
                    val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
                    val dev: BluetoothDevice = adapter?.getRemoteDevice(addr)
                        ?: throw IllegalStateException("pas de Bluetooth")
                    // on arrête la recherche d'appareils avant de se connecter
                    runCatching { adapter?.cancelDiscovery() }
                    val nameNow = dev.name ?: deviceName
                    RunLog.i(TAG, "Connexion à « $nameNow » (essai $attempt)")

                    // connexion chiffrée d'abord, sinon sans chiffrement
                    val sock: BluetoothSocket = try {
                        // If the secure socket fails at any step, an insecure one is tried. If
                        // that also fails, the exception goes to the outer catch.
                        dev.createRfcommSocketToServiceRecord(SPP).also { own = it; socket = it; it.connect() }
                    } catch (e: Exception) {
                        drop()
                        RunLog.d(TAG, "Connexion sécurisée refusée (${e::class.java.simpleName}) : essai sans chiffrement")
                        dev.createInsecureRfcommSocketToServiceRecord(SPP).also { own = it; socket = it; it.connect() }
                    }
                    socket = sock
                    everUp = true
                    val attemptAt = System.currentTimeMillis()
                    state.value = "on"
                    RunLog.i(TAG, "Connecté en ${System.currentTimeMillis() - tryAt} ms")

                    val rd = BufferedReader(InputStreamReader(sock.inputStream, Charsets.US_ASCII), 8192)
                    var stats = Stats()
                    var statsFrom = System.currentTimeMillis()
                    var lastGga: Gga? = null
                    var firstFixLogged = false
                    // types de phrases NMEA reçus : les 12 premiers, journalisés au 1er puis tous les 4
                    var nmeaSeen = 0
                    val nmeaKinds = LinkedHashSet<String>()
                    // This bound counts from the moment of connection, while the outer loop counts
                    // from the thread start, which is earlier. When this one ends, the outer one
                    // ends as well.
                    while (live() && System.currentTimeMillis() - attemptAt < maxMs) {
                        // A null from readLine means the stream has closed. It is turned into an
                        // exception so it follows the drop and retry path.
                        val line = rd.readLine() ?: throw EOFException("fin du flux")
                        stats.lineAt(System.currentTimeMillis())
                        stats.line(line)
                        ExtSky.line(line)
                        // Keys include the talker ("$GPRMC" and "$GNRMC" differ). After 12
                        // distinct types, no more are recorded.
                        if (line.startsWith("$") && nmeaSeen < 12 && nmeaKinds.add(line.substringBefore(','))) {
                            nmeaSeen++
                            if (nmeaSeen == 1 || nmeaSeen % 4 == 0) RunLog.d(TAG, "Phrases reçues : ${nmeaKinds.joinToString(" ")}")
                        }
                        gga(line)?.let { lastGga = it; stats.sats = it.sats; stats.hdop = it.hdop }
                        // An RMC with a correct checksum that gives no Fix (status not "A", fields
                        // unreadable) counts as one without a position.
                        if (type(line) == "RMC" && checksumOk(line)) {
                            val f = rmc(line)
                            if (f == null) { stats.noFix++ } else {
                            stats.fixes++
                            totalFixes++
                            stats.fixAt(f.tMs)
                            if (!firstFixLogged) { firstFixLogged = true
                                RunLog.i(TAG, "Première position après ${(System.currentTimeMillis() - started) / 1000} s (satellites ${lastGga?.sats ?: 0}, HDOP ${lastGga?.hdop ?: 0.0})")
                            }
                            val loc = Location("extgps").apply {
                                time = f.tMs
                                latitude = f.lat
                                longitude = f.lon
                                if (f.speedMs >= 0) speed = f.speedMs.toFloat()
                                if (f.bearing >= 0) bearing = f.bearing.toFloat()
                                lastGga?.alt?.let { altitude = it }
                                // Before any GGA the HDOP is taken as 2.0, which gives an accuracy
                                // of 10 m.
                                accuracy = accuracyM(lastGga?.hdop ?: 2.0)
                            }
                            // sink is read when the post runs on the main thread, so a receiver
                            // swapped in meanwhile gets the position. An exception thrown by the
                            // receiver is swallowed.
                            main.post { runCatching { sink(loc) } }
                        }
                        }
                        // résumé toutes les 30 s ; les repères de régularité passent au nouveau bilan
                        val nowMs = System.currentTimeMillis()
                        if (nowMs - statsFrom >= 30_000L) {
                            val s = stats.summary((nowMs - statsFrom) / 1000.0)
                            RunLog.i(TAG, s)
                            lastSummary.value = s
                            // The new period keeps the last fix time, the last line time and the
                            // learned step, so the first gap after a summary is still measured
                            // against the previous fix and is not lost or counted from zero.
                            stats = Stats().apply { lastFixT = stats.lastFixT; lastLineAt = stats.lastLineAt; stepMs = stats.stepMs }
                            statsFrom = nowMs
                        }
                    }
                    // fin de la connexion (borne dépassée ou arrêt) : résumé de la dernière période
                    val s = stats.summary((System.currentTimeMillis() - statsFrom) / 1000.0)
                    RunLog.i(TAG, s)
                    lastSummary.value = s
                    drop()
                    // If running is still true here, maxMs has run out and the outer loop ends as
                    // well.
                    if (!live()) break
                } catch (e: Exception) {
                    // stop() clears running and then closes the socket, so the read that fails
                    // here is an ordered stop. It exits without setting "lost" and without
                    // retrying.
                    if (!live()) { drop(); break }
                    state.value = "lost"
                    RunLog.w(TAG, "${if (everUp) "Coupure" else "Connexion impossible"} : ${e::class.java.simpleName} ${e.message.orEmpty().take(120)}")
                    // It gives up only if no connection ever succeeded. Once connected, a drop is
                    // retried every 2 s until stop() or maxMs.
                    if (!everUp && attempt >= 3) {
                        RunLog.w(TAG, "GPS Bluetooth injoignable après 3 essais")
                        main.post { onGiveUp() }
                        drop()
                        break
                    }
                    // An interrupt from stop() during the wait ends the thread.
                    try { Thread.sleep(2000) } catch (_: InterruptedException) { drop(); break }
                } finally {
                    drop()
                }
            }
            // state is reset and onEnd runs on every way out of the loop, including a give-up. A
            // thread that a new start() has replaced leaves running and state to it.
            if (thread === me || thread == null) { running = false; state.value = "" }
            RunLog.i(TAG, "Fin du GPS Bluetooth : $totalFixes position(s) en ${(System.currentTimeMillis() - started) / 1000} s")
            main.post { onEnd() }
        }.apply { name = "extgps"; isDaemon = true }
        // Set before it runs, so the thread finds itself current.
        thread?.start()
    }

    fun stop() {
        // running must be false before the socket is closed. Otherwise the failed read would be
        // taken for a drop and retried.
        running = false
        runCatching { socket?.close() }
        thread?.interrupt(); thread = null
    }

    /** connexion d'essai du GPS Bluetooth (10 s), sans destinataire pour les positions. */
    fun test(ctx: Context) {
        // A test is refused while a connection is open. Otherwise it would only swap in its empty
        // receiver.
        if (running) return
        lastSummary.value = ""
        RunLog.i(TAG, "Essai du GPS Bluetooth (10 s)")
        start(ctx, 10_000L, {})
    }
}
