package com.example.pitbox

import android.content.Context
import androidx.media3.common.audio.SpeedProvider

/** What the video card's export draws besides the telemetry: the lap tips. */
object VideoCardSupport {
    /** The lap tips open at [ms] (see [DriveTips]), else the general [tips]. */
    fun tipsAt(drive: List<DriveTips.Window>, tips: List<String>, ms: Long): List<String> =
        DriveTips.at(drive, ms).ifEmpty { tips }

    /** One tip per timed lap, worded like the voice coach: the corner where the lap lost the most
     *  against the reference, else its gap to it ("Meilleur tour" for the reference itself). */
    fun drive(ctx: Context, hs: HudSession): List<DriveTips.Window> {
        val c = AppLocale.wrap(ctx)
        return DriveTips.plan(hs.t, hs.traces, hs.ref, hs.lapTimes.toMap()) { lap, dMs, perdre ->
            when {
                perdre != null -> c.getString(when (perdre.second) {
                    "earlier" -> R.string.vc_t_earlier
                    "later" -> R.string.vc_t_later
                    "exit" -> R.string.vc_t_exit
                    else -> R.string.vc_t_carry
                }, perdre.first)
                lap == hs.ref?.lap || dMs == 0L -> c.getString(R.string.vc_best)
                else -> c.getString(R.string.vc_slower, "+%.2f s".format(dMs / 1000.0))
            }
        }
    }
}

/** Speed of the piece that starts at [zeroMs] (telemetry time) from the slow-motion sequences
 *  [seqs]; null when there is none, so the piece plays at normal speed. */
internal fun videoCardSpeed(seqs: List<SlowMo.Seq>, zeroMs: Long): SpeedProvider? =
    if (seqs.isEmpty()) null else SlowMoSpeed(SlowMo.steps(SlowMo.inVideo(seqs, zeroMs)))
