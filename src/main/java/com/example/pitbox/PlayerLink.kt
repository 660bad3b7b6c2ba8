package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

/** Collegamento mappa↔player. [delta] = sfasamento in ms impostato da [seek];
 *  [tick] cambia a ogni [seek] per forzare il ricalcolo di chi lo osserva. */
class PlayerLink {
    var delta: Long = 0L
    val pos = mutableLongStateOf(0L)
    val recorded = mutableStateOf<Long?>(null)
    val which = mutableStateOf("")
    val tick = mutableIntStateOf(0)

    /**
     * delta is not state. Incrementing tick is what notifies observers, even when seeking to the
     * same ms.
     */
    fun seek(ms: Long) { delta = ms; tick.intValue++ }
}
