package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun watchLoop(app: Context): Unit = with(NearbySync) {
    // Tant que la synchro tient, la notification est rafraîchie chaque seconde
    while (state.value == "connected"
            || (state.value == "search" && autoRun.value)) {
        notify(app)
        delay(1000)
    }
    // Runs once the sync ends or an auto search stops.
    notify(app, true); background.value = false
}
