package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Récupération AUTOMATIQUE de la mémoire de la RaceBox.
 *
 * Anti-boucle :
 *  - seuil de stockage : au moins [MIN_NEW] nouvelles mesures (en entier si la
 *    mémoire a été vidée/tournée) — pas de relecture après chaque bruit ;
 *  - marque « une tentative par connexion » ;
 *  - dédoublonnage par horodatage de session déjà vu (rb_seen) ;
 *  - seules les sessions assez longues et sur circuit sont proposées, une par une.
 */
object RbAutoFetch {

    /** En dessous, la mémoire n'a sans doute rien de neuf. */
    const val MIN_NEW = 1_500L
    /** Plancher de session : durée minimale d'une session proposée. */
    const val MIN_MS = 180_000L

    /**
     * This is held in memory only, and onConnected resets it.
     */
    private var tried = false

    /** Réarme la tentative (une par connexion). */
    fun onConnected() { tried = false }

    /** Sessions nouvelles en attente de proposition, une à la fois. */
    val found = mutableStateListOf<List<RbProto.Sample>>()

    /** Réglage : récupération auto de la mémoire (activé par défaut). */
    var on: Boolean
        get() = Prefs.sp.getBoolean("rb_auto_fetch", true)
        set(v) {
            Prefs.sp.edit().putBoolean("rb_auto_fetch", v).apply()
            RunLog.i("rbble", "Récupération auto de la mémoire : ${if (v) "oui" else "non"}")
        }

    /** Un lot de mesures mérite-t-il une relecture ?
     *  Puce vidée/tournée (stored < last) → tout est potentiellement neuf ;
     *  sinon seulement l'écart. */
    fun worth(stored: Long, last: Long): Boolean {
        // After a wipe or rollover (stored < last), every stored sample counts as new. With last
        // at 5000, stored 6200 gives 1200, too few; stored 2000 after a wipe gives 2000, enough.
        return newSamples(stored, last) >= MIN_NEW
    }

    fun newSamples(stored: Long, last: Long): Long = if (stored >= last) stored - last else stored

    /** Horodatage grossier d'une session = UTC de son premier échantillon. */
    fun startOf(s: List<RbProto.Sample>): Long = s.first().utcMs ?: 0L

    /** Vrai si un départ déjà vu est à moins d'une minute de [start]. */
    fun seen(start: Long, seenStarts: Collection<Long>): Boolean =
        seenStarts.any { abs(it - start) < 60_000L }

    /** Les sessions qui valent une proposition.
     *  [nearCircuit] reçoit (lat, lon) de l'échantillon du milieu de la session. */
    fun pickNew(
        sessions: List<List<RbProto.Sample>>,
        seenStarts: Collection<Long>,
        nearCircuit: (lat: Double, lon: Double) -> Boolean,
    ): List<List<RbProto.Sample>> = sessions.filter { s ->
        val s0 = s.first().utcMs
        val s1 = s.last().utcMs
        // Sessions with no UTC time at either end, or shorter than MIN_MS (3 minutes), are
        // skipped.
        s0 != null && s1 != null && s1 - s0 >= MIN_MS &&
            !seen(s0, seenStarts) &&
            s[s.size / 2].let { nearCircuit(it.lat, it.lon) }
    }

    internal fun seenList(): List<Long> =
        Prefs.str("rb_seen").split(',').mapNotNull { it.toLongOrNull() }

    fun markSeen(s: List<RbProto.Sample>) {
        if (s.isEmpty()) return
        // Duplicates are dropped and only the newest 300 starts are kept, so the stored list stays
        // bounded.
        val all = (seenList() + startOf(s)).distinct().takeLast(300)
        Prefs.sp.edit().putString("rb_seen", all.joinToString(",")).apply()
    }

    /** Lance la relecture de la mémoire si elle a assez de neuf. */
    fun onStatus(st: RbProto.RecStatus) {
        if (!on || tried || st.locked || st.stored <= 0) return
        // Pas de relecture PAR-DESSUS une synchro enregistreur.
        if (RbRecorder.state.value == "on" || RbRecorder.state.value == "fetching") return
        // Ni PAR-DESSUS un téléchargement déjà en cours.
        if (RaceBoxBle.download.value == "running") return
        // Écran de départ ouvert : on ne relit pas la mémoire. On ne réarme pas
        // tried : le prochain statut retentera.
        if (SessionStart.screenOpen) {
            RunLog.d("rbble", "Mémoire RaceBox : pas relue, écran de départ ouvert")
            return
        }
        val last = Prefs.sp.getLong("rb_last_stored", 0L)
        if (!worth(st.stored, last)) return
        // This is set before the download starts, so later statuses on this connection never
        // relaunch it, even if the download fails.
        tried = true
        RunLog.i("rbble",
            "Mémoire RaceBox : ${newSamples(st.stored, last)} nouvelles mesures, récupération")
        RaceBoxBle.onDownloadDone = done@{ sessions ->
            RaceBoxBle.onDownloadDone = null
            // On failure rb_last_stored is left unchanged, but tried stays true, so there is no
            // retry until onConnected.
            if (sessions == null) return@done
            // This saves the count from the status that started the fetch, not any later one.
            Prefs.sp.edit().putLong("rb_last_stored", st.stored).apply()
            PitBoxApp.scope.launch(Dispatchers.IO) {
                val ctx = PitBoxApp.instance
                fun nearAnyCircuit(lat: Double, lon: Double) =
                    RaceBox.nearestCircuit(ctx, lat, lon) != null
                val fresh = pickNew(sessions, seenList(), ::nearAnyCircuit)
                // markSeen tout de suite, avant la proposition : pas de re-proposition.
                fresh.forEach { markSeen(it) }
                RunLog.i("rbble",
                    "Mémoire RaceBox : ${sessions.size} session(s), ${fresh.size} nouvelle(s) sur circuit")
                // found is Compose state, and it is only changed on the main thread.
                withContext(Dispatchers.Main) {
                    found.addAll(fresh)
                    next()
                }
            }
        }
        RaceBoxBle.startDownload()
    }

    /** Propose la suivante, une à la fois, si aucun import n'est en attente. */
    fun next() {
        // Only one import is offered at a time; the button in RbFoundLine calls this again for the
        // rest.
        if (found.isEmpty() || RaceBoxImport.pending.value != null) return
        val s = found.removeAt(0)
        RaceBoxBle.import(PitBoxApp.instance, s)
    }
}

// Ligne « N à valider » avec un bouton qui propose la session suivante.
@Composable
fun RbFoundLine() {
    val n = RbAutoFetch.found.size
    if (n == 0) return
    GommeMsg(stringResource(R.string.rbm_found, n), Mood.CALM)
    PButton(stringResource(R.string.rbm_found_next),
        { RbAutoFetch.next() }, Modifier.fillMaxWidth())
}
