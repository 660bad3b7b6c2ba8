package com.example.pitbox

import androidx.compose.runtime.mutableStateOf

/**
 * État partagé du lecteur en mode panoramique.
 */
internal object WidePlayer {
    /**
     * Compose state, starts false; composables reading it recompose when it changes.
     */
    val inExpert = mutableStateOf(false)
}
