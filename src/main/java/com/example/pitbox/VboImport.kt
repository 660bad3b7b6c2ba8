/*
 * Converts a VBOX/Racelogic text log into RaceBox-style CSV text. detect checks for the required
 * bracketed sections, and parse pulls those sections apart, finds columns by name and fills
 * parallel arrays in a Parsed. toRaceBoxCsv then formats one CSV row per fix from that Parsed.
 * flipLon builds a new Parsed whose arrays are all shared with the input except a negated copy of
 * longitude.
 */
package com.example.pitbox

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * VBO (VBOX/Racelogic) text logs -> RaceBox CSV. Lines are trimmed before use.
 * Missing acceleration channels are derived from speed + heading.
 */
object VboImport {

    /**
     * Every non-null array has one entry per accepted fix. An optional array is null when its
     * column header was not found.
     */
    class Parsed(
        val t: DoubleArray,      // seconds (continuous across midnight)
        val lat: DoubleArray,
        val lon: DoubleArray,
        val kmh: DoubleArray,
        val gLong: DoubleArray?, // optional accel channels, g
        val gLat: DoubleArray?,
        val lap: IntArray?,      // device "lap" column
        val date: LocalDate?,
        val startUtc: LocalTime?,
        val sats: IntArray? = null, // satellite column, low 6 bits
    )

    /**
     * Both tags are matched as case-insensitive substrings anywhere in the text, without checking
     * their order or content.
     */
    fun detect(text: String) =
        text.contains("[column names]", true) && text.contains("[data]", true)

