package com.example.pitbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.collections.ArrayDeque

/**
 * Lo stato di un mascottino: la bolla corrente, il suo contatore e i tap
 * ravvicinati usati per il broncio.
 */
class GommePokeState {
    /**
     * Compose state: assigning kind or serial recomposes readers.
     */
    var kind by mutableStateOf<GommePoke.Kind?>(null)  // la bolla corta
    var serial by mutableIntStateOf(0)
    /**
     * Plain field, so changing only at triggers no recomposition.
     */
    var at = 0f
    // istanti dei tap recenti
    val taps = ArrayDeque<Long>()
}
