package com.example.pitbox

/**
 * Встроенный декодер Ruuvi manufacturer-data. Юниты/смещения тут.
 */
object RuuviProto {
    const val COMPANY = 0x0499

    data class Reading(
        val tempC: Double,
        val humidity: Double?,     // %
        val pressureHpa: Double?,  // гПа
        val batteryMv: Int?,
        val mac: String?
    )

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)
    /**
     * toShort() sign-extends, so 0xFFFF becomes -1 rather than 65535.
     */
    private fun i16(b: ByteArray, i: Int) = u16(b, i).toShort().toInt()

    /** Ruuvi Data Format 5 или 3 из полного manufacturer-data; иначе null. */
    fun parse(d: ByteArray): Reading? {
        if (d.isEmpty()) return null
        val fmt = u8(d, 0)
        if (fmt == 5 && d.size >= 18) {
            // -0x8000 marks an unavailable temperature. Steps are 0.005 °C, so a raw value of 4000
            // gives 20.0 °C.
            val t = i16(d, 1); if (t == -0x8000) return null
            val tempC = t * 0.005
            val rh = u16(d, 3); val humidity = if (rh == 0xFFFF) null else rh * 0.0025
            // Raw value is pascals minus 50000: 51325 gives 101325 Pa, which becomes 1013.25 hPa
            // below.
            val pp = u16(d, 5); val pressure = if (pp == 0xFFFF) null else pp + 50000.0
            // Battery is the top 11 bits, in millivolts above 1600. The all-ones value 2047 marks
            // it unavailable.
            val pw = u16(d, 13) shr 5; val battery = if (pw == 2047) null else pw + 1600
            val mac = if (d.size >= 24) (18..23).joinToString(":") { "%02X".format(u8(d, it)) } else null
            return Reading(tempC, humidity, pressure?.div(100.0), battery, mac)
        }
        if (fmt == 3 && d.size >= 14) {
            // Sign-magnitude: the high bit is the sign, 7 bits hold whole degrees, and byte 3
            // holds hundredths.
            val ti = u8(d, 2); val sign = if ((ti and 0x80) != 0) -1 else 1
            return Reading(sign * ((ti and 0x7F) + u8(d, 3) / 100.0), u8(d, 1) * 0.5, (u16(d, 4) + 50000) / 100.0, u16(d, 12), null)
        }
        return null
    }

    /**
     * Порядок: активный (`chosen`, ключ датчика или "") идёт первым,
     * затем избранные (`favs`, по возрастанию), затем остальные «увиденные» (`seen`)
     * в их прежнем порядке. Дедуп; если `chosen` пуст — он просто
     * пропускается (`filter { it.isNotEmpty() }`), не оставляя "".
     */
    fun order(seen: List<String>, favs: Set<String>, chosen: String): List<String> {
        val head = listOf(chosen).filter { it.isNotEmpty() }
        val rest = favs.sorted()
        // distinct() keeps first occurrences, so a key keeps its earliest position.
        return (head + rest + seen).distinct()
    }

    /**
     * Разрешено, если идёт запись ([recording]), либо в [dayDates] есть дата [today]
     * со сброшенным флагом.
     */
    fun allowed(dayDates: List<Pair<String, Boolean>>, today: String, recording: Boolean): Boolean {
        if (recording) return true
        return dayDates.any { (d, acc) -> d == today && !acc }
    }

    /**
     * Показание сенсора -> показание трека: trackValue = sensorValue + offset.
     * Если offset ещё нет (null), возвращается исходное значение сенсора.
     */
    fun trackFromSensor(sensorC: Double, learnedOffset: Double?): Double =
        sensorC + (learnedOffset ?: 0.0)
}
