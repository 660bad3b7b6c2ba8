/*
 * Updates the state with the current time every half second until cancelled.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun tickNow2(now2Delegate: MutableState<Long>) {
    while (true) { now2Delegate.value = System.currentTimeMillis(); delay(500) }
}
