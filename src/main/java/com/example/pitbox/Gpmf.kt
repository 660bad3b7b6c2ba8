package com.example.pitbox

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.sqrt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lecture de la télémétrie embarquée GPMF (GoPro) dans un MP4.
 *
 * On ne lit QUE la piste metadata « gpmd » et ses éléments GPS5/GPS9/ACCL/GPSU.
 * On repère le moov du MP4 puis on accède aux samples directement avec un FileChannel,
 * sans charger tout le fichier en mémoire.
 *
 * Format GPMF : enchaînement de KLV (clé 4cc, type d'élément, taille d'élément,
 * nombre d'éléments, données paddées sur 4 octets). Points d'attention :
 *  - SCAL s'applique aux éléments GPS5/GPS9/ACCL qui le suivent (jusqu'au SCAL suivant)
 *  - GPS5 = 5 int32 [lat, lon, alt, 2dSpeed m/s, 3dSpeed m/s] RAW à diviser par SCAL
 *  - les éléments imbriqués (type 0) sont parcourus récursivement (profondeur < 4)
 */
object Gpmf {

    /**
     * @param model     DVNM/MINF de la caméra
     * @param gpsT      instant de chaque point GPS, en secondes depuis le début de la trace
     * @param gpsSpeed  vitesse sol en m/s (2D), alignée sur gpsT
     * @param gpsFixOk  points retenus (fix >= 2D)
     * @param accT      instant de chaque échantillon ACCL, en secondes depuis le début
     * @param accMag    norme du G dynamique en g
     */
    class Read(
        val model: String,
        val payloads: Int,
        val durationS: Double,
        val gpsT: DoubleArray,
        val gpsSpeed: FloatArray,
        val gpsFixOk: Int,
        /** (instant sur l'axe gpsT, epoch millis UTC). */
        val utcPairs: List<Pair<Double, Long>>,
        val accT: DoubleArray,
        val accMag: FloatArray
    ) {
        val hasGps get() = gpsT.isNotEmpty()
        val hasAcc get() = accT.isNotEmpty()

        /**
         * Epoch ms (UTC) de DÉBUT de vidéo : chaque ancre UTC est ramenée à t = 0,
         * puis on prend la médiane. Null sans ancre.
         */
        val gpsStartMs: Long?
            get() {
                // Each anchor is moved back to video start, so an anchor at t = 12.5 s reading 1
                // 000 012 500 ms gives 1 000 000 000. The sorted middle value is taken, and with
                // an even count that is the upper of the two, so one stray anchor cannot shift the
                // result.
                val starts = utcPairs.map { (t, u) -> u - (1000.0 * t).toLong() }.sorted()
                return if (starts.isEmpty()) null else starts[starts.size / 2]
            }
    }

    /**
     * These are parallel arrays indexed by sample, holding start and duration in seconds and the
     * absolute file offset and size.
     */
    private class Track(
        val times: DoubleArray, val durs: DoubleArray, val offsets: LongArray, val sizes: IntArray
    )

    /**
     * Absolute reads leave the buffer position unchanged.
     */
    private fun type(b: ByteBuffer, at: Int): String =
        String(ByteArray(4) { b.get(at + it) }, Charsets.US_ASCII)

    /** Découpe un tampon en boîtes ISOBMFF : (type, début contenu, fin). */
    private fun boxes(b: ByteBuffer, from: Int, to: Int): List<Triple<String, Int, Int>> {
        val out = mutableListOf<Triple<String, Int, Int>>()
        var p = from
        while (p + 8 <= to) {
            // The size is unsigned. 1 means a 64-bit size follows the type, and 0 means the box
            // runs to the end of the range. A size below the header or past `to` ends the scan and
            // keeps the boxes found so far.
            var size = b.getInt(p).toLong() and 0xFFFFFFFFL
            val t = type(b, p + 4)
            var hdr = 8
            if (size == 1L) { size = b.getLong(p + 8); hdr = 16 }
            else if (size == 0L) size = (to - p).toLong()
            if (size < hdr || p + size > to) break
            out.add(Triple(t, p + hdr, (p + size).toInt()))
            p += size.toInt()
        }
        return out
    }

    private fun child(b: ByteBuffer, box: Triple<String, Int, Int>, name: String) =
        boxes(b, box.second, box.third).firstOrNull { it.first == name }

