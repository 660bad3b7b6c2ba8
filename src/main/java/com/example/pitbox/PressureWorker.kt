/*
 * Runs PressureAlert.checkNow as background WorkManager work and logs any exception by its class
 * name only.
 */
package com.example.pitbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Contrôle les pressions en arrière-plan. */
class PressureWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        try { PressureAlert.checkNow(applicationContext) } catch (e: Exception) {
            RunLog.w("pressions", "Contrôle raté : ${e.javaClass.simpleName}")
        }
        // Success is returned even when the check throws, so WorkManager does not retry this run.
        return Result.success()
    }
}
