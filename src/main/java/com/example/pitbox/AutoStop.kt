package com.example.pitbox

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Arrêt automatique d'une trace : la voiture n'a ni roulé ni quitté sa place depuis [limitMs].
 * Nourri point par point, par le GPS du téléphone comme par la RaceBox.
 */
class AutoStop(val limitMs: Long) {
    /** Instant (ms) du dernier point en mouvement. */
    var lastMoveT = 0L
        private set
    private var anchor: PhoneGpsCsv.Point? = null
    private var fired = false

    /** true une fois, au point où l'immobilité atteint [limitMs]. */
    fun feed(p: PhoneGpsCsv.Point): Boolean {
        val a = anchor
        if (a == null || p.speedMs > MOVE_MS || dist(a, p) > MOVE_M) {
            anchor = p; lastMoveT = p.t; fired = false
            return false
        }
        if (!fired && p.t - lastMoveT >= limitMs) {
            fired = true
            return true
        }
        return false
    }

    private fun dist(a: PhoneGpsCsv.Point, b: PhoneGpsCsv.Point): Double {
        val k = 111_320.0
        return hypot((b.lat - a.lat) * k, (b.lon - a.lon) * k * cos(Math.toRadians(a.lat)))
    }

    companion object {
        /** Au-delà, la voiture roule (m/s). */
        const val MOVE_MS = 2.0
        /** Au-delà, la voiture a quitté sa place (m). */
        const val MOVE_M = 30.0
        const val MIN_MS = 120_000L
        const val MAX_MS = 600_000L

        /** Deux tours médians du circuit, entre 2 et 10 min ; 2 min sans tour connu. */
        fun limitFor(lapMs: Long?): Long =
            if (lapMs == null || lapMs <= 0L) MIN_MS else (lapMs * 2).coerceIn(MIN_MS, MAX_MS)
    }
}
