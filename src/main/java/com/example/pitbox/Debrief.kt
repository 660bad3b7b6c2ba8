package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Mode débrief : état persistant et démarrage direct selon le réglage.
 */
object Debrief {
    private const val KEY = "debrief_on"
    private val _on = mutableStateOf<Boolean?>(null)   // null = jamais lu
    private val _start = mutableStateOf<String?>(null) // null = jamais lu
    /** Réglage de démarrage : "" (désactivé), "track" ou "debrief". */
    var startMode: String
        get() = Prefs.sp.getString("start_mode", "") ?: ""
        set(v) { Prefs.sp.edit().putString("start_mode", v).apply(); _start.value = v }

    /** Réglage de démarrage, lu depuis l'état s'il a été modifié. */
    val startModeState: String
        get() = _start.value ?: startMode

    /** Applique le démarrage direct au lancement. */
    fun applyStartMode() {
        // An empty setting leaves the stored state as is; writes happen only on change, avoiding
        // extra prefs writes and log lines.
        when (startMode) {
            "debrief" -> if (!on) on = true
            "track" -> if (on) on = false   // avec débrief OFF dès le départ
        }
    }
    val pendingSession = mutableStateOf<String?>(null) // sessionId
    var autoOpened = false

    /** Exposé en state pour que l'interface réagisse immédiatement au basculement. */
    var on: Boolean
        get() = _on.value ?: Prefs.sp.getBoolean(KEY, false)
        set(v) { _on.value = v; Prefs.sp.edit().putBoolean(KEY, v).apply()
            RunLog.i("debrief", if (v) "Mode débrief activé" else "Mode débrief quitté") }

    /** Dernière session des journées connues
     *  (date de journée, puis heure de début, puis numéro). */
    fun lastSession(sessions: List<TrackSession>, days: List<TrackDay>): Pair<String, String>? {
        val dayIds = days.map { it.id }.toSet()
        val dateOf = days.associate { it.id to it.date }
        // Sessions whose day is absent are ignored; a missing date compares as "", then startedAt
        // and number break ties.
        val last = sessions.filter { it.dayId in dayIds }
            .maxWithOrNull(
                compareBy<TrackSession>(
                    { dateOf[it.dayId].orEmpty() },
                    { it.startedAt },
                    { it.number })
            ) ?: return null
        // Returns dayId to sessionId, or null when no session matches.
        return last.dayId to last.id
    }

    fun last(): Pair<String, String>? = lastSession(Repo.data.sessions, Repo.data.days)
}
