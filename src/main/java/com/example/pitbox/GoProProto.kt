package com.example.pitbox

import java.time.LocalDateTime
import java.time.ZonedDateTime

/**
 * GoPro protocol encoding/decoding as pure functions, so the byte format can
 * be unit-tested on the JVM.
 *
 * Commands are sent as [len][cmd][params...]. Responses mirror the command id
 * followed by a status byte (0x00 = success): [len][cmd][status][data...].
 * Only single-byte headers (top three bits clear) are decoded here.
 */
object GoProProto {

    // Command ids
    const val CMD_SHUTTER = 0x01
    const val CMD_AP = 0x17          // Wi-Fi AP control
    const val CMD_DATETIME = 0x0D    // set camera date/time
    const val CMD_GET_DATETIME = 0x0E
    const val CMD_LOCAL_DATETIME = 0x0F   // set wall-clock + zone + DST
    const val CMD_GET_LOCAL_DATETIME = 0x10
    const val CMD_LOAD_PRESET = 0x40
    const val CMD_LOAD_GROUP = 0x3E
    const val QUERY_STATUS = 0x13
    const val SET_KEEPALIVE = 0x5B

    // Status property ids we care about
    const val ST_ENCODING = 10   // 0/1
    const val ST_REMAINING = 35  // seconds remaining
    const val ST_BATTERY = 70    // percent
    const val ST_GROUP = 96      // current preset group id
    const val ST_PRESET = 97     // current preset id
    const val ST_USB = 115       // USB control connected

    /**
     * Header byte is the number of ints that follow; each int keeps only its low 8 bits, so
     * shutter(true) becomes [3][0x01][0x01][0x01].
     */
    private fun packet(vararg b: Int): ByteArray {
        val out = ByteArray(b.size + 1)
        out[0] = b.size.toByte()
        for (i in b.indices) out[i + 1] = b[i].toByte()
        return out
    }

    fun shutter(on: Boolean) = packet(CMD_SHUTTER, 0x01, if (on) 0x01 else 0x00)

    /**
     * Preset id is sent as four big-endian bytes after the 0x04 parameter length.
     */
    fun loadPreset(id: Int) = packet(
        CMD_LOAD_PRESET, 0x04,
        (id ushr 24) and 0xFF, (id ushr 16) and 0xFF, (id ushr 8) and 0xFF, id and 0xFF
    )

    fun loadGroup(id: Int) = packet(CMD_LOAD_GROUP, 0x02, (id ushr 8) and 0xFF, id and 0xFF)

    /** Keep-alive setting (0x5B) with value 0x42. */
    fun keepAlive() = packet(SET_KEEPALIVE, 0x01, 0x42)

    /** Wi-Fi AP on/off (CMD 0x17). */
    fun apControl(on: Boolean) = packet(CMD_AP, 0x01, if (on) 0x01 else 0x00)

    /** Query battery/remaining/encoding/usb in one status query. */
    fun queryStatus() = packet(QUERY_STATUS, ST_BATTERY, ST_REMAINING, ST_ENCODING, ST_USB)

    /** Query mode — group + preset id. */
    fun queryMode() = packet(QUERY_STATUS, ST_GROUP, ST_PRESET, ST_ENCODING)

    data class Status(
        val battery: Int?,
        val remainingS: Long?,
        val recording: Boolean?,
        val usb: Boolean? = null,
        val group: Long? = null,
        val preset: Long? = null,
    )

    /**
     * Carry forward only the values the camera didn't report in *this*
     * response, instead of wholesale-replacing every field on each poll.
     */
    fun merge(old: Status, n: Status) = Status(
        battery = n.battery ?: old.battery,
        remainingS = n.remainingS ?: old.remainingS,
        recording = n.recording ?: old.recording,
        usb = n.usb ?: old.usb,
        group = n.group ?: old.group,
        preset = n.preset ?: old.preset,
    )

    /**
     * Ready predicate: a reported group must be Video (1000); if a target
     * preset is wanted and the camera reports a preset, it must match.
     * Unreported values don't block.
     */
    fun ready(st: Status, wantPreset: Int?): Boolean =
        (st.group == null || st.group == GROUP_VIDEO.toLong()) &&
            (wantPreset == null || st.preset == null || st.preset == wantPreset.toLong())

    const val GROUP_VIDEO = 1000

    /** Set camera time: [year hi][year lo][month][day][hour][min][sec]. */
    fun dateTime(t: LocalDateTime) = packet(
        CMD_DATETIME, 0x07,
        t.year shr 8, t.year and 0xFF, t.monthValue, t.dayOfMonth,
        t.hour, t.minute, t.second
    )

