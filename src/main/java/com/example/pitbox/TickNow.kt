/*
 * Updates the state with the current time each second until cancelled.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun tickNow(nowDelegate: MutableState<Long>) {
    while (true) { nowDelegate.value = System.currentTimeMillis(); delay(1000) }
}
