package com.example.pitbox

/**
 * Small global rolling buffer of recent heart-rate samples. The buffer is
 * storage-thrifty: a sample is only kept every ~500 ms (at most 2 Hz) and
 * anything older than [KEEP_MS] (120 s) is pruned on every [note] call,
 * keeping the working set small.
 */
object HrLive {
    const val KEEP_MS = 120_000L
    const val STEP_MS = 500L

    /**
     * Parallel lists: index i in timestamps and values is one sample, so every add and remove must
     * touch both.
     */
    private val timestamps = ArrayList<Long>()
    private val values = ArrayList<Float>()

    /**
     * Record an HR sample at [now]. Keeps the buffer thin by skipping any
     * sample arriving less than 500 ms after the last kept one, and drops
     * anything older than 120 s. Returns [bpm] unchanged.
     */
    @Synchronized
    fun note(now: Long, bpm: Int?): Int? {
        // A null bpm stores nothing but still prunes. With samples at 0, 300 and 600 ms, only 0
        // and 600 are kept.
        if (bpm != null && (timestamps.isEmpty() || now - timestamps.last() >= STEP_MS)) {
            timestamps.add(now)
            values.add(bpm.toFloat())
        }
        // Prune samples older than KEEP_MS.
        while (timestamps.isNotEmpty() && now - timestamps.first() > KEEP_MS) {
            // Strict >, so a sample exactly KEEP_MS old survives.
            timestamps.removeAt(0)
            values.removeAt(0)
        }
        return bpm
    }

    /** A bucketed series of the last [spanMs] ms for sparkline display. */
    @Synchronized
    fun series(now: Long, n: Int = 24, spanMs: Long = 60_000L): List<Float?> =
        Pilot.hrSeries(timestamps.toLongArray(), values.toFloatArray(), now, n, spanMs)

    /** Drops all buffered samples. */
    @Synchronized
    fun clear() {
        timestamps.clear()
        values.clear()
    }

    @Synchronized
    fun size(): Int = timestamps.size
}
