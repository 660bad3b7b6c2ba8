package com.example.pitbox

import androidx.compose.runtime.mutableStateOf

/** Schalter für Layout 2. */
object Layout2 {
    /**
     * This is Compose state, so readers of on recompose when it changes; it is on by default.
     */
    private val _on = mutableStateOf(true)
    var on: Boolean
        get() = _on.value
        set(v) { _on.value = v }
}
