package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate

/**
 * PADDOCK — MODE PISTE.
 *
 * C'EST UN MODE À PART : UNE SESSION OUVERTE VIT ICI.
 */
object Paddock {
    /** session ouverte = le mode paddock est à l'écran ; null = fermé */
    val open = mutableStateOf<String?>(null)
    /** onglet du bloc (COLD · TIMER · HOT · LAPS) */
    val tab = mutableIntStateOf(0)

    /**
     * The tab is set before the session so the paddock opens directly on startTab.
     */
    fun show(sessionId: String, startTab: Int = 0) {
        tab.intValue = startTab
        open.value = sessionId
        RunLog.i("paddock", "Mode paddock ouvert")
    }

    /** Session DU JOUR : la dernière du journal du jour courant,
     *  sinon une nouvelle créée à cette occasion ; "" si aucun jour. */
    fun todaySession(): String {
        val today = LocalDate.now().toString()
        val d = Repo.data.days.firstOrNull { it.date == today }
            ?: Repo.day(newTrackDay())
        // Returns "" when no day exists for today and none could be created.
        val dayId = d?.id ?: return ""
        val last = Repo.sessionsOf(dayId).lastOrNull()
        // Reuses the day's last session and creates one only when the day has none.
        return last?.id ?: newSession(dayId)
    }

    const val COLD = 0; const val TIMER = 1; const val HOT = 2; const val LAPS = 3
}
