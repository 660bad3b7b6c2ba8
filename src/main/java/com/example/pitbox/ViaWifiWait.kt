package com.example.pitbox

import kotlinx.coroutines.delay

/** Attend que la GoPro soit connectée en BLE. */
private class ViaWifiWait {
    suspend fun run() {
        // Polls every 300 ms with no timeout; cancellation ends the wait.
        while (GoProBle.state.value != "connected") delay(300)
    }
}
