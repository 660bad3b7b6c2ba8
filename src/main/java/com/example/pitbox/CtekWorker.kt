package com.example.pitbox

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

// CtekWorker : lance la lecture en arrière-plan pour l'adresse MAC reçue ; une erreur est journalisée,
// une annulation est journalisée puis relancée.
class CtekWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        try { CtekBg.run(applicationContext, inputData.getString("mac")) }
        // stopReason n'est lu qu'à partir de l'API 31 ; un échec de lecture donne « ? ».
        catch (e: CancellationException) { val stop = if (Build.VERSION.SDK_INT >= 31)
                runCatching { stopReason.toString() }.getOrDefault("?") else "?"
            RunLog.i("ctek", "Lecture en arrière-plan arrêtée par Android (raison $stop) : recherche pas relancée")
            // Cancellation is rethrown so the work ends as cancelled. Any other exception is only
            // logged, and the work still returns success.
            throw e }
        catch (e: Exception) { RunLog.w("ctek", "Arrière-plan : ${e.javaClass.simpleName}") }
        return Result.success()
    }
}
