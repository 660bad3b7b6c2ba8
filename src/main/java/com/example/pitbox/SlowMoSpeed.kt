/*
 * Exposes SlowMo's millisecond speed steps to Media3 by converting microsecond times; after the
 * last step, the next change is C.TIME_UNSET.
 */
package com.example.pitbox

import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider

class SlowMoSpeed(private val steps: List<Pair<Long, Float>>) : SpeedProvider {
    override fun getSpeed(timeUs: Long): Float = SlowMo.speedAt(steps, timeUs / 1000)
    override fun getNextSpeedChangeTimeUs(timeUs: Long): Long =
        SlowMo.nextChange(steps, timeUs / 1000)?.times(1000) ?: C.TIME_UNSET
}
