package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/**
 * Rappel du serrage des roues après un changement de set de pneus.
 */
object WheelTorque {

    val tick = mutableIntStateOf(0)

    /**
     * La dernière session dont le set de pneus diffère de celui de la session précédente,
     * si son serrage n'a pas encore été validé.
     */
    fun pendingFor(sessions: List<TrackSession>, done: Set<String>): TrackSession? {
        val ordered = sessions.sortedWith(compareBy({ it.number }, { it.startedAt }))
        // Pairs are walked from the newest back; the first tyre change found is the latest one.
        // Pairs where either set is blank are skipped, and fewer than two sessions gives null.
        val first = ordered.indices.drop(1).reversed()
            .map { ordered[it] to ordered[it - 1] }
            .firstOrNull { (now, before) ->
                now.tyreSetId.isNotBlank() && before.tyreSetId.isNotBlank() &&
                    now.tyreSetId != before.tyreSetId
            }?.first ?: return null
        // If the latest change is already validated, older changes are not considered.
        return first.takeIf { it.id !in done }
    }

    private fun done() = Prefs.str("torque_done").split(',').filter { it.isNotBlank() }.toSet()

    /** Le serrage à valider pour la journée, ou null. Lire [tick] fait recalculer après markDone. */
    fun pending(dayId: String): TrackSession? {
        // Reading the state subscribes callers to markDone updates.
        tick.intValue
        return pendingFor(Repo.sessionsOf(dayId), done())
    }

    /** Marque le serrage de la session comme fait. */
    fun markDone(ctx: Context, sessionId: String) {
        // On ne garde que les 50 dernières sessions validées.
        val kept = (done() + sessionId).toList().takeLast(50)
        // Set order follows insertion, so the oldest ids are dropped. An id already present keeps
        // its old place.
        Prefs.putStr("torque_done", kept.joinToString(","))
        tick.intValue++
        RunLog.i("garage", "Serrage des roues validé")
        HomeWidgets.updateAll(ctx)
    }
}

@Composable
fun WheelTorqueReminder(dayId: String) {
    val ctx = LocalContext.current
    // Returns before drawing anything when nothing is pending for this day, so no card appears.
    val s = WheelTorque.pending(dayId) ?: return
    PCard {
        GommeMsg(stringResource(R.string.torque_msg, s.number), Mood.IMPATIENT)
        val done = stringResource(R.string.torque_done)
        // Keyed on ctx and s, so PButton keeps the same onClick lambda until either changes.
        val onClick = remember(ctx, s) { { WheelTorque.markDone(ctx, s.id) } }
        PButton(done, onClick, Modifier.fillMaxWidth())
    }
}
