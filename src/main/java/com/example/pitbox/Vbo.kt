package com.example.pitbox

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * RaceBox VBO log (or its CSV export) -> GPS quality summary: satellite count
 * min/avg/max, share of weak fixes and, for CSV, the mean reported accuracy.
 */
object Vbo {
    const val WEAK = 7                                                      // sats below this = weak fix

    /** VBO text -> summary; start time comes from the "UTC Date Started" comment. Throws if no sats rows. */
    fun parse(text: String): GpsQuality {
        var start: Instant? = null
        var cols: List<String>? = null
        var inData = false
        var section = ""
        var n = 0; var sum = 0L
        var mn = Int.MAX_VALUE; var mx = 0; var weak = 0
        var seen = false                                                     // leading rows with 0 sats are skipped
        for (raw in text.lineSequence()) {
            val l = raw.trim()
            if (l.isEmpty()) continue
            if (l.startsWith("[")) {                                         // section header
                section = l.lowercase(Locale.ROOT)
                inData = section == "[data]"
                continue
            }
            if (section == "[comments]" && l.startsWith("UTC Date Started")) {
                start = runCatching {
                    LocalDateTime.parse(l.substringAfter(':').trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                        .toInstant(ZoneOffset.UTC)
                }.getOrNull()
                continue
            }
            if (section == "[column names]") {
                cols = l.split(Regex(""))
                continue
            }
            if (inData && cols != null) {
                val i = cols.indexOf("sats")
                if (i >= 0) {
                    val v = l.split(Regex("")).getOrNull(i)?.toIntOrNull()
                    if (v != null && (v != 0 || seen)) {
                        seen = true
                        n++; sum += v; mn = min(mn, v); mx = max(mx, v); if (v < WEAK) weak++
                    }
                }
            }
        }
        require(n > 0) { "not a RaceBox VBO" }
        return GpsQuality(start, mn, sum.toFloat() / n, mx, weak * 100f / n)
    }

    /** CSV export -> summary, or null if there are no satellite rows. */
    fun fromCsv(text: String): GpsQuality? {
        var iS = -1; var iA = -1; var n = 0; var sum = 0L
        var mn = Int.MAX_VALUE; var mx = 0; var weak = 0; var accSum = 0.0; var accN = 0
        for (ln in text.lineSequence()) {
            val p = ln.split(',')
            if (iS < 0) {                                                            // header row
                if (p.any { it.trim().equals("Satellites", true) } &&
                    p.any { it.trim() == "Latitude" }) {
                    iS = p.indexOfFirst { it.trim().equals("Satellites", true) }
                    iA = p.indexOfFirst { it.trim().startsWith("Accuracy", true) }
                }
                continue
            }
            val v = p.getOrNull(iS)?.trim()?.toIntOrNull() ?: continue
            n++; sum += v; mn = min(mn, v); mx = max(mx, v); if (v < WEAK) weak++
            p.getOrNull(iA)?.trim()?.toDoubleOrNull()?.let { accSum += it; accN++ }
        }
        if (n == 0) return null
        return GpsQuality(null, mn, sum.toFloat() / n, mx, weak * 100f / n, (accSum / accN).takeIf { _ -> accN > 0 }?.toFloat(), true)
    }
}
