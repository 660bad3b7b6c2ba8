package com.example.pitbox

/**
 * sortKey example: dayOffset 1 and time "9:05" give "+501 09:05".
 */
data class PlanItem(
    val id: String = newId(),
    val time: String = "",         // HH:mm
    val label: String = "",
    val kind: String = "session",
    val remind: Boolean = true,
    val dayOffset: Int = 0         // 0 = jour J, 1 = J+1, etc.
) {
    /** Tri chronologique : jour (décalé de 500) puis heure. */
    val sortKey: String get() = "%+04d %s".format(dayOffset + 500, time.padStart(5, '0'))
}
