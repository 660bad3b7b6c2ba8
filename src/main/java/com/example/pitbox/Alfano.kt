package com.example.pitbox

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Import des fichiers GPS Alfano ADS GPS-i : on les convertit dans le format CSV Racebox
 * que le parseur connaît déjà, et le reste de l'app traite alors le tour normalement.
 */
object Alfano {

    const val ZIP_MAX_BYTES = 20L * 1024 * 1024
    const val ZIP_MAX_FILES = 500

    /** Un fichier Alfano commence par son en-tête. */
    fun detect(text: String) = text.trimStart(*charArrayOf()).run {
        startsWith("Partiel,Speed GPS") || startsWith("Partiel;Speed GPS")
    }

    data class Name(val at: LocalDateTime?, val driver: String, val track: String, val lap: Int?)

    fun name(file: String): Name {
        val base = file.substringAfterLast('/').substringBeforeLast('.')
        val m = Regex("").find(base)
            ?: return Name(null, "", "", Regex("").find(base)?.groupValues?.get(1)?.toIntOrNull())
        val g = m.groupValues
        val at = runCatching {
            LocalDateTime.of(2000 + g[3].toInt(), g[2].toInt(), g[1].toInt(), g[4].toInt(), g[5].toInt())
        }.getOrNull()
        return Name(at, g[6].niceName(), g[7].niceName(), g[8].toIntOrNull())
    }

