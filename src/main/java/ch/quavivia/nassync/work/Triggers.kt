/*
 * Turns app events (opening, leaving, folder changes, new media, network return, manual and custom
 * requests, retries) into unique WorkManager requests for the configured worker, plus an hourly
 * periodic backstop. Each trigger builds a one-time request through one(), which stores the reason
 * in input data and requires a connected network. enqueue() then submits it under a prefixed
 * unique name, and the policy decides whether a pending request is kept or replaced. worker must
 * be set before triggers fire, or requests are dropped; store, when set, keeps throttle times,
 * burst starts and the retry slot.
 */
package ch.quavivia.nassync.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.settings.NasStore
import java.util.concurrent.TimeUnit

/**
 * Crée les demandes de synchronisation aux moments intelligents.
 */
object Triggers {

    const val KEY_REASON = "nassync_reason"
    const val KEY_MANUAL = "manual"
    private const val PREFIX = "nassync_"

    /**
     * Volatile so every thread sees the latest assignment; while null, one() and hourly() schedule
     * nothing.
     */
    @Volatile
    var worker: Class<out ListenableWorker>? = null

    @Volatile
    var store: NasStore? = null

    private val connected: Constraints
        get() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /**
     * KEY_MANUAL is true only for Reason.NOW; extra is added last, so an extra using KEY_REASON or
     * KEY_MANUAL overrides them.
     */
    private fun data(r: Reason, extra: Map<String, Any> = emptyMap()): Data =
        Data.Builder()
            .putString(KEY_REASON, r.name)
            .putBoolean(KEY_MANUAL, r == Reason.NOW)
            .putAll(extra)
            .build()

