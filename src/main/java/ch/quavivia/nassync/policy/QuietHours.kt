package ch.quavivia.nassync.policy

/** Pure quiet-hours rule (minutes past local midnight). */
object QuietHours {
    fun inside(fromMin: Int, toMin: Int, nowMin: Int): Boolean = when {
        // Equal bounds mean no window. When from exceeds to, the window wraps midnight: 1320 to
        // 360 covers 22:00 to 06:00.
        fromMin == toMin -> false
        fromMin < toMin -> nowMin in fromMin until toMin
        else -> nowMin >= fromMin || nowMin < toMin
    }

    /** Minutes until the window ends; 0 when outside. */
    fun minutesLeft(fromMin: Int, toMin: Int, nowMin: Int): Int =
        if (!inside(fromMin, toMin, nowMin)) 0
        else (toMin - nowMin + 1440) % 1440
}
