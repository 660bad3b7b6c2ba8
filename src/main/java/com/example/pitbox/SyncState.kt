/*
 * Holds a Compose-observable running flag and derives a display Mood from that flag, the pause
 * setting, the last sync result and the hour.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.time.LocalTime

object SyncState {
    val running: MutableState<Boolean> = mutableStateOf(false)

    /** Humeur affichée selon l'état de la synchro et l'heure. */
    fun mood(): Mood {
        val hour = LocalTime.now().hour
        val r = Prefs.lastSyncResult
        // The first matching case wins, so running outranks pause and pause outranks errors; at
        // 23:00 with result "ok", the result is SLEEP.
        return when {
            running.value -> Mood.WORK
            Prefs.syncPaused -> Mood.PAUSE
            r == "auth" || r == "cert" -> Mood.ERROR
            r == "unreachable" -> Mood.IMPATIENT
            hour in 6..22 ->
                if (r == "ok" && System.currentTimeMillis() - Prefs.lastSyncAt < 120_000L) Mood.HAPPY else Mood.CALM
            else -> Mood.SLEEP
        }
    }
}
