package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Per-car CTEK charger card.
 */
@Composable
fun CtekCard(carId: String) {
    val ctx = LocalContext.current
    // An unknown car id renders no card at all, not an empty one.
    val car = Repo.car(carId) ?: return
    val t = Ctek.tick.intValue
    val busy = Ctek.busy.value

    PCard {
        CtekCardContent(car, carId, t, busy, ctx, this)
    }
}
