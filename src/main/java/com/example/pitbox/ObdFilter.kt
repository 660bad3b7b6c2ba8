package com.example.pitbox

/**
 * Отбор Bluetooth-устройств, похожих на OBD-адаптеры: по имени либо
 * по SPP-сервису с классом устройства Misc/Uncategorized.
 */
object ObdFilter {
    /**
     * Major device class values as in Android's BluetoothClass.
     */
    const val MISC = 0x000
    const val UNCATEGORIZED = 0x1F00

    private val NAMES = Regex(
        "obd|elm|327|v-?link|vgate|icar|konnwei|carista|veepeak|lelink|kiwi|" +
            "bafx|panlon|scan ?tool|autel|launch|thinkcar|torque", RegexOption.IGNORE_CASE
    )

    /**
     * A name match is enough; otherwise the device must offer SPP and report the Misc or
     * Uncategorized major class.
     */
    fun looksLikeObd(d: Obd.Dev): Boolean =
        NAMES.containsMatchIn(d.name) ||
        (d.spp && (d.major == MISC || d.major == UNCATEGORIZED))

    /**
     * Устройства, похожие на OBD, и последнее использованное;
     * последнее — первым.
     */
    fun pick(all: List<Obd.Dev>, lastAddress: String): List<Obd.Dev> =
        all.filter { it.address == lastAddress || looksLikeObd(it) }
           .sortedByDescending { it.address == lastAddress }
}
