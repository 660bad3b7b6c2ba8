package com.example.pitbox

/**
 * Meilleur temps au tour réellement réalisé.
 *
 * On retient seulement un tour terminé : le tour courant ne compte pas. À l'arrivée
 * (`finished`), le dernier tour entre aussi.
 */
object HudBest {
    /**
     * Only finished laps count: lap numbers or times at or below zero are ignored. With currentLap
     * 3, laps 1 and 2 count, plus lap 3 once finished; null when none qualify.
     */
    fun soFar(lapTimes: List<Pair<Int, Long>>, currentLap: Int, finished: Boolean): Long? =
        lapTimes.filter { (l, t) -> l > 0 && t > 0L && (l < currentLap || (finished && l <= currentLap)) }
            .minOfOrNull { it.second }
}
