/*
 * Stores the given car id in shared Compose state.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState

internal fun applyRaceBoxCarId(carIdDelegate: MutableState<String>, c0: String) {
    // Writing value makes composables that read this state recompose.
    carIdDelegate.value = c0
}
