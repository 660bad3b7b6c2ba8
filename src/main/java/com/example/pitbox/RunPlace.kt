package com.example.pitbox

import android.content.Context
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Nomme (ou re-nomme) une journée d'après son lieu. */
object RunPlace {

    /** Ville / secteur pour des coordonnées, ou null (échec, lieu inconnu). */
    fun locality(ctx: Context, lat: Double, lon: Double): String? = try {
        if (Geocoder.isPresent()) {
            @Suppress("DEPRECATION")
            val address = Geocoder(ctx).getFromLocation(lat, lon, 1)?.firstOrNull()
            address?.locality ?: address?.subAdminArea ?: address?.adminArea
        } else null
    } catch (e: Exception) {
        RunLog.w("runs", "Nom du lieu introuvable : ${e.javaClass.simpleName}")
        null
    }

    /** Renomme la journée si elle porte encore le nom d'enregistrement ;
     *  un nom personnalisé est respecté. */
    fun nameDay(ctx: Context, dayId: String) {
        val app = ctx.applicationContext
        val def = app.getString(R.string.run_default)
        PitBoxApp.scope.launch(Dispatchers.IO) {
            val day = Repo.day(dayId) ?: return@launch
            if (day.track.isNotBlank() && day.track != def) return@launch
            val place = locality(app, day.lat ?: return@launch, day.lon ?: return@launch)
                ?: return@launch
            val d = Repo.day(dayId) ?: return@launch
            if (d.track.isBlank() || d.track == def) {
                Repo.saveDay(d.copy(track = app.getString(R.string.run_at, place)))
                RunLog.i("runs", "Journée nommée d'après le lieu")
            }
        }
    }

    /** Étend le départ / l'arrivée retenus aux autres enregistrements de la même
     *  journée dont la ligne diffère, en refaisant leur découpage.
     *  `exceptSession` = la session à exclure. */
    fun applyDay(ctx: Context, dayId: String, start: List<Double>, finish: List<Double>, exceptSession: String) {
        val app = ctx.applicationContext
        PitBoxApp.scope.launch(Dispatchers.IO) {
            var done = 0
            Repo.sessionsOf(dayId).filter { it.id != exceptSession && it.isRun && it.telemetry.isNotEmpty() }.forEach { s ->
                // Une session qui épouse déjà la ligne retenue n'a rien à relire.
                if (s.startLine == start && s.finishLine == finish) return@forEach
                val f = TelemetryStore.loadFile(app, s.telemetry) ?: return@forEach
                val sp = Runs.split(f.data, start, finish)
                if (sp.laps.isEmpty()) return@forEach
                val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: return@forEach
                Repo.saveSession(cur.copy(laps = sp.laps, lapStats = sp.stats, startLine = start, finishLine = finish))
                done++
            }
            if (done > 0) RunLog.i("runs", "Départ et arrivée repris dans $done autre(s) session(s) de la journée")
        }
    }
}
