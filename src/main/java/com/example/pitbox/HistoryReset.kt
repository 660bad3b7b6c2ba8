package com.example.pitbox

import android.content.Context
import java.io.File

/** Efface l'historique et l'apprentissage, en mettant de côté. */
object HistoryReset {

    /** Met chaque journée et chaque séance dans la corbeille, puis oublie tout ; renvoie le nombre de journées. */
    fun run(ctx: Context): Int {
        // The ids are copied first, because deleteDay changes the list being read.
        val days = Repo.data.days.map { it.id }
        days.forEach { Trash.keepDay(ctx, it); Repo.deleteDay(it) }
        // Read only after the day loop, so it lists what remains once the days are deleted.
        val loose = Repo.data.sessions.map { it.id }
        loose.forEach { Trash.keepSession(ctx, it); Repo.deleteSession(it) }
        // Ce que l'app a appris repart de zéro.
        Prefs.forgetLearned()
        // Les fichiers gardés dans « claude » sont effacés.
        File(ctx.filesDir, "claude").listFiles()?.forEach { it.delete() }
        RunLog.i("reglages", "Historique remis à zéro : ${days.size} journée(s) à la corbeille")
        // Only days are counted, not the separate sessions.
        return days.size
    }
}
