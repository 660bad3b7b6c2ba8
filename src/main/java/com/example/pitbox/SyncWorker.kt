/*
 * WorkManager runs this worker for each sync pass and reads four inputs: the reason, the manual
 * flag, the pass number (default 1) and force. It stops early, returning success, in four cases:
 * the NAS library is not ready, the NAS is not configured, syncing is paused for an automatic run,
 * or an automatic first pass comes too soon after the last sync. Otherwise it tries the Gate lock
 * and asks Gate.check whether to go. On Go it runs the primary pass, then each online service,
 * reports to NasStatus and ManualReport, and may enqueue the next pass. Every return in doWork is
 * Result.success; failures are recorded, not retried.
 */
package com.example.pitbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.policy.NetState
import ch.quavivia.nassync.status.HealthRules
import ch.quavivia.nassync.status.ManualReport
import ch.quavivia.nassync.status.NasStatus
import ch.quavivia.nassync.work.Gate
import ch.quavivia.nassync.work.GateResult
import ch.quavivia.nassync.work.Reason
import ch.quavivia.nassync.work.Triggers
import java.util.concurrent.CancellationException

/**
 * The sync work that Triggers enqueues (handed to Nas.install): goes through Gate, runs the pass
 * to the NAS (or the primary online service) and then to each online service, and reports to
 * NasStatus, ManualReport, Prefs and the notifications.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * WorkManager asks for this when the work runs in the foreground; the notification comes from
     * Notifier.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = Notifier.syncForeground(applicationContext)

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val reason = Reason.of(inputData.getString(Triggers.KEY_REASON))
        val manual = inputData.getBoolean(Triggers.KEY_MANUAL, false)
        val pass = inputData.getInt("pass", 1)
        val force = inputData.getBoolean("force", false)
        Triggers.started(reason)
        // Success rather than failure here, so WorkManager does not retry a sync that cannot be
        // set up.
        if (!Nas.ready || !Prefs.nasConfigured) return Result.success()
        // This runs before the pause check, so it runs even for a paused automatic run.
        Nas.flushPending()
        if (Prefs.syncPaused && !manual) return Result.success()
        // Only automatic first passes are throttled; manual runs and follow-up passes (pass 2 and
        // up) skip tooSoon.
        if (!manual && pass == 1 && SyncScheduler.tooSoon(System.currentTimeMillis(), Prefs.lastSyncAt, reason)) {
            RunLog.d("sync", "Synchro ${reason.name.lowercase()} ignorée : dernière synchro il y a moins de 2 min")
            return Result.success()
        }
        val online = Prefs.cloudConfigured
        // When another worker holds the lock, the run still reaches Gate.check, which gets "sync"
        // as its busy argument instead of null; the finally then leaves the running flags and the
        // lock alone.
        val locked = Gate.tryLock()
        try {
            val net = NetState.facts(ctx)
            when (val g = Gate.check(ctx, Nas.store, manual, if (locked) null else "sync", online, force)) {
                is GateResult.Skip -> {
                    // Only one note is given, in this order of priority: busy, then no network,
                    // then the blocked reason.
                    if (g.busy != null) ManualReport.note(ManualReport.Note.BUSY)
                    else if (!net.connected) ManualReport.note(ManualReport.Note.NO_NETWORK)
                    else {
                        // A null why gives an empty line list, so the report is finished with no
                        // lines.
                        val line = g.why?.let { ManualReport.blockedLine(Presence.destName("nas"), it) }
                        ManualReport.finish(ManualReport.Result(listOfNotNull(line), ManualReport.vpnUseful(line, net)))
                    }
                    return Result.success()
                }
                is GateResult.Later -> {
                    ManualReport.note(ManualReport.Note.LATER)
                    return Result.success()
                }
                GateResult.Go -> {}
            }
            RunLog.d("sync", "Synchro ${reason.name.lowercase()} (passe $pass${if (manual) ", manuelle" else ""})")
            SyncState.running.value = true
            NasStatus.running.value = true
            // In the plan, a non-null nas or online value is the reason that destination is
            // blocked.
            val plan = Gate.plan(ctx, Nas.store, manual, online, force)
            val lines = mutableListOf<ManualReport.Line>()
            val written = mutableListOf<String>()
            var more = false

            // Primary destination: the NAS, or the first online service when that is the kind.
            val primary = Presence.destName("nas")
            var nasResult: NasResult? = null
            // A blocked primary leaves nasResult null, so NasStatus.report below is skipped for
            // this run.
            if (plan.nas != null) lines += ManualReport.blockedLine(primary, plan.nas)
            else {
                // more is set only when runPass returns normally; a thrown pass leaves it false
                // and ends the chain.
                val r = attempt { more = SyncEngine.runPass(ctx) }
                nasResult = r
                Prefs.recordSync(r.key)
                lines += line(primary, r)
                if (r == NasResult.Ok) {
                    written += primary
                    Nas.clearProblem()
                } else {
                    RunLog.w("sync", "Synchro vers $primary pas faite : $r")
                    // An unreachable NAS goes to Gate.onUnreachable; every other failure becomes a
                    // health notification.
                    if (r is NasResult.Unreachable) Gate.onUnreachable(ctx, Nas.store)
                    else Nas.notifyFor(HealthRules.problemOf(r))
                }
            }

            // Online services beside the NAS; they mirror our data once the NAS pass merged it.
            var cloudFailed = false
            // Services run in the order of Prefs.cloudServices; a failure in one does not stop the
            // next.
            if (plan.online == null) for (sv in Prefs.cloudServices()) {
                // Automatic runs stop before the next service once Gate.duringTransfer objects;
                // manual runs carry on.
                if (!manual && Gate.duringTransfer(ctx, Nas.store) != null) break
                val name = Presence.destName(sv.id)
                // The flag is false both when the NAS pass failed and when it was blocked.
                val r = attempt { SyncEngine.runCloudPass(ctx, sv, nasResult == NasResult.Ok) }
                Prefs.cloudResult(r.key)
                lines += line(name, r)
                if (r == NasResult.Ok) written += name
                else {
                    cloudFailed = true
                    RunLog.w("sync", "Synchro vers $name pas faite : $r")
                }
            }

            // partial is true if any online service failed; dest lists only the destinations that
            // ended Ok.
            if (nasResult != null) {
                NasStatus.report(nasResult, partial = cloudFailed, dest = written)
            }
            // lines always starts with the primary's line, blocked or attempted, so vpnUseful
            // judges the primary.
            ManualReport.finish(ManualReport.Result(lines, ManualReport.vpnUseful(lines.firstOrNull(), net)))
            // The chain goes on while the engine says more remains, up to MAX_PASSES.
            if (more && pass < SyncScheduler.MAX_PASSES) SyncScheduler.runNow(ctx, manual, pass + 1, force)
            return Result.success()
        } finally {
            // Only the worker holding the lock owns the running state.
            if (locked) {
                SyncState.running.value = false
                NasStatus.running.value = false
                // The running flags are cleared before the lock is released.
                Gate.unlock()
            }
        }
    }

    /** Runs one destination's pass; its outcome as a NasResult. */
    private suspend fun attempt(block: suspend () -> Unit): NasResult = try {
        block()
        NasResult.Ok
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch, or a cancelled work would be recorded
        // as Failed instead of stopping.
        throw e
    } catch (e: NasException) {
        // NasException already carries its NasResult (for example Unreachable), which is used as
        // is.
        e.result
    } catch (e: Exception) {
        // Any other exception becomes Failed with its class name, e.g. an IOException gives
        // Failed("IOException").
        NasResult.Failed(e.javaClass.simpleName)
    }

    /**
     * The report line: Ok maps to OK with an empty detail, Unreachable to OUT_OF_REACH and
     * anything else to ERROR, both with the result's key as detail.
     */
    private fun line(name: String, r: NasResult) = ManualReport.Line(
        name,
        when {
            r == NasResult.Ok -> ManualReport.Outcome.OK
            r is NasResult.Unreachable -> ManualReport.Outcome.OUT_OF_REACH
            else -> ManualReport.Outcome.ERROR
        },
        if (r == NasResult.Ok) "" else r.key,
    )
}
