/*
 * Turns OBD mode 01 response text into a list of supported PIDs and into readable values. Every
 * reader first passes the raw text through Elm.clean and then looks for "41" followed by the PID
 * in hex. supported reads the 32-bit support bitmap that follows that marker. bytes turns the hex
 * after it into integers, and describe feeds those into the matching KNOWN decoder, falling back
 * to raw hex. KNOWN is a read-only table shared by describe and name.
 */
package com.example.pitbox

/** Découverte des PID supportés + décodage des PID courants. */
object ObdScan {
    // PID courants supportés, avec décodeurs
    val KNOWN: Map<String, Pair<String, (List<Int>) -> String>> = linkedMapOf(
        "01" to ("Monitor status / MIL" to { b: List<Int> -> "MIL ${if (b.getOrElse(0){0} and 0x80 != 0) "ON" else "off"}, ${b.getOrElse(0){0} and 0x7F} DTC" }),
        "03" to ("Fuel system status" to { b: List<Int> -> "0x%02X".format(b.getOrElse(0){0}) }),
        "04" to ("Engine load" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "05" to ("Coolant temperature" to { b: List<Int> -> "${b[0]-40} °C" }),
        "06" to ("Short term fuel trim B1" to { b: List<Int> -> "%.1f %%".format((b[0]-128)*100/128.0) }),
        "07" to ("Long term fuel trim B1" to { b: List<Int> -> "%.1f %%".format((b[0]-128)*100/128.0) }),
        "0A" to ("Fuel pressure" to { b: List<Int> -> "${b[0]*3} kPa" }),
        "0B" to ("Intake manifold pressure" to { b: List<Int> -> "${b[0]} kPa" }),
        "0C" to ("Engine RPM" to { b: List<Int> -> "%.0f rpm".format((b[0]*256+b[1])/4.0) }),
        "0D" to ("Vehicle speed" to { b: List<Int> -> "${b[0]} km/h" }),
        "0E" to ("Timing advance" to { b: List<Int> -> "%.1f °".format(b[0]/2.0-64.0) }),
        "0F" to ("Intake air temperature" to { b: List<Int> -> "${b[0]-40} °C" }),
        "10" to ("MAF air flow" to { b: List<Int> -> "%.2f g/s".format((b[0]*256+b[1])/100.0) }),
        "11" to ("Throttle position" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "13" to ("O2 sensors present" to { b: List<Int> -> "0x%02X".format(b[0]) }),
        "14" to ("O2 sensor 1 (B1S1)" to { b: List<Int> -> "%.3f V".format(b[0]/200.0) }),
        "15" to ("O2 sensor 2 (B1S2)" to { b: List<Int> -> "%.3f V".format(b[0]/200.0) }),
        "1C" to ("OBD standard" to { b: List<Int> -> "${b[0]}" }),
        "1F" to ("Run time since start" to { b: List<Int> -> "${b[0]*256+b[1]} s" }),
        "21" to ("Distance with MIL on" to { b: List<Int> -> "${b[0]*256+b[1]} km" }),
        "2F" to ("Fuel tank level" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "30" to ("Warm-ups since codes cleared" to { b: List<Int> -> "${b[0]}" }),
        "31" to ("Distance since codes cleared" to { b: List<Int> -> "${b[0]*256+b[1]} km" }),
        "33" to ("Barometric pressure" to { b: List<Int> -> "${b[0]} kPa" }),
        "42" to ("Control module voltage" to { b: List<Int> -> "%.2f V".format((b[0]*256+b[1])/1000.0) }),
        "43" to ("Absolute load" to { b: List<Int> -> "%.0f %%".format((b[0]*256+b[1])*100/255.0) }),
        "44" to ("Commanded lambda" to { b: List<Int> -> "%.3f".format((b[0]*256+b[1])*2/65536.0) }),
        "45" to ("Relative throttle" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "46" to ("Ambient air temperature" to { b: List<Int> -> "${b[0]-40} °C" }),
        "47" to ("Absolute throttle B" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "49" to ("Accelerator pedal D" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "4A" to ("Accelerator pedal E" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "4C" to ("Commanded throttle" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "51" to ("Fuel type" to { b: List<Int> -> "${b[0]}" }),
        "5A" to ("Relative accelerator pedal" to { b: List<Int> -> "%.0f %%".format(b[0]*100/255.0) }),
        "5C" to ("Oil temperature" to { b: List<Int> -> "${b[0]-40} °C" }),
        "5E" to ("Fuel rate" to { b: List<Int> -> "%.2f L/h".format((b[0]*256+b[1])/20.0) }),
    )

    /** Plages de PID supportés (bitmap) -> liste de "01"... */
    fun supported(base: Int, resp: String): List<String> {
        // The marker is "41" plus the range base in two hex digits, so base 0x20 searches for
        // "4120".
        val key = "41" + "%02X".format(base)
        val clean = Elm.clean(resp)
        val idx = clean.indexOf(key)
        if (idx < 0) return emptyList()
        // Skips the four marker characters so the data starts right after them.
        val data = clean.substring(idx + 4)
        // Exactly eight hex characters, one 32-bit word, are needed; a shorter tail gives an empty
        // list.
        val bits = data.take(8).takeIf { it.length == 8 }?.toLong(16) ?: return emptyList()
        val out = mutableListOf<String>()
        // Bit i is counted from the most significant end and maps to PID base+i. With base 0x00
        // and data "80000001", the top bit gives "01" and the lowest bit gives "20".
        for (i in 1..32) if (bits and (1L shl (32 - i)) != 0L) out.add("%02X".format(base + i))
        return out
    }

    /** Octets de données d'un PID, ou null si absents. */
    fun bytes(pid: String, resp: String): List<Int>? {
        val clean = Elm.clean(resp)
        // Only the first occurrence of the marker is used.
        val idx = clean.indexOf("41$pid")
        if (idx < 0) return null
        // Everything after the marker becomes data, including any characters that follow the PID's
        // own bytes.
        val data = clean.substring(idx + 4)
        // Each pair of hex characters becomes one byte, and a trailing odd character is dropped.
        val list = data.chunked(2).filter { it.length == 2 }.map { it.toInt(16) }
        // An empty byte list becomes null, so callers treat "marker present, no data" like "marker
        // absent".
        return list.ifEmpty { null }
    }

    /** Description lisible d'un PID. */
    fun describe(pid: String, resp: String): String {
        // Shows "—" when the response holds no data for this PID.
        val b = bytes(pid, resp) ?: return "—"
        val known = KNOWN[pid]
        return if (known != null) {
            // Decoders index b[0] and b[1] directly, so too few bytes throws and the catch shows
            // the bytes as hex instead. For 0C with bytes 1A F8, the result is (26*256+248)/4 =
            // 1726 rpm.
            try { known.second(b) } catch (_: Throwable) { "brut " + b.joinToString(" ") { "%02X".format(it) } }
        } else "brut " + b.joinToString(" ") { "%02X".format(it) }
    }

    /** Nom lisible d'un PID. */
    fun name(pid: String): String = KNOWN[pid]?.first ?: "PID $pid"
}
