package com.example.pitbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Tâche de fond qui remet l'icône d'ambiance à jour quand l'appli n'est pas
 * au premier plan, puis se reprogramme.
 */
class IconMoodWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Success is returned even when the update fails; the failure is only logged, so WorkManager
     * never retries this run.
     */
    override suspend fun doWork(): androidx.work.ListenableWorker.Result {
        runCatching {
            val app = applicationContext
            IconMood.heal(app, "heure d'ambiance")
            // The icon is left alone while the app is in the foreground.
            if (Prefs.iconMoodOn && !IconMood.foreground) {
                IconMood.update(app, IconMood.stageNow(app), "heure d'ambiance")
            }
        }.onFailure {
            RunLog.w("icone", "Changement d'icône en arrière-plan raté : ${it.javaClass.simpleName}")
        }
        // La reprogrammation a lieu même si la mise à jour a échoué.
        runCatching { IconMood.schedule(applicationContext, true) }
        return androidx.work.ListenableWorker.Result.success()
    }
}
