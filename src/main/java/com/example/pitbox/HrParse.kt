package com.example.pitbox

/**
 * Heart Rate Measurement parser — a pure function.
 */
object HrParse {

    /**
     * Parse a Heart Rate Measurement characteristic value and return the
     * BPM, or null if the value is malformed/empty. Spec:
     * flags byte bit 0 — uint16 vs uint8 BPM.
     */
    fun bpm(v: ByteArray): Int? {
        if (v.isEmpty()) return null
        val flags = v[0].toInt() and 0xFF
        val uint16 = (flags and 0x01) == 1
        // A value too short for the flagged width returns null.
        return if (uint16) {
            // Bytes 1–2 are little-endian: 0x2C, 0x01 gives 44 + 256 = 300 BPM.
            if (v.size < 3) null else ((v[1].toInt() and 0xFF) or ((v[2].toInt() and 0xFF) shl 8))
        } else {
            if (v.size < 2) null else (v[1].toInt() and 0xFF)
        }
    }
}