    /** Trouve la piste metadata « gpmd » dans un moov (null si absente). */
    private fun gpmdTrack(b: ByteBuffer): Track? {
        for (trak in boxes(b, 0, b.limit()).filter { it.first == "trak" }) {
            val mdia = child(b, trak, "mdia") ?: continue
            val minf = child(b, mdia, "minf") ?: continue
            val stbl = child(b, minf, "stbl") ?: continue
            val stsd = child(b, stbl, "stsd") ?: continue
            // stsd : version+flags (4), nb entrées (4), puis taille (4) + fourcc (4) de la 1re entrée
            if (stsd.second + 16 > stsd.third || type(b, stsd.second + 12) != "gpmd") continue

            // timer scale de la piste
            val mdhd = child(b, mdia, "mdhd") ?: continue
            // mdhd version 1 stores 64-bit creation and modification times, which puts the
            // timescale at +20 instead of +12 after version and flags. It is read unsigned.
            val scale = b.getInt(mdhd.second + if (b.get(mdhd.second) == 1.toByte()) 20 else 12)
                .toLong() and 0xFFFFFFFFL

            val stsz = child(b, stbl, "stsz") ?: continue
            val fixed = b.getInt(stsz.second + 4)
            val n = b.getInt(stsz.second + 8)
            // A non-zero fixed size means every sample has that size and there is no per-sample
            // table. A negative count or a table longer than the box makes this track be skipped.
            if (n < 0 || (fixed == 0 && stsz.second + 12 + n.toLong() * 4 > stsz.third)) continue
            val sizes = IntArray(n) { i -> if (fixed != 0) fixed else b.getInt(stsz.second + 12 + i * 4) }

            val co = child(b, stbl, "stco")
            val co64 = child(b, stbl, "co64")
            val chunks = when {
                co != null -> b.getInt(co.second + 4)
                    .takeIf { it >= 0 && co.second + 8 + it.toLong() * 4 <= co.third }
                    ?.let { c -> LongArray(c) { b.getInt(co.second + 8 + it * 4).toLong() and 0xFFFFFFFFL } }
                    ?: continue
                co64 != null -> b.getInt(co64.second + 4)
                    .takeIf { it >= 0 && co64.second + 8 + it.toLong() * 8 <= co64.third }
                    ?.let { c -> LongArray(c) { b.getLong(co64.second + 8 + it * 8) } }
                    ?: continue
                else -> continue
            }

            // table chunk -> nombre de samples GPMF
            val stsc = child(b, stbl, "stsc") ?: continue
            val ne = b.getInt(stsc.second + 4)
            if (ne < 0 || stsc.second + 8 + ne.toLong() * 12 > stsc.third) continue
            val firstC = IntArray(ne) { b.getInt(stsc.second + 8 + it * 12) }
            val perC = IntArray(ne) { b.getInt(stsc.second + 12 + it * 12) }

            // offset + taille exacts de chaque sample (le metadata peut être mixé à des frames vidéo)
            val offsets = LongArray(n)
            var s = 0
            for (c in chunks.indices) {
                var e = 0
                // stsc first-chunk numbers are 1-based. The entry in force is the last one whose
                // first chunk is at or below c + 1.
                while (e + 1 < ne && firstC[e + 1] <= c + 1) e++
                var off = chunks[c]
                // Samples in a chunk are contiguous, so each offset is the chunk start plus the
                // sizes of the earlier samples in it. `s` never passes n, even if stsc announces
                // more samples.
                for (q in 0 until perC[e]) {
                    if (s >= n) break
                    offsets[s] = off; off += sizes[s]; s++
                }
            }

            // temps absolu de chaque sample (stts -> /timescale)
            val stts = child(b, stbl, "stts") ?: continue
            val times = DoubleArray(n); val durs = DoubleArray(n)
            var k = 0; var tt = 0L
            val ns = b.getInt(stts.second + 4)
            if (ns < 0 || stts.second + 8 + ns.toLong() * 8 > stts.third) continue
            for (i in 0 until ns) {
                val cnt = b.getInt(stts.second + 8 + i * 8)
                val d = b.getInt(stts.second + 12 + i * 8).toLong()
                for (q in 0 until cnt) {
                    if (k >= n) break
                    // With timescale 1000 and delta 1001, samples start at 0, 1.001, 2.002 s.
                    // Samples not covered by stts keep time and duration 0.
                    times[k] = tt.toDouble() / scale; durs[k] = d.toDouble() / scale
                    tt += d; k++
                }
            }
            return Track(times, durs, offsets, sizes)
        }
        return null
    }

