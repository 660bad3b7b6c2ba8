/*
 * Turns the byte protocol into typed values and back. `frame` wraps a class, id and payload with a
 * sync pair, a little-endian length and a two-byte running checksum, and `Reader` undoes this over
 * arbitrary notification chunks, keeping unconsumed bytes between calls. The payload parsers map
 * fixed offsets of recorder config, recorder status and live-sample payloads to data classes, and
 * `cfgPayload` builds the config payload. `sessions` filters, orders and splits decoded samples by
 * time gaps, and `csv` renders samples as text.
 */
package com.example.pitbox

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale

/** Codec for the RaceBox Mini S BLE protocol: frame reader, packet
 *  builders/parsers, the 80-byte live sample, session grouping and CSV export. */
object RbProto {
    const val DEVICE = "RaceBox Mini S Bluetooth"

    // Message class and ids
    const val CLASS = 0xFF
    const val LIVE = 0x01
    const val ACK = 0x02
    const val NACK = 0x03
    const val HISTORY = 0x21
    const val REC_STATUS = 0x22
    const val DOWNLOAD = 0x23
    const val ERASE = 0x24
    const val REC_CONFIG = 0x25
    const val STATE_CHANGE = 0x26
    const val UNLOCK = 0x30

    // ---------- Frame packing / checksum ----------
    data class Packet(val cls: Int, val id: Int, val payload: ByteArray)

    /**
     * Keeps two sums modulo 256 over b[from, to): a adds each byte and c adds each new a. For
     * bytes 0x01,0x02, a goes 1 then 3 and c goes 1 then 4, giving (3, 4).
     */
    fun checksum(b: ByteArray, from: Int, to: Int): Pair<Int, Int> {
        var a = 0; var c = 0
        for (i in from until to) { a = (a + (b[i].toInt() and 0xFF)) and 0xFF; c = (c + a) and 0xFF }
        return a to c
    }

    /**
     * The layout is: sync 0xB5 0x62, class, id, length low byte, length high byte, payload, then
     * the checksum over everything from class to the end of the payload. An empty payload gives an
     * 8-byte frame, and only 16 bits of the size are written.
     */
    fun frame(cls: Int, id: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArray(8 + payload.size)
        out[0] = 0xB5.toByte(); out[1] = 0x62
        out[2] = cls.toByte(); out[3] = id.toByte()
        out[4] = (payload.size and 0xFF).toByte(); out[5] = (payload.size shr 8).toByte()
        payload.copyInto(out, 6)
        val (a, c) = checksum(out, 2, 6 + payload.size)
        out[6 + payload.size] = a.toByte(); out[7 + payload.size] = c.toByte()
        return out
    }

    // ---------- Recorder config (class 0xFF id 0x25, 12 bytes, little-endian) ----------
    data class RecCfg(
        val enable: Boolean, val rate: Int = 0, val flags: Int = 0x07,
        val stillMmS: Int = 1389, val stillS: Int = 30, val noFixS: Int = 10, val offS: Int = 0,
    )

    /**
     * Enabled recorder config with every other field at its default.
     */
    val PITBOX_CFG = RecCfg(enable = true)

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    /**
     * Sign-extends by shifting the 16 bits to the top and arithmetically back down, so bytes
     * 0xFF,0xFF give -1.
     */
    private fun i16(b: ByteArray, o: Int) = ((u16(b, o) shl 16) shr 16)
    private fun i32(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)
    /**
     * Masking the Long keeps values with the top bit set positive, so 0xFFFFFFFF becomes
     * 4294967295 rather than -1.
     */
    fun u32(b: ByteArray, o: Int) = i32(b, o).toLong() and 0xFFFFFFFFL

    /**
     * Byte 3 stays zero. Rate and flags keep only their low byte, and each 16-bit field keeps only
     * its low 16 bits, written low byte first.
     */
    fun cfgPayload(c: RecCfg): ByteArray {
        val p = ByteArray(12)
        fun w(o: Int, v: Int) { p[o] = (v and 0xFF).toByte(); p[o + 1] = ((v shr 8) and 0xFF).toByte() }
        p[0] = if (c.enable) 1 else 0; p[1] = c.rate.toByte(); p[2] = c.flags.toByte()
        w(4, c.stillMmS); w(6, c.stillS); w(8, c.noFixS); w(10, c.offS)
        return p
    }

