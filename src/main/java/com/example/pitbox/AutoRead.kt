package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun autoRead(cars: List<Car>, ctx: Context) {
    // Attend qu'une éventuelle session en cours se termine avant chaque lecture.
    for (car in cars) {
        while (Ctek.busy.value != null) delay(1000)
        Ctek.read(ctx, car, true, "ouverture de l'appli")
        delay(500)
        // Waits for this car's read to clear busy before the next car starts.
        while (Ctek.busy.value != null) delay(1000)
    }
}