    /** Valeurs GPMF -> listes de DoubleArray (une ligne par répétition). */
    private fun values(b: ByteBuffer, pos: Int, type: Char, ssize: Int, rep: Int): List<DoubleArray> {
        val w = when (type) {
            'b', 'B' -> 1; 's', 'S' -> 2; 'l', 'L', 'f' -> 4; 'd', 'j', 'J' -> 8
            else -> return emptyList()      // 'c' et autres : pas utiles ici
        }
        // Values per row: GPS5 as 'l' with 20-byte structures gives 5.
        val per = ssize / w
        return (0 until rep).map { i ->
            DoubleArray(per) { j ->
                val p = pos + i * ssize + j * w
                when (type) {
                    'b' -> b.get(p).toDouble()
                    'B' -> (b.get(p).toInt() and 0xFF).toDouble()
                    's' -> b.getShort(p).toDouble()
                    'S' -> (b.getShort(p).toInt() and 0xFFFF).toDouble()
                    'l' -> b.getInt(p).toDouble()
                    'L' -> (b.getInt(p).toLong() and 0xFFFFFFFFL).toDouble()
                    'f' -> b.getFloat(p).toDouble()
                    'd' -> b.getDouble(p)
                    else -> b.getLong(p).toDouble()   // 'j' / 'J' (64 bits)
                }
            }
        }
    }

    /** GPSU « 250712153301.470 » = yyMMddHHmmss.SSS (UTC) → epoch millis, sinon null. */
    fun gpsu(s: String): Long? {
        return try {
            // Input is cut or padded to 16 characters, so "250712153301.4" parses as .400 s. Any
            // parse failure returns null.
            val t = s.trim().take(16).padEnd(16, '0')
            java.time.LocalDateTime
                .parse(t, java.time.format.DateTimeFormatter.ofPattern("yyMMddHHmmss.SSS"))
                .toInstant(java.time.ZoneOffset.UTC).toEpochMilli()
        } catch (e: Throwable) { null }
    }

    /** GPS9 → epoch ms : jours depuis 2000-01-01 UTC + secondes du jour. */
    fun gps9(days: Double, secs: Double): Long =
        java.time.LocalDate.of(2000, 1, 1).plusDays(days.toLong())
            .atStartOfDay().toInstant(java.time.ZoneOffset.UTC).toEpochMilli() +
            (secs * 1000.0).toLong()