    /**
     * Mirrors `cfgPayload`: byte 3 and any bytes past 12 are ignored, and a shorter payload yields
     * null.
     */
    fun parseCfg(p: ByteArray): RecCfg? {
        if (p.size < 12) return null
        return RecCfg(
            enable = p[0].toInt() and 0xFF != 0, rate = p[1].toInt() and 0xFF,
            flags = p[2].toInt() and 0xFF, stillMmS = u16(p, 4), stillS = u16(p, 6),
            noFixS = u16(p, 8), offS = u16(p, 10))
    }

    // ---------- Recorder status (class 0xFF id 0x22, 12 bytes) ----------
    /** Reason text for a refused request, derived from the recorder status. */
    fun refusal(st: RecStatus?): String = when {
        // Recording is tested before locked, so a device that is both reports "recording". A null
        // status falls through to "refused".
        st?.recording == true -> "recording"
        st?.locked == true -> "locked"
        else -> "refused"
    }

    data class RecStatus(
        val recording: Boolean, val level: Int, val secured: Boolean,
        val unlocked: Boolean, val stored: Long, val size: Long,
    ) {
        /**
         * True only when the secured bit is set and the unlocked bit is not.
         */
        val locked get() = secured && !unlocked
        /**
         * Free space is clamped at zero, then divided by 25 per second and by 60. For example,
         * size 100000 and stored 10000 give 90000 / 25 / 60 = 60.
         */
        val minutesLeft get() = ((size - stored).coerceAtLeast(0) / 25L / 60L).toInt()
    }

    fun parseStatus(p: ByteArray): RecStatus? {
        if (p.size < 12) return null
        // Bit 0 of byte 2 is secured and bit 1 is unlocked; byte 3 is not read.
        val st = p[2].toInt() and 0xFF
        return RecStatus(
            recording = p[0].toInt() and 0xFF != 0, level = p[1].toInt() and 0xFF,
            secured = st and 0x01 != 0, unlocked = st and 0x02 != 0,
            stored = u32(p, 4), size = u32(p, 8))
    }

    // ---------- Live sample (80 bytes) ----------
    data class Sample(
        val utcMs: Long?, val fix: Int, val fixOk: Boolean, val sats: Int,
        val lat: Double, val lon: Double, val altM: Double, val hAccM: Double,
        val speedMs: Double, val headingDeg: Double, val battery: Int, val charging: Boolean,
        val gX: Double, val gY: Double, val gZ: Double,
        val vAccM: Double = 0.0, val sAccMs: Double = 0.0, val pdop: Double = 0.0,
    ) {
        /**
         * Requires both the fix-ok flag and fix type 3.
         */
        val positionOk get() = fixOk && fix == 3
    }

    fun sample(p: ByteArray): Sample? {
        if (p.size < 80) return null
        val year = u16(p, 4); val month = p[6].toInt() and 0xFF; val day = p[7].toInt() and 0xFF
        val hour = p[8].toInt() and 0xFF; val min = p[9].toInt() and 0xFF; val sec = p[10].toInt() and 0xFF
        val valid = p[11].toInt() and 0xFF; val nanos = i32(p, 16)
        // A time is built only when both low validity bits are set. Out-of-range date fields make
        // `LocalDateTime.of` throw, which yields null. The nanosecond field is integer-divided to
        // whole milliseconds.
        val utc = if ((valid and 0x03) == 0x03) runCatching {
            LocalDateTime.of(year, month, day, hour, min, sec)
                .toInstant(ZoneOffset.UTC).toEpochMilli() + nanos / 1_000_000L
        }.getOrNull() else null
        // The low 7 bits are the battery level and the top bit is the charging flag.
        val batRaw = p[67].toInt() and 0xFF
        // Longitude is read at offset 24, before latitude at 28. The scales are 1e7 for degrees,
        // 1000 for metres and m/s, and 1e5 for heading.
        return Sample(
            utcMs = utc, fix = p[20].toInt() and 0xFF,
            fixOk = (p[21].toInt() and 0x01) == 0x01, sats = p[23].toInt() and 0xFF,
            lat = i32(p, 28) / 1e7, lon = i32(p, 24) / 1e7,
            altM = i32(p, 32) / 1000.0, hAccM = u32(p, 40) / 1000.0,
            vAccM = u32(p, 44) / 1000.0,
            speedMs = i32(p, 48) / 1000.0, headingDeg = i32(p, 52) / 1e5,
            sAccMs = u32(p, 56) / 1000.0, pdop = u16(p, 64) / 100.0,
            battery = batRaw and 0x7F, charging = batRaw and 0x80 != 0,
            gX = i16(p, 68) / 1000.0, gY = i16(p, 70) / 1000.0, gZ = i16(p, 72) / 1000.0)
    }

