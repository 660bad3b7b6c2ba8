package com.example.pitbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalTime

/** Background update check: looks up a newer version, applies it silently and notifies,
 *  then writes one line to the run log. */
class UpdateCheckWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Before the setup wizard is finished nothing is checked; success stops WorkManager from
        // retrying.
        if (!Prefs.wizardDone) return Result.success()
        val nowT = LocalTime.now()
        // Keeps HH:mm whether or not toString includes seconds.
        val hhmm = nowT.withNano(0).toString().take(5)
        val checkResult = runCatching { AppUpdate.lookup(applicationContext) }
        // A failed lookup is logged on its own, so it can't be mistaken for an empty fetch.
        val stats = checkResult.exceptionOrNull()
        if (stats != null) {
            RunLog.i("update", UpdateNotify.bgLine(
                hhmm, false, "", Prefs.betaOn, "", "recherche ratée (${stats.javaClass.simpleName})"))
        }
        // A failed lookup ends here after its log line, still as success.
        val result = checkResult.getOrNull() ?: return Result.success()
        // Empty means no newer version; it gates both the silent apply and the notification.
        val nv = result.best?.first?.first ?: ""

        // ALWAYS silently (mode 0)
        if (nv.isNotEmpty()) AppUpdate.applyFromBackground(result)
        // Dev pings travel with the update check; failures are ignored.
        runCatching { DevMode.onPingBackground(applicationContext, result.ans?.devNew) }
        val outcome = if (nv.isEmpty()) "pas de version plus récente" else UpdateNotify.notify(applicationContext, nv)
        // `anyFetched` = at least one source was fetched.
        val anyFetched = result.ans != null || result.webAny
        val extra = result.ans?.beta?.lot
        RunLog.i("update", UpdateNotify.bgLine(
            hhmm, anyFetched, extra ?: "", Prefs.betaOn, nv, outcome))
        return Result.success()
    }
}