    /** Lit les données GPS exploitables d'une vidéo ; sinon repli sur [GpmfSide.load]. */
    fun read(ctx: Context, uri: Uri): Read? = try {
        // A null descriptor, an exception, or a file without a usable gpmd track all lead to the
        // fallback.
        ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            readChannel(FileInputStream(pfd.fileDescriptor).channel)
        }
    } catch (e: Throwable) {
        // Mesures indisponibles (MP4 non-GoPro, moov absent, lecture refusée) : on passe au repli.
        RunLog.w("gopro", "Mesures de la vidéo illisibles : ${e.javaClass.simpleName} ${e.message ?: ""}")
        null
    } ?: GpmfSide.load(ctx, uri)

    /** Lit les mesures d'une vidéo ouverte ; [fd] est repris et refermé ici. */
    fun readFd(fd: Int): Read? =
        ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(fd)).use { readChannel(it.channel) }

    /** Durée de la vidéo ouverte, en ms, ou null ; [fd] est repris et refermé ici. */
    fun durationMs(fd: Int): Long? = ParcelFileDescriptor.adoptFd(fd).use { pfd ->
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(pfd.fileDescriptor)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            runCatching { mmr.release() }
        }
    }

    /**
     * Fusionne plusieurs parties d'un enregistrement GoPro fragmenté (1 fichier par partie).
     * Chaque partie est décalée de la durée donnée dans durS (si > 0), sinon de sa propre durée.
     * Conserve le modèle, les payloads, les points GPS/vitesse/UTC et l'ACCL (accT décalé comme gpsT).
     */
    fun merge(parts: List<Read>, durS: List<Double>): Read {
        var off = 0.0
        val gT = mutableListOf<Double>(); val gS = mutableListOf<Float>()
        val utc = mutableListOf<Pair<Double, Long>>()
        val aT = mutableListOf<Double>(); val aM = mutableListOf<Float>()
        parts.forEachIndexed { i, r ->
            r.gpsT.forEach { gT.add(it + off) }
            r.gpsSpeed.forEach { gS.add(it) }
            r.utcPairs.forEach { utc.add((it.first + off) to it.second) }
            r.accT.forEach { aT.add(it + off) }
            r.accMag.forEach { aM.add(it) }
            // Offsets add up across parts, so with two 530 s parts the second part's times start
            // at 530. A missing or non-positive entry in durS uses that part's own duration.
            off += (durS.getOrNull(i)?.takeIf { it > 0 } ?: r.durationS)
        }
        return Read(parts.firstOrNull { it.model.isNotBlank() }?.model ?: "",
            parts.sumOf { it.payloads }, off, gT.toDoubleArray(), gS.toFloatArray(),
            parts.sumOf { it.gpsFixOk }, utc, aT.toDoubleArray(), aM.toFloatArray())
    }

    /** Sérialise la télémétrie « jeu de colonnes » (colonne par champ). */
    fun toJson(r: Read): String = org.json.JSONObject()
        .put("model", r.model).put("payloads", r.payloads).put("dur", r.durationS)
        .put("gpsT", org.json.JSONArray(r.gpsT.toList()))
        .put("gpsS", org.json.JSONArray(r.gpsSpeed.map { it.toDouble() }))
        .put("fix", r.gpsFixOk)
        .put("utcT", org.json.JSONArray(r.utcPairs.map { it.first }))
        .put("utcMs", org.json.JSONArray(r.utcPairs.map { it.second }))
        .put("accT", org.json.JSONArray(r.accT.toList()))
        .put("accM", org.json.JSONArray(r.accMag.map { it.toDouble() }))
        .toString()

    /** Reconstruit la télémétrie depuis son JSON ; null si illisible. */
    fun fromJson(s: String): Read? = try {
        val o = org.json.JSONObject(s)
        // A missing array throws, so fromJson returns null. Missing scalars fall back to empty, 0
        // or 0.0.
        fun ds(k: String) = o.getJSONArray(k).let { a -> DoubleArray(a.length()) { a.getDouble(it) } }
        Read(o.optString("model"), o.optInt("payloads"), o.optDouble("dur", 0.0),
            ds("gpsT"), ds("gpsS").let { g -> FloatArray(g.size) { g[it].toFloat() } }, o.optInt("fix"),
            ds("utcT").let { t -> val ms = o.getJSONArray("utcMs")
                // utcMs must be at least as long as utcT, or the whole read returns null.
                t.indices.map { t[it] to ms.getLong(it) } },
            ds("accT"), ds("accM").let { g -> FloatArray(g.size) { g[it].toFloat() } })
    } catch (e: Throwable) { null }

    private fun readChannel(ch: FileChannel): Read? {
        // 1) repérer le moov (top-level)
        var p = 0L; val size = ch.size(); var moov: ByteBuffer? = null
        val h = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
        // Only 16-byte box headers are read until moov is found. moov alone is loaded whole, so
        // its size must fit in an Int.
        while (p + 8 <= size) {
            h.clear(); ch.read(h, p); h.flip()
            var len = h.getInt(0).toLong() and 0xFFFFFFFFL
            val t = type(h, 4); var hdr = 8
            if (len == 1L) { len = h.getLong(8); hdr = 16 } else if (len == 0L) len = size - p
            if (len < hdr || len > size - p) break
            if (t == "moov") {
                moov = ByteBuffer.allocate((len - hdr).toInt()).order(ByteOrder.BIG_ENDIAN)
                ch.read(moov, p + hdr); moov!!.flip(); break
            }
            p += len
        }
        val mv = moov ?: return null
        val tr = gpmdTrack(mv) ?: return null

        var model = ""
        val gT = mutableListOf<Double>(); val gS = mutableListOf<Float>()
        var fixOk = 0
        val utc = mutableListOf<Pair<Double, Long>>()        // ancre GLOBALE : (instant axe, epoch ms)
        val aT = mutableListOf<Double>(); val aV = mutableListOf<FloatArray>()   // accéléro (x,y,z)

        fun walk(b: ByteBuffer, t0: Double, dur: Double, from: Int, to: Int, scal: DoubleArray?, depth: Int) {
            // sc, fix and gpsuMs belong to this nesting level. A nested walk starts with no SCAL,
            // and fix is 3 until a GPSF says otherwise.
            var sc = scal; var fix = 3; var gpsuMs: Long? = null   // fix tant qu'aucun GPSF ne dit le contraire
            var pos = from
            while (pos + 8 <= to) {
                val key = type(b, pos)
                val ty = (b.get(pos + 4).toInt() and 0xFF).toChar()
                val ss = b.get(pos + 5).toInt() and 0xFF
                val rep = b.getShort(pos + 6).toInt() and 0xFFFF
                val len = ss * rep
                val data = pos + 8
                // len is the structure size times the repeat count. An element running past its
                // range ends this level.
                if (data + len > to) break
                when {
                    // Type 0 holds nested KLVs. At depth 4 it is no longer entered and is matched
                    // against the keys below.
                    ty == '\u0000' && depth < 4 -> walk(b, t0, dur, data, data + len, null, depth + 1)
                    key == "DVNM" || key == "MINF" ->      // MINF remplace toujours ; DVNM seulement si aucun modèle
                        if (key == "MINF" || model.isEmpty()) model = String(ByteArray(len) { b.get(data + it) }, Charsets.US_ASCII).trim('\u0000', ' ')
                    key == "SCAL" -> sc = values(b, data, ty, ss, rep).flatMap { it.toList() }.toDoubleArray()
                    // If GPSF is unreadable, the previous fix value stays.
                    key == "GPSF" -> fix = values(b, data, ty, ss, rep).firstOrNull()?.firstOrNull()?.toInt() ?: fix
                    key == "GPSU" -> gpsuMs = gpsu(String(ByteArray(len) { b.get(data + it) }, Charsets.US_ASCII))
                    key == "GPS9" -> {                      // vitesse 2D à +12, jours à +20, secondes à +24, fix à +30 (si >= 32 octets)
                        for (i in 0 until rep) {
                            val o = data + i * ss
                            // With no SCAL, or SCAL shorter than 4 values, 1000 is used as the
                            // divisor.
                            val spd = (b.getInt(o + 12) / (sc?.getOrNull(3) ?: 1000.0))   // m/s (SCAL indice 3)
                            val days = b.getInt(o + 20).toDouble()                // date = jours depuis 2000-01-01
                            val secs = b.getInt(o + 24) / (sc?.getOrNull(6) ?: 1000.0)   // heure = s depuis minuit UTC
                            val f = if (ss >= 32) b.getShort(o + 30).toInt() and 0xffff else 3   // mode de fix, 3 par défaut
                            if (f >= 2) {               // fix 2D ou mieux
                                fixOk++
                                gT.add(t0 + i * dur / rep); gS.add(spd.toFloat())
                                // The anchor exists only if the first point of the element has a
                                // fix.
                                if (i == 0) utc.add(t0 to gps9(days, secs))   // ancre UTC : une par élément GPS9
                            }
                        }
                    }
                    key == "GPS5" -> {
                        val v = values(b, data, ty, ss, rep); val s = sc?.getOrNull(3) ?: 1000.0
                        // The GPSU time is tied to the payload start t0, and only when fix >= 2.
                        if (fix >= 2) { fixOk += v.size; gpsuMs?.let { utc.add(t0 to it) } }
                        v.forEachIndexed { i, a ->      // a[3] = vitesse 2D
                            if (fix >= 2) {             // sans fix → on ignore
                                gT.add(t0 + i * dur / v.size)
                                gS.add((a[3] / s).toFloat())                // m/s 2D
                            }
                        }
                    }
                    key == "ACCL" -> {              // accéléro brut (m/s²)
                        val v = values(b, data, ty, ss, rep)
                        val s = sc?.getOrNull(0) ?: 1.0     // SCAL indice 0 = échelle commune aux trois axes
                        v.forEachIndexed { i, a ->
                            if (a.size >= 3) { aT.add(t0 + i * dur / v.size); aV.add(floatArrayOf((a[0] / s).toFloat(), (a[1] / s).toFloat(), (a[2] / s).toFloat())) }
                        }
                    }
                }
                // Data is padded to 4 bytes, so with len 10 the next key is at data + 12.
                pos = data + ((len + 3) / 4) * 4            // éléments alignés sur 4
            }
        }
        for (k in tr.sizes.indices) {
            // Samples lying outside the file are skipped.
            if (tr.sizes[k] < 0 || tr.offsets[k] < 0 || tr.offsets[k] + tr.sizes[k] > size) continue
            val b = ByteBuffer.allocate(tr.sizes[k]).order(ByteOrder.BIG_ENDIAN)
            ch.read(b, tr.offsets[k]); b.flip()
            walk(b, tr.times[k], tr.durs[k], 0, b.limit(), null, 0)
        }
        // The duration is the last sample's start plus its duration, or 0 with no samples.
        return Read(model, tr.sizes.size, tr.times.lastOrNull()?.plus(tr.durs.last()) ?: 0.0,
            gT.toDoubleArray(), gS.toFloatArray(), fixOk, utc, aT.toDoubleArray(), dynamicMag(aV))
    }

    /**
     * Magnitude dynamique de l'accéléro : à chaque axe on retire sa moyenne glissante
     * sur [win] échantillons (la gravité), puis on prend la norme.
     * Valeurs en g, même échantillonnage que l'entrée.
     */
    fun dynamicMag(a: List<FloatArray>, win: Int = 200): FloatArray {
        if (a.isEmpty()) return FloatArray(0)
        val n = a.size; val out = FloatArray(n)
        // pre[k][i] is the sum of the first i values of axis k, so any window mean costs one
        // subtraction.
        val pre = Array(3) { DoubleArray(n + 1) }
        for (i in 0 until n) for (k in 0 until 3) pre[k][i + 1] = pre[k][i] + a[i][k]
        for (i in 0 until n) {
            // With win 200 the window is i - 100 to i + 100, which is 201 samples. It is cut short
            // at both ends of the series.
            val a0 = maxOf(0, i - win / 2); val a1 = minOf(n, i + win / 2 + 1); var s = 0.0
            for (k in 0 until 3) { val g = (pre[k][a1] - pre[k][a0]) / (a1 - a0); val d = a[i][k] - g; s += d * d }
            // The residual norm is divided by 9.81 to convert m/s² to g.
            out[i] = (sqrt(s) / 9.81).toFloat()
        }
        return out
    }

    // ------ Comparaison GoPro ↔ app : alignement par cross-corrélation ------

    /** Rééchantillonne (t, v) sur une grille régulière, en moyennant les échantillons de chaque bin. */
    fun resample(t: DoubleArray, v: FloatArray, stepS: Double, from: Double, to: Double): FloatArray {
        // 1e-6 absorbs rounding. 0.3 / 0.1 gives 2.9999999999999996, which would lose the third
        // bin.
        val n = (((to - from) / stepS) + 1e-6).toInt().coerceAtLeast(0)
        val sum = DoubleArray(n); val cnt = IntArray(n)
        for (i in t.indices) {
            val k = ((t[i] - from) / stepS).toInt()
            if (k in 0 until n) { sum[k] += v[i]; cnt[k]++ }
        }
        // An empty bin is NaN, so correlation ignores it and does not read it as a zero.
        return FloatArray(n) { if (cnt[it] > 0) (sum[it] / cnt[it]).toFloat() else Float.NaN }
    }

    /** Décalage de la série B (dans A) qui maximise la corrélation. Renvoie (index de B dans A, r). */
    fun bestLag(a: FloatArray, b: FloatArray, lo: Int, hi: Int): Pair<Int, Double>? {
        var best: Pair<Int, Double>? = null
        for (lag in lo..hi) {
            var n = 0; var sa = 0.0; var sb = 0.0; var saa = 0.0; var sbb = 0.0; var sab = 0.0
            for (j in b.indices) {
                // Only bins where both series overlap and neither is NaN count.
                val i = j + lag; if (i !in a.indices) continue
                val x = a[i]; val y = b[j]
                if (x.isNaN() || y.isNaN()) continue
                n++; sa += x; sb += y; saa += x * x; sbb += y * y; sab += x * y
            }
            // 300 bins at the 0.1 s step used by compare is 30 s of overlap.
            if (n < 300) continue                         // pas assez d'échantillons pour être fiable
            // This is the Pearson r from raw sums. It ignores scale and offset, so series in
            // different units can still match.
            val cov = sab - sa * sb / n; val va = saa - sa * sa / n; val vb = sbb - sb * sb / n
            // A flat series has no variance, and r would divide by zero.
            if (va <= 1e-9 || vb <= 1e-9) continue
            val r = cov / sqrt(va * vb)
            // The comparison is strict, so on equal r the lowest lag is kept.
            if (best == null || r > best.second) best = lag to r
        }
        return best
    }

    data class Compare(
        val kind: String,
        val model: String,
        val payloads: Int,
        val gpsPoints: Int,
        val accPoints: Int,
        val byGps: Long?,                   // début vidéo d'après les ancres UTC GPS
        val bySpeed: Pair<Long, Double>?,   // (début vidéo, r) accord vitesse vidéo ↔ app
        val byAcc: Pair<Long, Double>?,     // (début vidéo, r) accord choc vidéo ↔ app
        val current: Long?                  // début vidéo actuellement utilisé
    )

    /**
     * Aligne la vidéo sur l'app par cross-corrélation (vitesse GPS et choc accéléro),
     * à ±45 s autour du début supposé, et renvoie les débuts trouvés avec leur corrélation.
     */
    fun compare(r: Read, kind: String, s: TrackSession, t: Telemetry, current: Long?): Compare {
        val step = 0.1
        val sessT = DoubleArray(t.size) { t.t[it] / 1000.0 }
        val dur = sessT.lastOrNull() ?: 0.0
        val byGpsMs = r.gpsStartMs
        val guessMs = current ?: byGpsMs ?: s.startedAt
        /**
         * A guess 12.3 s after session start gives center 123.
         */
        val center = ((guessMs - s.startedAt) / 1000.0 / step).toInt()   // décalage supposé en pas
        val range = (45.0 / step).toInt()                                // ±45 s autour

        /**
         * The lag is the index of the video's first bin in the app series, so lag 123 gives
         * startedAt + 12 300 ms.
         */
        fun lagToStart(lag: Int) = s.startedAt + (lag * step * 1000.0).toLong()

        var bySpeed: Pair<Long, Double>? = null
        if (r.hasGps) {
            val app = resample(sessT, t.kmh, step, 0.0, dur)
            // m/s times 3.6 gives km/h, the unit of t.kmh.
            val vid = resample(r.gpsT, FloatArray(r.gpsSpeed.size) { r.gpsSpeed[it] * 3.6f }, step, 0.0, r.durationS)
            bestLag(app, vid, center - range, center + range)?.let { (lag, rr) -> bySpeed = lagToStart(lag) to rr }
        }
        var byAcc: Pair<Long, Double>? = null
        if (r.hasAcc) {   // signal de choc commun : norme du G latéral+long
            val app = resample(sessT,
                FloatArray(t.size) { Math.sqrt((t.gLong[it] * t.gLong[it] + t.gLat[it] * t.gLat[it]).toDouble()).toFloat() },
                step, 0.0, dur)
            val vid = resample(r.accT, r.accMag, step, 0.0, r.durationS)
            bestLag(app, vid, center - range, center + range)?.let { (lag, rr) -> byAcc = lagToStart(lag) to rr }
        }
        return Compare(kind, r.model, r.payloads, r.gpsT.size, r.accT.size, byGpsMs, bySpeed, byAcc, current)
    }

    /** Début de vidéo d'après les ancres UTC GPS, ou null s'il y en a moins de 3. */
    fun gpsStart(ctx: Context, uri: Uri): Long? =
        read(ctx, uri)?.takeIf { it.utcPairs.size >= 3 }?.gpsStartMs
}

