package com.example.pitbox

import kotlin.math.exp

/** Экспоненциальное сглаживание показываемого значения. */
object LiveSmooth {
    /** Один шаг от [shown] к [target] с постоянной времени [tauMs];
     *  без прошлого значения или шага времени — без сглаживания. */
    fun step(shown: Float?, target: Float, dtMs: Long, tauMs: Float): Float {
        // When dt equals tau, 1 − e^−1 ≈ 63% of the gap is closed.
        return if (shown == null || dtMs <= 0) shown ?: target
        else shown + (target - shown) * (1f - exp(-dtMs / tauMs))
    }
}
