package com.example.pitbox

/**
 * Storage is ALWAYS in SI units (bar, °C) and in milliseconds. These helpers convert
 * ONLY for display and input, according to `Prefs.pressureUnit` / `Prefs.tempUnit`.
 */
object Units {

    private const val PSI_PER_BAR = 14.5038

    // ----- Pressure -----

    /** Formats a pressure (stored in bar) for display, in the user's unit. No unit suffix.
     *  Returns "" if null. */
    fun pressureToUi(bar: Double?): String {
        if (bar == null) return ""
        // Psi shows one decimal, bar two: 2.0 bar gives "29.0" psi. Format follows the default
        // locale.
        return if (Prefs.pressureUnit == "psi") "%.1f".format(bar * PSI_PER_BAR)
        else "%.2f".format(bar)
    }

    /** Parses a pressure entered in the user's unit and converts back to bar for storage. */
    fun pressureFromUi(s: String): Double? {
        // Comma is accepted as decimal separator; anything unparsable gives null rather than 0.
        val v = s.replace(',', '.').toDoubleOrNull() ?: return null
        return if (Prefs.pressureUnit == "psi") v / PSI_PER_BAR else v
    }

    // ----- Temperature -----

    /** Formats a temperature (stored in °C) for display, in the user's unit. */
    fun tempToUi(c: Double?): String {
        if (c == null) return ""
        return if (Prefs.tempUnit == "F") "%.0f".format(c * 9.0 / 5.0 + 32.0)
        else "%.0f".format(c)
    }

    /** Converts a temperature DIFFERENCE (e.g. front/rear gap) to the user's unit, without offset. */
    fun tempDeltaToUi(c: Double): String {
        // No +32 offset for a difference: a 10 °C gap shows as 18 °F.
        return if (Prefs.tempUnit == "F") "%.0f".format(c * 9.0 / 5.0)
        else "%.0f".format(c)
    }

    /** Parses a temperature entered in the user's unit and converts back to °C for storage. */
    fun tempFromUi(s: String): Double? {
        val v = s.replace(',', '.').toDoubleOrNull() ?: return null
        return if (Prefs.tempUnit == "F") (v - 32.0) * 5.0 / 9.0 else v
    }

    // ----- Lap times -----

    /** Formats milliseconds as "M:SS.mmm" (ex. 95,430 ms -> "1:35.430"). */
    fun lap(ms: Long?): String {
        if (ms == null) return "–"
        val total = ms
        val m = total / 60000
        // 95,430 ms: m = 1, s = 95 % 60 = 35, mil = 430.
        val s = (total / 1000) % 60
        val mil = total % 1000
        return "%d:%02d.%03d".format(m, s, mil)
    }

    /** Parses a lap time entered as "M:SS.mmm" (or simply "SS.mmm") and converts to ms.
     *  Returns null if unparsable. */
    fun lapFromUi(s: String): Long? {
        val t = s.trim().replace(',', '.')
        if (t.isEmpty()) return null
        // "M:SS.mmm" or "M.SS.mmm"
        val m1 = Regex("""^(\d+)[:.](\d{1,2})\.(\d{1,3})$""").matchEntire(t)
        if (m1 != null) {
            val (min, sec, mil) = m1.destructured
            // padEnd reads the digits as tenths first: "1:35.4" is 95,400 ms, not 95,004.
            return min.toLong() * 60000L + sec.toLong() * 1000L + mil.padEnd(3, '0').toLong()
        }
        // "SS.mmm" (less than a minute)
        val m2 = Regex("""^(\d+)\.(\d{1,3})$""").matchEntire(t)
        if (m2 != null) {
            val (sec, mil) = m2.destructured
            return sec.toLong() * 1000L + mil.padEnd(3, '0').toLong()
        }
        // raw milliseconds
        return t.toLongOrNull()
    }
}