    // ---------- Frame reassembly ----------
    class Reader {
        /**
         * Holds bytes not yet consumed as whole frames, carried across `feed` calls.
         */
        private val buf = ByteArrayOutputStream()

        /** Feed a BLE notification chunk; returns every complete checksum-verified frame. */
        fun feed(chunk: ByteArray): List<Packet> {
            buf.write(chunk)
            val b = buf.toByteArray()
            val out = mutableListOf<Packet>()
            var i = 0
            while (true) {
                // If no sync pair is found, i stops at the last byte, which is kept because it may
                // start a frame in the next chunk.
                while (i + 1 < b.size && !(b[i] == 0xB5.toByte() && b[i + 1] == 0x62.toByte())) i++
                if (i + 6 > b.size) break
                val len = u16(b, i + 4)
                // An oversized length is treated as a false sync. Skipping the two sync bytes
                // resumes the scan inside the rejected bytes.
                if (len > 504) { i += 2; continue }
                // Incomplete frame: the loop stops and bytes from i onward wait for more data.
                if (i + 8 + len > b.size) break
                val (a, c) = checksum(b, i + 2, i + 6 + len)
                // On a checksum mismatch, only the sync pair is skipped, so a real frame starting
                // inside these bytes can still be found.
                if ((b[i + 6 + len].toInt() and 0xFF) != a || (b[i + 7 + len].toInt() and 0xFF) != c) { i += 2; continue }
                out += Packet(b[i + 2].toInt() and 0xFF, b[i + 3].toInt() and 0xFF, b.copyOfRange(i + 6, i + 6 + len))
                i += 8 + len
            }
            buf.reset()
            // Rewrites the buffer to just the tail from i, so consumed and skipped bytes are
            // dropped.
            if (i < b.size) buf.write(b, i, b.size - i)
            return out
        }
    }

    // ---------- Session grouping + CSV ----------
    /** Group samples into sessions: positioned samples split by time gaps,
     *  sessions under [minPoints] dropped. */
    fun sessions(s: List<Sample>, gapMs: Long = 60_000, minPoints: Int = 250): List<List<Sample>> {
        // Samples without a valid position or time are discarded. The sort is stable, so samples
        // with equal times keep their input order.
        val ok = s.filter { it.positionOk && it.utcMs != null }.sortedBy { it.utcMs }
        val out = mutableListOf<MutableList<Sample>>()
        for (x in ok) {
            // A new session starts only when the gap is strictly greater than gapMs. With the
            // default, a gap of exactly 60000 ms stays in the same session.
            if (out.isEmpty() || x.utcMs!! - out.last().last().utcMs!! > gapMs) out += mutableListOf<Sample>()
            out.last() += x
        }
        return out.filter { it.size >= minPoints }
    }

    /** CSV export: device line, sensor header, start date and one row per sample. */
    fun csv(s: List<Sample>): String = buildString {
        append("Device,").append(DEVICE).append('\n')
        // Looks up a label whose address matches the stored one. Any exception leaves the label
        // null, so the header falls back to "RaceBox".
        val label = runCatching {
            MyRaceBox.list.firstOrNull { it.address == Prefs.rbAddress }?.label
        }.getOrNull()
        append(Sensors.header(label ?: "RaceBox", "RaceBox (accéléromètre)"))
        // The date line appears only when the first sample has a time.
        s.firstOrNull()?.utcMs?.let { append("Date UTC,").append(Instant.ofEpochMilli(it)).append('\n') }
        append("Record,Time,Latitude,Longitude,Altitude,Speed (m/s),GForceX,GForceY,GForceZ,Lap,Satellites,Accuracy (m)\n")
        // Record numbers start at 1 and the Lap column is always 0. `Locale.ROOT` keeps '.' as the
        // decimal separator, so commas inside numbers never clash with the CSV separator.
        s.forEachIndexed { idx, x ->
            append(idx + 1).append(',')
                .append(Instant.ofEpochMilli(x.utcMs!!)).append(',')
                .append("%.7f".format(Locale.ROOT, x.lat)).append(',')
                .append("%.7f".format(Locale.ROOT, x.lon)).append(',')
                .append("%.1f".format(Locale.ROOT, x.altM)).append(',')
                .append("%.3f".format(Locale.ROOT, x.speedMs)).append(',')
                .append("%.3f".format(Locale.ROOT, x.gX)).append(',')
                .append("%.3f".format(Locale.ROOT, x.gY)).append(',')
                .append("%.3f".format(Locale.ROOT, x.gZ)).append(',')
                .append("0,").append(x.sats).append(',')
                .append("%.2f".format(Locale.ROOT, x.hAccM)).append('\n')
        }
    }
}
