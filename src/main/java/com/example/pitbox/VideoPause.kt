package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

import kotlin.math.min

// Pause des vidéos à la demande : now() incrémente un compteur partagé.
object VideoPause {
    // Compteur de pauses, incrémenté à chaque demande.
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Demande de pause : incrémente le compteur.
     *  [why] = la cause, notée dans le journal. */
    fun now(why: String) { tick.intValue++; RunLog.d("video", "Pause des vidéos : $why") }

    /** Demande une pause à l'ouverture de la scène ; [why] dit d'où vient l'ouverture. */
    @Composable
    fun OnOpen(why: String) { LaunchedEffect(Unit) { now(why) } }

    /** Borne la fenêtre [w] à la durée [dur]. Renvoie null si la fenêtre est absente ou vide,
     *  ou si elle commence après la fin. [dur] <= 0 = durée inconnue : fenêtre rendue telle quelle. */
    fun clip(w: Pair<Long, Long>?, dur: Long): Pair<Long, Long>? {
        // Empty or inverted windows, such as (5000, 5000), are rejected before dur is checked.
        if (w == null || w.second <= w.first) return null
        if (dur <= 0) return w
        // A start equal to dur is outside: (6000, 9000) with dur 6000 gives null.
        if (w.first >= dur) return null
        // (2000, 9000) with dur 6000 becomes (2000, 6000); the end never passes dur.
        return w.first to min(w.second, dur)
    }
}
