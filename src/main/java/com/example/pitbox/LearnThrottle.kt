package com.example.pitbox

import androidx.compose.runtime.MutableState

/** Feeds the raw throttle samples to [ThrottleCal] for the car and bumps the
 *  calibration tick; does nothing when there are no samples. */
internal suspend inline fun learnThrottle(rawThr: FloatArray, carId: String, calTick: MutableState<Int>) {
    // An empty array leaves the calibration and tick untouched.
    if (rawThr.isNotEmpty()) {
        ThrottleCal.learnFrom(carId, rawThr)
        // The tick change signals observers that the calibration changed.
        calTick.value++
    }
}
