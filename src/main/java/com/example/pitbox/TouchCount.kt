package com.example.pitbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Compteur de touchers observé par Compose (voir countTouches et autoHideAlpha). */
class TouchCount {
    var n by mutableIntStateOf(0)

    fun tap() { n++ }
}