    private fun one(
        r: Reason,
        delayMs: Long,
        expedited: Boolean = false,
        extra: Map<String, Any> = emptyMap(),
    ): OneTimeWorkRequest? {
        val w = worker
        if (w == null) {
            // Worker pas encore configuré
            NasLog.w("sync", "Déclencheur ${r.name} ignoré : travail de synchro pas enregistré")
            return null
        }
        val b = OneTimeWorkRequest.Builder(w)
            .setInputData(data(r, extra))
            .setConstraints(connected)
            .addTag("nassync_work")
        // A zero or negative delay sets no initial delay.
        if (delayMs > 0) {
            b.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        }
        if (expedited) {
            // Once the expedited quota is used up, the request runs as ordinary work rather than
            // being rejected.
            b.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        return b.build()
    }

    private fun enqueue(
        ctx: Context,
        name: String,
        policy: ExistingWorkPolicy,
        req: OneTimeWorkRequest?,
    ) {
        if (req == null) return
        // Exceptions are logged by class name only and not rethrown.
        try {
            WorkManager.getInstance(ctx).enqueueUniqueWork(PREFIX + name, policy, req)
        } catch (e: Exception) {
            NasLog.e("sync", "Synchro non programmée ($name) : ${e.javaClass.simpleName}")
        }
    }

    // Ouverture de l'app navigable
    fun appOpened(ctx: Context) {
        val s = store
        val now = System.currentTimeMillis()
        // Allows one open per 60 s: last open at 1 000 000 ms and now 1 030 000 ms gives 30 000 <
        // 60 000, so nothing is enqueued.
        if (s != null && now - s.long("trig_open") < 60_000L) return
        s?.putLong("trig_open", now)
        enqueue(ctx, "open", ExistingWorkPolicy.KEEP, one(Reason.OPEN, 0))
    }

    // Modification dans les dossiers (débonce 10s, max 2min)
    fun dataChanged(ctx: Context) {
        debounced(ctx, "change", Reason.CHANGE, 10_000L, 120_000L)
    }

    // Nouvelle photo/vidéo (débonce 30s, max 5min)
    fun newMedia(ctx: Context) {
        debounced(ctx, "media", Reason.MEDIA, 30_000L, 300_000L)
    }

    private fun debounced(ctx: Context, name: String, r: Reason, quiet: Long, max: Long) {
        val now = System.currentTimeMillis()
        val s = store
        // The first trigger of a burst stores its time; later ones reuse it until started() resets
        // it to 0.
        val first = s?.long("trig_first_$name")?.takeIf { it > 0 } ?: now.also { s?.putLong("trig_first_$name", it) }
        // REPLACE restarts the countdown on each trigger. For a change burst that started at 0 ms,
        // a trigger at 115 000 ms gives min(10 000, 120 000 − 115 000) = 5 000 ms, so the run
        // comes no later than two minutes after the burst start.
        enqueue(ctx, name, ExistingWorkPolicy.REPLACE, one(r, delay(first, now, quiet, max)))
    }

    /** Délai avant lancement : [quiet] au plus, sans dépasser [max] depuis le premier déclenchement. */
    fun delay(first: Long, now: Long, quiet: Long, max: Long): Long =
        minOf(quiet, (first + max - now).coerceAtLeast(0))

    /** Remet à zéro le début de rafale du motif donné. */
    fun started(reason: Reason) {
        // Resetting to 0 makes the next trigger for that reason start a new burst.
        when (reason) {
            Reason.CHANGE -> store?.putLong("trig_first_change", 0L)
            Reason.MEDIA -> store?.putLong("trig_first_media", 0L)
            else -> {}
        }
    }

    // Sortie de l'app navigable
    fun appLeft(ctx: Context) {
        enqueue(ctx, "left", ExistingWorkPolicy.KEEP, one(Reason.LEFT, 0))
    }

    // Réseau revenu
    fun networkChanged(ctx: Context) {
        Gate.resetRetries(ctx)
        // While this 15 s request is pending, KEEP ignores further network events.
        enqueue(ctx, "net", ExistingWorkPolicy.KEEP, one(Reason.NETWORK, 15_000L))
    }

    // "Synchroniser maintenant"
    fun syncNow(ctx: Context, extra: Map<String, Any> = emptyMap()) {
        Gate.resetRetries(ctx)
        // A second call while one is pending does nothing, and the later call's extra is lost.
        enqueue(ctx, "now", ExistingWorkPolicy.KEEP, one(Reason.NOW, 0, expedited = true, extra = extra))
    }

    /**
     * Synchro à la demande : mise en file unique par [name].
     */
    fun custom(
        ctx: Context, name: String, delayMs: Long, extra: Map<String, Any> = emptyMap(),
        policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE,
    ) {
        // The app_ prefix keeps these names apart from the built-in triggers.
        enqueue(ctx, "app_$name", policy, one(Reason.APP, delayMs, extra = extra))
    }

    // Filet de sécurité horaire
    fun hourly(ctx: Context) {
        val w = worker ?: return
        try {
            val req = PeriodicWorkRequest.Builder(w, 1L, TimeUnit.HOURS)
                .setInputData(data(Reason.HOURLY))
                .setConstraints(connected)
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "${PREFIX}hourly",
                ExistingPeriodicWorkPolicy.UPDATE,
                req,
            )
        } catch (e: Exception) {
            NasLog.e("sync", "Filet horaire non programmé : ${e.javaClass.simpleName}")
        }
    }

    /**
     * Rejoue la synchro après [delayMs]. Le nom alterne (retry_a/retry_b).
     */
    internal fun retry(ctx: Context, delayMs: Long) {
        val s = store
        // A stored "a" gives "b"; anything else, including no store, gives "a". Consecutive
        // retries therefore get different names, so REPLACE does not cancel the previous one.
        val slot = if (s?.str("retry_slot") == "a") "b" else "a"
        s?.putStr("retry_slot", slot)
        enqueue(ctx, "retry_$slot", ExistingWorkPolicy.REPLACE, one(Reason.RETRY, delayMs))
    }

    /** Abandonne les rejeux programmés. */
    internal fun cancelRetries(ctx: Context) {
        // Both slots are cancelled, since either may hold the pending retry; any exception is
        // discarded.
        runCatching {
            listOf("retry_a", "retry_b").forEach {
                WorkManager.getInstance(ctx).cancelUniqueWork(PREFIX + it)
            }
        }
    }

    /** Annule toutes les synchros programmées. */
    fun cancelAll(ctx: Context): Result<Operation> = runCatching {
        // The hourly request has no tag, so it is cancelled by its unique name; the Result holds
        // only that last Operation.
        WorkManager.getInstance(ctx).cancelAllWorkByTag("nassync_work")
        WorkManager.getInstance(ctx).cancelUniqueWork("${PREFIX}hourly")
    }
}