/**
 * Essai : lit les mesures GoPro (GPMF) des vidéos de la session, les compare à la télémétrie
 * et propose de reprendre le calage trouvé.
 */
@Composable
fun GpmfTestSection(s: TrackSession) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var out by remember { mutableStateOf(emptyList<Gpmf.Compare>()) }
    var none by remember { mutableStateOf(emptyList<String>()) }

    // Only "light" and "full" are used as kinds. An empty URI string means that version is absent.
    val versions = listOfNotNull(
        s.video.takeIf { it.isNotEmpty() }?.let { "light" to it },
        s.videoFull.takeIf { it.isNotEmpty() }?.let { "full" to it },
    )
    // Rien à comparer sans vidéo ni télémétrie.
    if (versions.isEmpty() || s.telemetry.isEmpty()) return

    Text(stringResource(R.string.gm_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.gm_hint))
    PSecondaryButton(
        stringResource(if (busy) R.string.gm_busy else R.string.gm_run),
        remember(scope, ctx, s, versions) {
            {
                // Set before launching so the button, enabled only while !busy, blocks a second
                // run until results are in.
                busy = true
                scope.launch {
                    val res = withContext(Dispatchers.IO) {
                        // If HudData.build throws or returns null, t is null and every version
                        // ends up in "none", even when its file holds GPMF data.
                        val t = runCatching { HudData.build(ctx, s)?.t }.getOrNull()
                        versions.map { (kind, uri) ->
                            kind to Gpmf.read(ctx, Uri.parse(uri))?.let { r ->
                                t?.let { Gpmf.compare(r, kind, s, it, s.videoStartMs.takeIf { ms -> ms > 0L }) }
                            }
                        }
                    }
                    out = res.mapNotNull { it.second }
                    // Kinds whose read or compare gave null, shown as "no measurements" below.
                    none = res.filter { it.second == null }.map { it.first }
                    out.forEach { c ->
                        RunLog.i(
                            "gopro",
                            "Essai mesures GoPro (${c.kind}, ${c.model}) : GPS ${c.gpsPoints} pts, accéléro " +
                                "${c.accPoints} pts, heure GPS ${c.byGps?.let { (it - s.startedAt) / 1000.0 }}, " +
                                "vitesse ${c.bySpeed?.let { (it.first - s.startedAt) / 1000.0 }}, " +
                                "accéléro ${c.byAcc?.let { (it.first - s.startedAt) / 1000.0 }}, " +
                                "actuel ${c.current?.let { (it - s.startedAt) / 1000.0 }}"
                        )
                    }
                    none.forEach { k ->
                        RunLog.i("gopro", "Essai mesures GoPro ($k) : aucune mesure dans le fichier")
                    }
                    busy = false
                }
            }
        },
        Modifier.fillMaxWidth(),
        !busy,
    )

    for (k in none) {
        HintText(
            stringResource(
                R.string.gm_none,
                stringResource(if (k == "light") R.string.gpv_v_light else R.string.gpv_v_full),
            )
        )
    }

    out.forEach { c ->
        // Décalage (s) d'un instant par rapport au début de la session.
        fun sec(v: Long?): String = v?.let { String.format("%+.1f s", (it - s.startedAt) / 1000.0) } ?: "–"

        Text(
            stringResource(
                R.string.gm_result,
                stringResource(if (c.kind == "light") R.string.gpv_v_light else R.string.gpv_v_full),
                c.model.ifBlank { "?" },
                c.gpsPoints,
                c.accPoints,
                sec(c.current),
                sec(c.byGps),
                c.bySpeed?.let { "${sec(it.first)} (${String.format("%.2f", it.second)})" } ?: "–",
                c.byAcc?.let { "${sec(it.first)} (${String.format("%.2f", it.second)})" } ?: "–",
            ),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )

        // Heure GPS d'abord, sinon vitesse ou accéléro s'ils sont assez sûrs.
        val pick = c.byGps
            ?: c.bySpeed?.takeIf { it.second > 0.6 }?.first
            ?: c.byAcc?.takeIf { it.second > 0.4 }?.first
        // The GPS time is taken whatever its quality. A speed match needs a score above 0.6 and an
        // accelerometer match above 0.4, or no button is shown.
        if (pick != null) {
            PButton(
                stringResource(R.string.gm_use, sec(pick)),
                remember(s, pick, c) {
                    {
                        // The session is read again from Repo so that fields changed since s was
                        // captured are kept. If it is gone, nothing is saved but the log line is
                        // still written.
                        Repo.data.sessions.firstOrNull { it.id == s.id }?.let {
                            Repo.saveSession(it.copy(videoStartMs = pick))
                        }
                        RunLog.i("gopro", "Calage pris dans les mesures de la GoPro (${c.kind}) : ${sec(pick)}")
                    }
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
}