    /** Set camera local date/time: [year hi][year lo][month][day][hour][min][sec][utcOffsetMin (signed 16, big-endian)][isDst]. */
    fun localDateTime(t: ZonedDateTime): ByteArray {
        val rules = t.zone.rules
        // Uses the standard offset, not the current total; daylight saving is sent separately in
        // the isDst byte. A negative offset like -300 is sent as two's complement bytes 0xFE 0xD4.
        val utcOffsetMin = rules.getStandardOffset(t.toInstant()).totalSeconds / 60
        val dst = if (rules.isDaylightSavings(t.toInstant())) 1 else 0
        return packet(
            CMD_LOCAL_DATETIME, 0x0A,
            t.year shr 8, t.year and 0xFF, t.monthValue, t.dayOfMonth,
            t.hour, t.minute, t.second,
            (utcOffsetMin ushr 8) and 0xFF, utcOffsetMin and 0xFF,
            dst,
        )
    }

    /** Query the camera's local wall-clock time (response 0x10). */
    fun getLocalDateTime() = packet(CMD_GET_LOCAL_DATETIME)

    /** Query the camera's time (response 0x0E). */
    fun getDateTime() = packet(CMD_GET_DATETIME)

    /** The date/time fields start at response offset 4 or 3; offset 4 is tried first,
     *  then offset 3 if no valid date is found there. */
    fun parseDateTime(p: ByteArray, id: Int): LocalDateTime? {
        // Ten bytes is the least that can hold the offset-3 layout, whose seconds byte sits at
        // index 9.
        if (p.size < 10) return null
        if ((p[0].toInt() and 0xE0) != 0) return null          // not a 1-byte header
        if ((p[1].toInt() and 0xFF) != id) return null
        if (p[2].toInt() != 0) return null                     // non-zero status = error
        // Low five bits give the payload length, capped to the bytes actually received, so every
        // index up to len is in bounds.
        val len = minOf(p[0].toInt() and 0x1F, p.size - 1)
        for (offset in intArrayOf(4, 3)) {
            // offset + 6 is the seconds byte, which must lie within the reported length.
            if (offset + 6 > len) continue
            // Year is big-endian, e.g. 0x07 0xE8 gives 2024.
            val year = (p[offset].toInt() and 0xFF shl 8) or (p[offset + 1].toInt() and 0xFF)
            // A year outside this range means this offset is wrong, so the other offset is tried.
            if (year !in 2000..2100) continue
            // LocalDateTime.of throws on an impossible month, day or time; that counts as no match
            // at this offset.
            runCatching {
                LocalDateTime.of(
                    year,
                    p[offset + 2].toInt() and 0xFF, p[offset + 3].toInt() and 0xFF,
                    p[offset + 4].toInt() and 0xFF, p[offset + 5].toInt() and 0xFF,
                    p[offset + 6].toInt() and 0xFF
                )
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /** True when a command response reports success (status byte 0). null for non-matching data. */
    fun commandOk(p: ByteArray, id: Int): Boolean? {
        if (p.size < 3) return null
        if ((p[0].toInt() and 0xE0) != 0) return null   // not a 1-byte header
        if ((p[1].toInt() and 0xFF) != id) return null
        // Any non-zero status gives false, not null.
        return p[2].toInt() == 0
    }

    /** Parse a 0x13 status response: skip [len][cmd][status], then loop [id][len][value...]. */
    fun parseStatus(p: ByteArray): Status? {
        if (p.size < 3) return null
        if ((p[0].toInt() and 0xE0) != 0) return null
        val len = minOf(p[0].toInt() and 0x1F, p.size - 1)
        if ((p[1].toInt() and 0xFF) != QUERY_STATUS || p[2].toInt() != 0) return null
        val map = HashMap<Int, Long>()
        var i = 3
        // Stops once a property id and its length byte no longer both fit.
        while (i + 1 <= len) {
            val id = p[i].toInt() and 0xFF
            val vlen = p[i + 1].toInt() and 0xFF
            // A value running past len ends parsing, but properties already read are kept.
            if (i + 2 + vlen > len + 1) break
            var v = 0L
            // Big-endian, so [70][1][0x55] gives a battery value of 85.
            for (j in 0 until vlen) v = (v shl 8) or (p[i + 2 + j].toLong() and 0xFF)
            // If an id repeats, the later value wins.
            map[id] = v
            i += 2 + vlen
        }
        // Properties missing from the response stay null (unknown).
        return Status(
            battery = map[ST_BATTERY]?.toInt(),
            remainingS = map[ST_REMAINING],
            recording = map[ST_ENCODING]?.let { it != 0L },
            usb = map[ST_USB]?.let { it != 0L },
            group = map[ST_GROUP],
            preset = map[ST_PRESET],
        )
    }
}
