package com.example.pitbox

/**
 * PIDy pro ELM327: co se dotazuje a jak často, plus dekodéry odpovědí.
 * Rychlé hodnoty (RPM, plyn) pokaždé, stabilní hodnoty (teploty) po delším intervalu.
 */
object Elm {

    val PIDS = listOf(
        "05" to "coolant",
        "0C" to "rpm",
        "0D" to "speed",
        "0F" to "intake",
        "11" to "throttle",
        "5C" to "oil"
    )

    data class Pid(val pid: String, val key: String, val everyMs: Long)

    // plán dotazů; everyMs = minimální odstup dvou dotazů v ms (0 = pokaždé)
    val SCHEDULE = listOf(
        Pid("0C", "rpm",     0L),
        Pid("11", "throttle", 0L),
        Pid("49", "pedal",    0L),       // pozice pedálu D
        Pid("5A", "pedal",    0L),       // relativní pozice pedálu
        Pid("62", "torque",   400L),
        Pid("63", "tqref",    60000L),
        Pid("0D", "speed",    2000L),
        Pid("0B", "map",      2000L),
        Pid("04", "load",     2000L),
        Pid("0E", "advance",  2000L),
        Pid("05", "coolant",  10000L),
        Pid("0F", "intake",   10000L),
        Pid("14", "o2a",      10000L),
        Pid("15", "o2b",      10000L),
        Pid("06", "stft",     10000L),
        Pid("07", "ltft",     10000L),
        Pid("5C", "oil",      10000L)
    )

    /**
     * Vrátí PIDy, které je čas dotázat: nejsou ve skip a od posledního dotazu uplynul jejich interval.
     * slow = PIDy, jejichž interval je aspoň 1 s.
     */
    fun due(last: Map<String, Long>, now: Long, skip: Set<String>, slow: Set<String> = emptySet()): List<Pid> =
        SCHEDULE.filter { p ->
            p.pid !in skip && now - (last[p.pid] ?: Long.MIN_VALUE / 2) >= if (p.pid in slow) maxOf(p.everyMs, 1_000L) else p.everyMs
        }

    // ── dekodéry odpovědí ──

    fun clean(resp: String): String =
        resp.uppercase().split('\r', '\n')
            .map { it.replace(">", "").trim() }
            .filter { it.isNotEmpty() && it.all { c -> c in "0123456789ABCDEF " } }
            .joinToString("") { it.replace(" ", "") }

    /**
     * True when the cleaned reply contains 4100, the positive reply to PID 00. Spaces and line
     * breaks are removed first, so a match may span lines.
     */
    fun answered(resp: String): Boolean = "4100" in clean(resp)

    fun parse(pid: String, resp: String): Double? {
        val hex = clean(resp)
        // Only the first match is used, and every hex byte after it, even from a later line,
        // counts as data.
        val i = hex.indexOf("41$pid")            // odpověď začíná "41" + PID (4 znaky), pak datové bajty
        if (i < 0) return null
        // A trailing odd hex digit is dropped. Example: 410C1AF8 gives [26, 248], so rpm =
        // (26*256+248)/4 = 1726.0.
        val d = hex.substring(i + 4).chunked(2).filter { it.length == 2 }.map { it.toInt(16) }
        val a = d.getOrNull(0) ?: return null
        // b is null for one-byte replies, so 0C and 63 then return null.
        val b = d.getOrNull(1)
        // Data bytes are unsigned 0..255. Example: 05 with a=90 gives 50.0, and 06 with a=0 gives
        // -100.0.
        return when (pid) {
            "05" -> a - 40.0
            "0C" -> b?.let { (a * 256 + it) / 4.0 }
            "0D" -> a.toDouble()
            "0B" -> a.toDouble()                 // kPa
            "04", "11", "5A", "49" -> a * 100.0 / 255.0
            "0F" -> a - 40.0
            "0E" -> a / 2.0 - 64.0
            "14", "15" -> a / 200.0
            "06", "07" -> (a - 128) * 100.0 / 128.0
            "5C" -> a - 40.0
            "62" -> a - 125.0                                  // procenta (posun 125)
            "63" -> b?.let { (a * 256 + it).toDouble() }       // 16bitová hodnota
            else -> ObdExtra.decode(pid, d)       // ostatní PIDy dekóduje ObdExtra
        }
    }

    /** Napětí z odpovědi ve tvaru "12.3V" (desetinná tečka nebo čárka). */
    fun volts(resp: String): Double? =
        Regex("(\\d{1,2}[.,]\\d)\\s*V").find(resp)?.groupValues?.get(1)
            ?.replace(',', '.')?.toDoubleOrNull()
}