    private fun String.niceName(): String =
        replace('_', ' ').lowercase().split(*charArrayOf()).joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }

    /**
     * Convertit le texte d'un CSV Alfano en CSV Racebox.
     * [file] = nom du fichier source (porte la date/heure, le circuit et le n° de tour).
     * Lève une IllegalArgumentException s'il n'en sort aucun tour exploitable.
     */
    fun toRaceBoxCsv(text: String, file: String, zone: ZoneId = ZoneId.systemDefault()): String =
        toRaceBoxCsvMulti(listOf(file to text), zone)

    // G latéral = v · (variation de cap / durée) / g, signe inversé.
    fun latG(kmh: Double, dh: Double, span: Double): Double {
        val v = kmh / 3.6
        return -(v * (dh / span) / 9.81)
    }

    const val HZ = 10

    /** Contenu ZIP (signature « PK\u0003\u0004 »). */
    fun isZip(head: ByteArray): Boolean =
        head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() &&
            head[2] == 3.toByte() && head[3] == 4.toByte()

    /** CSV Alfano contenus dans un ZIP, déballés EN MÉMOIRE (aucun fichier
     *  écrit sur disque). Liste (nom, texte). Limites anti zip-bomb : 20 Mo
     *  par entrée (entrée ignorée au-delà), 500 entrées — au-delà, on garde
     *  ce qui a été lu. */
    fun fromZip(bytes: ByteArray): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        java.util.zip.ZipInputStream(bytes.inputStream()).use { zin ->
            var entry = zin.nextEntry
            var seen = 0
            while (entry != null && ++seen <= ZIP_MAX_FILES) {
                if (!entry.isDirectory && entry.name.endsWith(".csv", ignoreCase = true)) {
                    val buf = java.io.ByteArrayOutputStream()
                    var total = 0L
                    val tmp = ByteArray(65536)
                    var n: Int
                    while (zin.read(tmp).also { n = it } >= 0) {
                        total += n
                        if (total > ZIP_MAX_BYTES) break
                        buf.write(tmp, 0, n)
                    }
                    if (total <= ZIP_MAX_BYTES) {
                        val text = buf.toString(Charsets.UTF_8.name())
                        if (detect(text)) out += entry.name.substringAfterLast('/').substringAfterLast('\\') to text
                    }
                }
                entry = zin.nextEntry
            }
        }
        return out
    }

    data class LapInfo(val file: String, val lap: Int?, val at: LocalDateTime?, val track: String, val ms: Long)

    /** Tours des fichiers, avec leur durée tirée du nombre de lignes (HZ lignes par
     *  seconde). Les tours de moins de 2 s sont ignorés ; tri par date, n° de tour
     *  puis nom de fichier. */
    fun laps(files: List<Pair<String, String>>): List<LapInfo> =
        files.map { (f, text) -> name(f).let { LapInfo(f, it.lap, it.at, it.track, rowsOf(text).size * 1000L / HZ) } }
            .filter { it.ms >= 2000 }
            .sortedWith(compareBy<LapInfo> { it.at }
                .thenBy { it.lap ?: 0 }.thenBy { it.file })

    // la 1re colonne (Partiel) n'est pas utilisée à l'import : seuls la vitesse,
    // la latitude et la longitude comptent.
    private fun rowsOf(text: String) =
        rowsAlt(text).map { it.first }

    /** Lignes du CSV : (Triple(vitesse km/h, lat, lng), altitude-ou-NaN). Colonnes :
     *  0 Partiel, 1 vitesse (÷ 10), 6 latitude (÷ 1e6), 7 longitude (÷ 1e6),
     *  8 altitude (÷ 10, facultative). Les lignes sans vitesse, latitude ou
     *  longitude numériques sont ignorées. */
    fun rowsAlt(text: String): List<Pair<Triple<Double, Double, Double>, Double>> {
        return text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .drop(1)
            .map { it.split(',', ';').map { p -> p.trim() } }
            .mapNotNull { p ->
                if (p.size < 8) return@mapNotNull null
                val kmh = p[1].toDoubleOrNull() ?: return@mapNotNull null
                val lat = p[6].toDoubleOrNull() ?: return@mapNotNull null
                val lng = p[7].toDoubleOrNull() ?: return@mapNotNull null
                val row = Triple(kmh / 10.0, lat / 1e6, lng / 1e6)
                val alt = p.getOrNull(8)?.toDoubleOrNull()?.let { it / 10.0 }
                    ?: Double.NaN
                row to alt
            }
            .toList()
    }

    /** Valeur de la 1re colonne (Partiel) de chaque ligne de données, dans l'ordre
     *  du fichier (0 si elle n'est pas entière).
     *
     *  Sont ignorées les lignes SANS données (vitesse, lat ou lng non numériques),
     *  comme dans [rowsAlt] : les deux listes énumèrent ainsi les mêmes lignes. */
    fun partialsOf(text: String): List<Int> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .drop(1)
            .map { it.split(',', ';').map { p -> p.trim() } }
            .filter { p ->
                p.size >= 8 &&
                    p[1].toDoubleOrNull() != null &&
                    p[6].toDoubleOrNull() != null &&
                    p[7].toDoubleOrNull() != null
            }
            .map { it[0].toIntOrNull() ?: 0 }
            .toList()

    /**
     * Plusieurs fichiers Alfano (un tour chacun) en un seul CSV Racebox. Les tours
     * sont ordonnés par date, n° de tour puis nom de fichier, et la colonne Lap
     * indique leur position (1, 2, 3…). Le temps avance de 1/HZ s par point sur
     * l'ensemble des tours. On saute les fichiers trop courts (< 20 points).
     * Lève une IllegalArgumentException s'il ne reste aucun tour.
     */
    fun toRaceBoxCsvMulti(files: List<Pair<String, String>>, zone: ZoneId = ZoneId.systemDefault()): String {
        // Altitude de chaque point, par fichier.
        val altMap = files.associate { (f, text) -> f to rowsAlt(text).map { it.second } }
        // Splits : la 1re colonne d'Alfano est le n° de secteur quand l'appareil est configuré.
        val partialMap = files.associate { (f, text) -> f to partialsOf(text) }
        val hasPartials = partialMap.values.any { AlfanoSplits.configured(it) }
        val sorted = files.map { (f, text) -> Triple(name(f), f, rowsOf(text)) }
            .filter { (_, _, rows) -> rows.size >= 20 }
            .sortedWith(compareBy<Triple<Name, String, List<Triple<Double, Double, Double>>>> { it.first.at }
                .thenBy { it.first.lap ?: 0 }.thenBy { it.second })
        if (sorted.isEmpty()) throw IllegalArgumentException("not an Alfano lap")

        val dt = 1.0 / HZ
        val first = sorted.first().first
        val uts = first.at?.atZone(zone)?.toInstant()

        val sb = StringBuilder()
        uts?.let { sb.append("Date UTC,").append(it.toString()).append('\n') }
        if (first.track.isNotBlank()) sb.append("Track,").append(first.track).append('\n')
        sb.append("Device,Alfano ADS GPS-i").append('\n')
        sb.append("Laps,").append(sorted.size).append('\n')
        // Colonne Altitude seulement si chaque tour a une altitude en chaque point.
        val hasAltitude = sorted.all { (_, f) ->
            val alts = altMap[f] ?: emptyList<Double>()
            alts.isNotEmpty() && alts.none { it.isNaN() }
        }
        sb.append("Record,Time,Latitude,Longitude,Speed (km/h),GForceX,GForceY,Lap")
            .append(if (hasAltitude) ",Altitude" else "")
            .append(if (hasPartials) ",Partial" else "").append('\n')

        var rec = 0
        sorted.forEachIndexed { lapIdx, (_, f, rows) ->
            val alts = altMap[f] ?: emptyList<Double>()
            val ks = partialMap[f] ?: emptyList<Int>()
            val n = rows.size
            // cap de déplacement (radians) en chaque point, d'après ses voisins
            val heading = DoubleArray(n) { i ->
                val a = rows[(i - 1).coerceAtLeast(0)]
                val b = rows[(i + 1).coerceAtMost(n - 1)]
                val dlat = b.second - a.second
                val dlng = (b.third - a.third) * Math.cos(a.second * Math.PI / 180.0)
                Math.atan2(dlng, dlat)
            }
            rows.forEachIndexed { i, r ->
                val a = rows[(i - 2).coerceAtLeast(0)]
                val b = rows[(i + 2).coerceAtMost(n - 1)]
                val span = (i + 2).coerceAtMost(n - 1) - (i - 2).coerceAtLeast(0)
                val dt2 = span * dt
                var lateral = 0.0
                var longitudinal = 0.0
                if (dt2 > 0) {
                    // gLon : variation de vitesse sur ±2 points
                    longitudinal = (b.first - a.first) / 3.6 / dt2 / 9.81
                    // gLat : variation de cap sur ±2 points, ramenée dans [-π, π]
                    var dh2 = heading[(i + 2).coerceAtMost(n - 1)] - heading[(i - 2).coerceAtLeast(0)]
                    while (dh2 > Math.PI) dh2 -= Math.PI * 2
                    while (dh2 < -Math.PI) dh2 += Math.PI * 2
                    lateral = latG(r.first, dh2, dt2)
                }
                sb.append(rec + 1).append(',')
                  .append(String.format(Locale.ROOT, "", rec * dt)).append(',')
                  .append(String.format(Locale.ROOT, "", r.second)).append(',')
                  .append(String.format(Locale.ROOT, "", r.third)).append(',')
                  .append(String.format(Locale.ROOT, "", r.first)).append(',')
                  .append(String.format(Locale.ROOT, "", longitudinal)).append(',')
                  .append(String.format(Locale.ROOT, "", lateral)).append(',')
                  .append(lapIdx + 1)
                if (hasAltitude) sb.append(',').append(String.format(Locale.ROOT, "", alts[i]))
                if (hasPartials) sb.append(',').append(ks.getOrNull(i) ?: 0)
                sb.append('\n')
                rec++
            }
        }

        return sb.toString()
    }

}
