package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ligne d'arrivée de référence par circuit.
 *
 * Clé = id du circuit ; vide tant que le circuit n'est pas identifié.
 */
object CircuitLine {

    fun get(circuitId: String): List<Double> =
        if (circuitId.isEmpty()) emptyList()
        else Prefs.circuitLine(circuitId)
            .ifEmpty { CircuitShare.start(circuitId) }
            // Circuit de référence, ligne d'arrivée si aucune autre
            // n'est encore posée.
            .ifEmpty { CircuitCorners.refStart(circuitId) }

    /**
     * Ligne de la session d'un roulage : celle du circuit ([get]) si elle
     * est réglée, sinon celle choisie par [pick].
     */
    fun forDay(dayId: String): List<Double> {
        val day = Repo.day(dayId) ?: return emptyList()
        return pick(get(day.circuitId), day, Repo.data.days, Repo.data.sessions)
    }

    /**
     * Ligne associée à un roulage :
     * 1. la ligne du circuit si déjà réglée ;
     * 2. sinon celle de la dernière session du roulage qui en porte une ;
     * 3. sinon, chez les roulages portant le même nom de circuit, la
     *    dernière ligne ;
     * 4. sinon rien.
     */
    fun pick(
        circuit: List<Double>,
        day: TrackDay,
        days: List<TrackDay>,
        sessions: List<TrackSession>,
    ): List<Double> {
        // A line is four values; any other size counts as unset.
        if (circuit.size == 4) return circuit
        pickLastOf(sessions, setOf(day.id))?.let { return it }
        // Names match trimmed and case-insensitive, so " Spa " equals "spa".
        val name = day.track.trim().lowercase()
        if (name.isEmpty()) return emptyList()
        val sameTrack = days.filter { it.track.trim().lowercase() == name }.map { it.id }.toSet()
        return pickLastOf(sessions, sameTrack) ?: emptyList()
    }

    /**
     * Runs are excluded; the latest session wins, dated by the later of its update and start
     * times.
     */
    private fun pickLastOf(sessions: List<TrackSession>, ids: Set<String>): List<Double>? =
        sessions
            .filter { it.dayId in ids && it.finishLine.size == 4 && !it.isRun }
            .maxByOrNull { maxOf(it.updatedAt, it.startedAt) }
            ?.finishLine

    /**
     * Enregistre [line] comme ligne du circuit et recalcule tours et
     * statistiques des autres sessions du circuit dont la télémétrie est
     * disponible. [exceptSession] est ignorée.
     */
    fun saveAndApply(ctx: Context, circuitId: String, line: List<Double>, exceptSession: String) {
        // Nothing is saved for an empty id or a line without four values.
        if (circuitId.isEmpty() || line.size != 4) return
        Prefs.setCircuitLine(circuitId, line)
        val app = ctx.applicationContext
        PitBoxApp.scope.launch(Dispatchers.IO) {
            // These are day ids; sessions match on their dayId.
            val sessionIds = Repo.data.days.filter { it.circuitId == circuitId }
                .map { it.id }.toSet()
            var n = 0
            Repo.data.sessions.filter {
                // Sessions already carrying this exact line are skipped, so they are not
                // recomputed.
                it.dayId in sessionIds && it.id != exceptSession &&
                    it.telemetry.isNotEmpty() && it.finishLine != line
            }.forEach { s ->
                val f = TelemetryStore.loadFile(app, s.telemetry) ?: return@forEach
                val sp = FinishLine.split(f.data, line)
                // A split with no laps leaves the session untouched and uncounted.
                if (sp.laps.isEmpty()) return@forEach
                // Relecture de la version à jour de la session
                val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: return@forEach
                Repo.saveSession(cur.copy(laps = sp.laps, lapStats = sp.stats, finishLine = line))
                n++
            }
            if (n > 0) RunLog.i(
                "racebox",
                "Ligne d'arrivée du circuit reprise dans $n autre(s) session(s)",
            )
        }
    }
}