    /**
     * Only the first matching header counts, and a missing header yields an empty list. Lines are
     * collected until the next line that starts with "[" after trimming.
     */
    private fun section(lines: List<String>, name: String): List<String> {
        val idx = lines.indexOfFirst { it.trim().equals("[$name]", true) }
        if (idx < 0) return emptyList()
        return lines.drop(idx + 1)
            .takeWhile { !it.trim().startsWith("[") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /** Racelogic time is packed HHMMSS.dd as a float. */
    fun hms(s: String): Double? = s.toDoubleOrNull()?.let { v ->
        val h = (v / 10000).toInt()
        // For example, 123456.78 gives h=12 and m=(3456.78/100).toInt()=34.
        val m = ((v - h * 10000) / 100).toInt()
        // For 123456.78 this leaves sec=56.78, so the result is 43200+2040+56.78=45296.78.
        val sec = v - h * 10000 - m * 100
        h * 3600 + m * 60 + sec
    }

    /** Raw VBOX position given in minutes -> decimal degrees. */
    fun latDeg(v: Double) = if (abs(v) > 90) v / 60.0 else v
    /**
     * Magnitudes above 180 are treated as minutes, so 7200 becomes 120, or -120 when westPositive
     * is true. Smaller values are returned unchanged and never negated.
     */
    fun lonDeg(v: Double, westPositive: Boolean = true): Double {
        val d = if (abs(v) > 180) v / 60.0 else v
        return if (westPositive && abs(v) > 180) -d else d
    }

    fun parse(text: String): Parsed {
        val lines = text.lines()
        // Column names may span several lines, so they are joined and split on whitespace. Each
        // resulting index therefore matches a field position in a data row.
        val cols = section(lines, "column names").joinToString(" ")
            .split(Regex("\\s+")).map { it.lowercase() }
        val meta = section(lines, "header").map { it.lowercase() }
        val rows = section(lines, "data")

        // Returns the first column matching any alias, or -1 if none does.
        fun ci(vararg names: String) = cols.indexOfFirst { it in names }
        val iT = ci("time")
        val iLa = ci("lat", "latitude")
        val iLo = ci("long", "lng", "lon", "longitude")
        val iV = ci("velocity", "speed", "velocity_kmh", "velocitykmh")
        val iGx = ci("longacc", "long_acc", "longitudinal_acc")
        val iGy = ci("latacc", "lat_acc", "lateral_acc")
        val iLap = ci("lap", "laps", "lapnumber")
        val iSat = ci("sats", "satellites")
        require(iT >= 0 && iLa >= 0 && iLo >= 0) { "not a VBO file" }
        // Speed is read as mph when any header line mentions both "velocity" and "mph".
        val mph = meta.any { (it.contains("velocity") && it.contains("mph")) }

        val t = DoubleArray(rows.size); val la = DoubleArray(rows.size)
        val lo = DoubleArray(rows.size); val v = DoubleArray(rows.size)
        val gx = if (iGx >= 0) DoubleArray(rows.size) else null
        val gy = if (iGy >= 0) DoubleArray(rows.size) else null
        val lap = if (iLap >= 0) IntArray(rows.size) else null
        val sats = if (iSat >= 0) IntArray(rows.size) else null
        var n = 0; var dayOffset = 0.0; var last = -1.0
        for (line in rows) {
            val f = line.split(Regex("\\s+"))
            // Rows too short for time, latitude or longitude are skipped. Optional columns fall
            // back to 0 through getOrNull.
            val mx = maxOf(iT, iLa, iLo); if (f.size <= mx) continue
            val ts = hms(f[iT]) ?: continue
            // `last` is updated before the position checks below, so rows later dropped for a
            // missing fix still count here. For example, last=86390 and ts=5 give 5 < 82790, so
            // 86400 is added and the time becomes 86405.
            if (last >= 0 && ts + dayOffset < last - 3600) dayOffset += 86400.0 // midnight crossing
            val abs_ = ts + dayOffset; last = abs_
            val rawLa = f[iLa].toDoubleOrNull() ?: continue
            val rawLo = f[iLo].toDoubleOrNull() ?: continue
            if (rawLa == 0.0 && rawLo == 0.0) continue // no fix
            // westPositive=false keeps the logged sign.
            t[n] = abs_; la[n] = latDeg(rawLa); lo[n] = lonDeg(rawLo, westPositive = false)
            v[n] = (f.getOrNull(iV)?.toDoubleOrNull() ?: 0.0) * (if (mph) 1.609344 else 1.0)
            if (gx != null) gx[n] = f.getOrNull(iGx)?.toDoubleOrNull() ?: 0.0
            if (gy != null) gy[n] = f.getOrNull(iGy)?.toDoubleOrNull() ?: 0.0
            // The value is parsed as a double and then truncated, so "3.0" becomes 3.
            if (lap != null) lap[n] = f.getOrNull(iLap)?.toDoubleOrNull()?.toInt() ?: 0
            // Masking keeps the count in 0..63.
            if (sats != null) sats[n] = (f.getOrNull(iSat)?.toIntOrNull() ?: 0) and 0x3F
            n++
        }
        // Fewer than 20 accepted rows throws IllegalArgumentException.
        require(n >= 20) { "no data" }

        val created = lines.firstOrNull { it.contains("created on", true) }
        val date = created?.let {
            // The date is read as day/month/year. An impossible date becomes null through
            // runCatching.
            Regex("(\\d{1,2})/(\\d{1,2})/(\\d{4})").find(it)?.let {
                runCatching { LocalDate.of(it.groupValues[3].toInt(), it.groupValues[2].toInt(), it.groupValues[1].toInt()) }.getOrNull()
            }
        }
        // The first fix never carries a day offset. toLong drops the fraction of a second.
        val startSec = t[0] % 86400.0
        val startUtc = runCatching { LocalTime.ofSecondOfDay(startSec.toLong()) }.getOrNull()

        // Arrays are trimmed to n. The satellite channel becomes null when every value is zero.
        return Parsed(
            t.copyOf(n), la.copyOf(n), lo.copyOf(n), v.copyOf(n),
            gx?.copyOf(n), gy?.copyOf(n), lap?.copyOf(n), date, startUtc,
            sats?.copyOf(n)?.takeIf { r -> r.any { it > 0 } }, // drop channel absent from the logger
        )
    }

    /** RaceBox CSV text. */
    fun toRaceBoxCsv(p: Parsed): String {
        val n = p.t.size
        // heading (rad) between neighbouring fixes, for derived accelerations
        fun head(i: Int): Double {
            // Uses the fixes on either side of i, clamped at both ends. Longitude is scaled by
            // cos(latitude), so the angle is measured from north toward east.
            val a = (i - 1).coerceAtLeast(0); val b = (i + 1).coerceAtMost(n - 1)
            val mLon = kotlin.math.cos(p.lat[a] * PI / 180)
            return atan2((p.lon[b] - p.lon[a]) * mLon, p.lat[b] - p.lat[a])
        }
        val sb = StringBuilder()
        if (p.date != null && p.startUtc != null)
            // Written only when both the date and the start time are known, as an ISO instant.
            sb.append("Date UTC,").append(p.date.atTime(p.startUtc).toInstant(ZoneOffset.UTC)).appendLine()
        sb.appendLine("Device,VBO")
        sb.appendLine("Record,Time,Latitude,Longitude,Speed (km/h),GForceX,GForceY,Lap" +
            if (p.sats != null) ",Satellites" else "")
        for (i in 0 until n) {
            val gxv: Double; val gyv: Double
            // Logged values are used only when both channels exist; otherwise both are derived.
            if (p.gLong != null && p.gLat != null) { gxv = p.gLong[i]; gyv = p.gLat[i] }
            else { // derive from speed + heading: longitudinal from dV/dt, lateral from v*dψ/dt
                // Uses a window of up to two fixes each side, which is shorter at the ends.
                val a = (i - 2).coerceAtLeast(0); val b = (i + 2).coerceAtMost(n - 1)
                val dt = p.t[b] - p.t[a]
                if (dt > 0) {
                    var dh = head(b) - head(a)
                    // Wraps the difference into [-π, π]. For example, 3.0-(-3.0)=6.0 becomes about
                    // -0.283.
                    while (dh > PI) dh -= 2 * PI
                    while (dh < -PI) dh += 2 * PI
                    // Dividing km/h by 3.6 gives m/s, and dividing by 9.81 gives g. A 36 km/h gain
                    // over 1 s is about 1.019 g.
                    gxv = ((p.kmh[b] - p.kmh[a]) / 3.6) / dt / 9.81
                    gyv = (p.kmh[i] / 3.6) * (dh / dt) / 9.81
                } else { gxv = 0.0; gyv = 0.0 }
            }
            sb.append(i + 1).append(',')
            // Locale.ROOT keeps "." as the decimal separator, so commas only separate fields. Time
            // is counted from the first fix.
            sb.append("%.2f".format(Locale.ROOT, p.t[i] - p.t[0])).append(',')
            sb.append("%.7f".format(Locale.ROOT, p.lat[i])).append(',')
            sb.append("%.7f".format(Locale.ROOT, p.lon[i])).append(',')
            sb.append("%.1f".format(Locale.ROOT, p.kmh[i])).append(',')
            sb.append("%.3f".format(Locale.ROOT, gxv)).append(',')
            sb.append("%.3f".format(Locale.ROOT, gyv)).append(',')
            // Lap is 0 when the channel is absent.
            sb.append(p.lap?.get(i) ?: 0)
            if (p.sats != null) sb.append(',').append(p.sats[i])
            sb.appendLine()
        }
        return sb.toString()
    }

    /** Flip the sign of longitude without re-parsing. */
    fun flipLon(p: Parsed) = Parsed(
        p.t, p.lat, DoubleArray(p.lon.size) { -p.lon[it] }, p.kmh,
        p.gLong, p.gLat, p.lap, p.date, p.startUtc, p.sats,
    )
}
