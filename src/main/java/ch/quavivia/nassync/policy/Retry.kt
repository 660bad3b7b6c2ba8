package ch.quavivia.nassync.policy

/** Escalating retry schedule for a target that keeps failing. */
object Retry {
    /** After this long still failing, show "waiting for …" instead of "retrying …". */
    const val WAITING_AFTER_MS = 5 * 60_000L

    /** Delay until the next attempt, from how long the target has been failing. */
    fun nextDelayMs(downSince: Long, now: Long): Long {
        // A start time in the future counts as zero downtime, so the one-minute delay applies.
        val down = (now - downSince).coerceAtLeast(0L)
        return when {
            down < WAITING_AFTER_MS -> 60_000L     // 0-5 min: every 1 min
            // Failing for 20 minutes gives a 10-minute wait; past an hour, 30 minutes.
            down < 3_600_000L -> 600_000L          // 5-60 min: every 10 min
            else -> 1_800_000L                     // >60 min: every 30 min (keep trying, cheaply)
        }
    }

    /** True once the escalation has passed the point where "waiting" replaces "retrying". */
    fun isWaiting(downSince: Long, now: Long): Boolean =
        downSince > 0 && now - downSince >= WAITING_AFTER_MS
}
