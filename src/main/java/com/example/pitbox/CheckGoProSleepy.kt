package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Si la GoPro ne répond pas après 20 s d'attente, on propose d'appuyer sur son bouton.
internal suspend fun checkGoProSleepy(gpWaiting: Boolean, gpSleepyDelegate: MutableState<Boolean>) {
    // Reset first, so each new wait starts from not sleepy.
    gpSleepyDelegate.value = false
    if (gpWaiting) {
        // If the coroutine is cancelled during this delay, the flag stays false.
        delay(20_000)
        gpSleepyDelegate.value = true
        RunLog.i("gopro", "GoPro muette depuis 20 s : Gomme propose d'appuyer sur son bouton")
    }
}
