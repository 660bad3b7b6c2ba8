package com.example.pitbox

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Qualité de la télémétrie RaceBox en direct : cadence réelle des échantillons
 * et historique satellites / précision, au plus une valeur par seconde.
 */
object RbQuality {
    /** Instant (ms) du dernier point d'historique. */
    private var last: Long = 0

    /** Cadence réelle de la télémétrie (Hz). */
    val hz: MutableDoubleState = mutableDoubleStateOf(0.0)

    /** Historique satellites / précision horizontale, pour le graphe. */
    val hist: MutableState<List<Sky.Point>> = mutableStateOf<List<Sky.Point>>(emptyList())

    private val history = Sky.History()
    private val rate = Sky.Rate()

    fun feed(s: RbProto.Sample, now: Long) {
        // La cadence se mesure à chaque échantillon…
        val r = rate.tick(now)

        // …mais on ne publie qu'une valeur par seconde.
        if (now - last < 1_000) return
        // Since last starts at 0, the first sample always publishes.
        last = now

        hz.doubleValue = r
        // Each history point therefore comes at least one second after the previous one.
        hist.value = history.add(Sky.Point(now, s.sats, s.hAccM))
    }
}
