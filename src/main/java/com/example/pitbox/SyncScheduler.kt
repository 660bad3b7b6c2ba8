package com.example.pitbox

import android.content.Context

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import ch.quavivia.nassync.work.Gate
import ch.quavivia.nassync.work.Reason
import ch.quavivia.nassync.work.Triggers

object SyncScheduler {

    /** Nombre maximal de passages enchaînés. */
    const val MAX_PASSES = 30

    /** Filet de sécurité : déclencheur horaire. */
    fun schedulePeriodic(ctx: Context) {
        Triggers.hourly(ctx)
        RunLog.d("sync", "Filet de sécurité programmé (toutes les heures)")
    }

    /** Programme un passage à une heure précise (la synchro de fin de journée). */
    fun runAt(ctx: Context, atMs: Long) {
        // A time already past is clamped to a zero delay, so it runs at once. Example: atMs 5 s
        // ago gives delay 0.
        Triggers.custom(ctx, "day_end", (atMs - System.currentTimeMillis()).coerceAtLeast(0), mapOf("pass" to 1))
    }

    /** Politique de planification d'une passe : les passes suivantes de la chaîne
     *  s'ajoutent (APPEND_OR_REPLACE), une passe 1 manuelle remplace (REPLACE),
     *  une passe 1 automatique garde ce qui est posé (KEEP). */
    fun policy(pass: Int, manual: Boolean): ExistingWorkPolicy = when {
        // Later passes append behind the running chain instead of cancelling it.
        pass > 1 -> ExistingWorkPolicy.APPEND_OR_REPLACE
        manual -> ExistingWorkPolicy.REPLACE
        else -> ExistingWorkPolicy.KEEP
    }

    /** Passe 1 = signal (manuel : synchro immédiate, sinon « données changées ») ;
     *  passes ≥ 2 = suite de la chaîne. */
    fun runNow(ctx: Context, manual: Boolean, pass: Int = 1, force: Boolean = false) {
        if (pass > 1) {
            Triggers.custom(ctx, "chain", 0L,
                mapOf("pass" to pass, "manual" to manual, "force" to force), policy(pass, manual))
        } else if (manual) Triggers.syncNow(ctx, mapOf("pass" to 1, "force" to force))
        else Triggers.dataChanged(ctx)
    }

    /** Décision pure « trop tôt ? » : faut-il refuser un déclenchement qui arrive moins de
     *  2 min après la dernière synchro réussie ? Les causes CHANGE et MEDIA ne sont jamais refusées. */
    fun tooSoon(now: Long, lastOk: Long, reason: Reason): Boolean {
        // These two causes bypass the 2-minute guard entirely.
        if (reason == Reason.CHANGE || reason == Reason.MEDIA) return false
        if (lastOk <= 0) return false                        // jamais synchronisé
        val since = now - lastOk
        // A negative gap (lastOk ahead of now) is never refused. Example: 119 999 ms returns true
        // and 120 000 ms returns false.
        return since in 0L until 120_000L
    }

    /** Rafale d'un lot SHARED : un seul [Triggers.dataChanged]. Silence si la synchro des
     *  sauvegardes partagées est coupée, ou si la configuration n'est pas prête. */
    fun runShared(ctx: Context) {
        if (Prefs.wizardDone && Prefs.nasConfigured && !Prefs.syncPaused && BackupRoutes.sharedSync) {
            Triggers.dataChanged(ctx)
        }
    }

    /** Coupe dur : remet les essais de reprise à zéro, puis annule tous les travaux posés. */
    fun stopAll(ctx: Context) {
        Gate.resetRetries(ctx)
        // Any exception from WorkManager is swallowed, so stopAll never throws.
        runCatching { WorkManager.getInstance(ctx).cancelAllWorkByTag("nassync_work") }
    }
}
