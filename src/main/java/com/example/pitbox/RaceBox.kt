package com.example.pitbox

import android.content.Context
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Import des journaux CSV RaceBox.
 *
 * Format : quelques lignes d'en-tête (clé,valeur) — dont Track, Laps,
 * Date UTC, Device — suivies de la ligne des colonnes (Time, Latitude,
 * Longitude, Speed, GForceX, GForceY, Lap, …) puis des échantillons.
 */
object RaceBox {

    fun parse(text: String): RaceBoxFile {
        val lines = text.lineSequence().iterator()
        val header = hashMapOf<String, String>()
        var cols: List<String>? = null
        while (lines.hasNext()) {
            // A byte order mark is only stripped when it starts the line, so a file beginning with
            // one still matches its first key or the column line.
            val l = lines.next().trim().removePrefix("\uFEFF")
            if (l.isEmpty()) continue
            // The column line ends the header; the samples that follow are read from this same
            // iterator.
            if (l.startsWith("Record,") || l.startsWith("Time,Latitude")) {
                cols = l.split(',').map { it.trim() }; break
            }
            val k = l.substringBefore(',')
            val v = l.substringAfter(',', "").trim()
            header[k] = v
            // Caps the header at 50 distinct keys, so a file without a column line is not scanned
            // to the end before failing.
            if (header.size > 50) break // pas de ligne de colonnes : arrêter la lecture de l'en-tête
        }
        val c = cols
        require(c != null && c.contains("Latitude") && c.contains("Longitude") && c.contains("Lap")) {
            "not a RaceBox CSV"
        }
        fun idx(vararg names: String): Int {
            for (name in names) {
                // Names are compared in lower case without their parenthesised unit, so "Speed
                // (m/s)" matches "Speed"; the first alias found wins.
                val i = c.map { it.substringBefore('(').trim().lowercase() }.indexOf(name.lowercase())
                if (i >= 0) return i
            }
            throw IllegalArgumentException("missing column ${names.first()}")
        }
        val iTime = idx("Time")
        val iLat = idx("Latitude"); val iLon = idx("Longitude")
        val iSpeed = idx("Speed", "KPH"); val iGx = idx("GForceX", "X"); val iGy = idx("GForceY", "Y")
        val iLap = idx("Lap")
        // optionnels : GForceZ, altitude (alt/elevation) et partial
        val seCol = c.map { it.substringBefore('(').trim().lowercase() }
        val iGz = seCol.indexOf("gforcez").let { if (it >= 0) it else -1 }
        val iAlt = listOf("altitude", "alt", "elevation")
            .map { seCol.indexOf(it) }.firstOrNull { it >= 0 } ?: -1
        val iPart = seCol.indexOf("partial").let { if (it >= 0) it else -1 }

        // The unit is taken from the full column name, including the part in parentheses.
        val speedNote = c[iSpeed].lowercase()
        val speedKnown: Float? = when {
            "m/s" in speedNote -> 3.6f          // converti en km/h
            "kph" in speedNote || "km/h" in speedNote -> 1f
            else -> null                        // unité inconnue : à deviner
        }

        var n = 0
        var t = LongArray(8192); var la = DoubleArray(8192); var lo = DoubleArray(8192)
        var sp = FloatArray(8192); var gx = FloatArray(8192); var gy = FloatArray(8192)
        var lp = IntArray(8192); var gz = FloatArray(8192); var al = FloatArray(8192)
        var pt = IntArray(8192)
        var t0 = -1L; var t0Abs: java.time.Instant? = null
        val requiredCols = maxOf(iLap, iSpeed, iGy)
        while (lines.hasNext()) {
            val p = lines.next().split(',')
            // Rows with no more fields than the largest of the lap, speed and GForceY indexes are
            // skipped.
            if (p.size <= requiredCols) continue
            // Time : horodatage ISO ou valeur numérique en secondes.
            val timeStr = p[iTime].trim()
            // A numeric time is in seconds, e.g. 12.345 becomes 12345 ms; a row whose time is
            // neither ISO nor numeric is skipped.
            val ms = runCatching { java.time.Instant.parse(timeStr).toEpochMilli() }.getOrNull()
                ?: timeStr.toDoubleOrNull()?.let { Math.round(it * 1000.0) } ?: continue // tolérer mais ignorer le malformé
            val lat = p[iLat].toDoubleOrNull() ?: continue
            val lon = p[iLon].toDoubleOrNull() ?: continue
            // All ten arrays grow together by doubling, so index n stays valid in every one.
            if (n == t.size) {
                val k = n * 2; t = t.copyOf(k); la = la.copyOf(k); lo = lo.copyOf(k)
                sp = sp.copyOf(k); gx = gx.copyOf(k); gy = gy.copyOf(k); lp = lp.copyOf(k)
                gz = gz.copyOf(k); al = al.copyOf(k); pt = pt.copyOf(k)
            }
            // Times are stored relative to the first kept row; an absolute start is kept only for
            // ISO timestamps.
            if (t0 < 0) { t0 = ms; if ('T' in timeStr) t0Abs = java.time.Instant.ofEpochMilli(ms) }
            t[n] = ms - t0; la[n] = lat; lo[n] = lon
            sp[n] = p[iSpeed].toFloatOrNull() ?: 0f
            gx[n] = p[iGx].toFloatOrNull() ?: 0f
            gy[n] = p[iGy].toFloatOrNull() ?: 0f
            // GForceZ inclut la gravité (≈ +1) : on la retire ; 0 si absent ou illisible.
            gz[n] = if (iGz in p.indices) p[iGz].toFloatOrNull()?.minus(1f) ?: 0f else 0f
            lp[n] = p[iLap].trim().toIntOrNull() ?: 0
            al[n] = if (iAlt in p.indices) p[iAlt].trim().toFloatOrNull() ?: 0f else 0f
            pt[n] = if (iPart in p.indices) p[iPart].trim().toIntOrNull() ?: 0 else 0
            n++
        }
        // At least two samples are needed for a duration and for guessing the speed unit.
        require(n > 1) { "no data" }

        // Unité de vitesse inconnue : deviner le facteur par la distance GPS
        // entre échantillons.
        val speedFactor = speedKnown ?: guessSpeedFactor(t, la, lo, sp, n)
        // Speeds are converted once here, before Telemetry receives its copies.
        if (speedFactor != 1f) for (i in 0 until n) sp[i] *= speedFactor
        RunLog.d("racebox", "CSV : ${c.size} colonnes, vitesse ×$speedFactor, " +
                (if (header.isEmpty()) "sans" else "avec") + " en-tête")

        // Optional channels are empty arrays when their column is absent, not arrays of zeros.
        val tel = Telemetry(
            t.copyOf(n), la.copyOf(n), lo.copyOf(n), sp.copyOf(n), gx.copyOf(n),
            gy.copyOf(n), lp.copyOf(n),
            if (iGz >= 0) gz.copyOf(n) else FloatArray(0),
            if (iAlt >= 0) al.copyOf(n) else FloatArray(0),
            if (iPart >= 0) pt.copyOf(n) else IntArray(0),
        )

        val laps = arrayListOf<Long>()
        val stats = arrayListOf<LapStat>()
        val headerLaps = header["Laps"]?.trim()?.toIntOrNull() ?: 0

        // `Lap` : 0 = hors tour ; 1, 2, … = tours.
        val starts = linkedMapOf<Int, Int>() // lap number -> premier index
        // Records the first index of each lap number as it first appears.
        for (i in 0 until n) if (lp[i] !in starts) starts[lp[i]] = i
        val ordered = starts.keys.filter { it >= 1 }.sorted()
        // Tours complets : ceux ≤ Laps si l'en-tête le donne, sinon ceux suivis
        // d'un tour k+1.
        val complete = if (headerLaps > 0) {
            ordered.filter { it <= headerLaps }
        } else {
            ordered.filter { (it + 1) in starts } // dernier tour ouvert ⇒ ignoré
        }
        for (num in complete) {
            val a = starts[num]!!
            // With lap 2 starting at index 100 and lap 3 at 250, b is 249 and the time is t[250] −
            // t[100]; with no next lap, b and the end are n − 1.
            val b = (starts[num + 1] ?: n) - 1 // dernier échantillon du tour = dernier avec ce n°
            val ms = tel.t[minOf(b + 1, n - 1)] - tel.t[a] // t[b+1] (= départ suivant) si dispo
            laps += ms
            stats += stat(tel, num, a, b, ms)
        }

        val total = tel.t[n - 1] - tel.t[0]
        // Aucun tour complet détecté (ex. format inattendu) : on garde le log
        // entier comme un tour plutôt que de tout jeter.
        if (stats.isEmpty()) stats += stat(tel, 0, 0, n - 1, total)

        // The header date takes precedence over the first ISO sample time.
        val startTime = header["Date UTC"]?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() } ?: t0Abs
        // Nom vide ou « No Track » : pas de nom de circuit.
        val track = header["Track"]?.takeIf { it.isNotBlank() && !it.equals("No Track", true) }.orEmpty()
        val device = header["Device"] ?: ""
        return RaceBoxFile(startTime, track, headerLaps, tel, laps, stats, total, device)
    }

    /**
     * Unité de vitesse inconnue : comparer la vitesse déclarée à celle déduite
     * de la distance GPS. Rapport médian > 2,2 ⇒ m/s (×3,6). Vitesses faibles
     * ignorées ; sans mouvement exploitable, on garde la valeur telle quelle.
     */
    private fun guessSpeedFactor(
        t: LongArray, la: DoubleArray, lo: DoubleArray, sp: FloatArray, n: Int,
    ): Float {
        val ratios = mutableListOf<Double>()
        var i = 0
        // Compares samples 25 apart and keeps at most 400 ratios.
        while (i + 25 < n && ratios.size < 400) {
            val j = i + 25
            val dtH = (t[j] - t[i]) / 3_600_000.0
            val avgKmh = (sp[i] + sp[j]) / 2f
            if (dtH > 0 && avgKmh > 3f) {
                val gpsKmh = meters(la[i], lo[i], la[j], lo[j]) / 1000.0 / dtH
                ratios += gpsKmh / avgKmh
            }
            i += 25
        }
        if (ratios.isEmpty()) return 1f
        // Takes the middle sorted ratio; speeds logged as 20 m/s against 72 km/h from GPS give
        // 3.6, which is above 2.2.
        return if (ratios.sorted()[ratios.size / 2] > 2.2) 3.6f else 1f
    }

    fun stat(tel: Telemetry, lap: Int, a: Int, b: Int, ms: Long): LapStat {
        // vmin ignores speeds at or below 5 km/h and is 0 if none remain; brake is the most
        // negative gLong, reported as a magnitude.
        var vmax = 0f; var vmin = Float.MAX_VALUE; var brake = 0f; var latG = 0f; var dist = 0.0
        for (i in a..b) {
            vmax = maxOf(vmax, tel.kmh[i]); if (tel.kmh[i] > 5f) vmin = minOf(vmin, tel.kmh[i])
            brake = minOf(brake, tel.gLong[i]); latG = maxOf(latG, abs(tel.gLat[i]))
            if (i > a) dist += meters(tel.lat[i - 1], tel.lon[i - 1], tel.lat[i], tel.lon[i])
        }
        return LapStat(lap, ms, round1(vmax.toDouble()), if (vmin == Float.MAX_VALUE) 0.0 else round1(vmin.toDouble()),
            round2(Math.abs(brake.toDouble())), round2(latG.toDouble()), Math.round(dist).toDouble())
    }
    /**
     * round1(123.456) gives 123.5, and round2 gives 123.46.
     */
    private fun round1(v: Double) = Math.round(v * 10.0) / 10.0
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    /** Circuit connu le plus proche, à moins de 3 km. */
    fun nearestCircuit(ctx: Context, lat: Double, lon: Double): Circuit? =
        Circuits.all(ctx).map { it to meters(lat, lon, it.lat, it.lon) }
            .filter { it.second < 3000 }.minByOrNull { it.second }?.first

    /**
     * Haversine distance on a sphere with a mean Earth radius of 6371 km.
     */
    fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLa = Math.toRadians(lat2 - lat1); val dLo = Math.toRadians(lon2 - lon1)
        val a = sin(dLa / 2) * sin(dLa / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLo / 2) * sin(dLo / 2)
        return 2 * r * asin(sqrt(a))
    }
}
