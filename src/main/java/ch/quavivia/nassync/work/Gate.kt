package ch.quavivia.nassync.work

import android.content.Context
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.policy.Blocked
import ch.quavivia.nassync.policy.NetState
import ch.quavivia.nassync.policy.Plan
import ch.quavivia.nassync.policy.PowerOptions
import ch.quavivia.nassync.policy.PowerRules
import ch.quavivia.nassync.policy.PowerState
import ch.quavivia.nassync.policy.PowerStop
import ch.quavivia.nassync.policy.Retry
import ch.quavivia.nassync.policy.SyncLevel
import ch.quavivia.nassync.settings.NasStore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Les verdicts du cerveau, calculés une fois pour tout le monde : tous les
 * déclencheurs appellent les mêmes fonctions.
 */
object Gate {
    // Verrou global : une seule synchro à la fois, quel que soit le déclencheur.
    private val lock = AtomicBoolean(false)

    /** Prend le verrou si personne ne travaille; false si déjà pris. */
    fun tryLock(): Boolean = lock.compareAndSet(false, true)

    /** Relâche le verrou. */
    fun unlock() = lock.set(false)

    /**
     * Le verdict complet avant une passe : Skip(busy) si quelqu'un travaille
     * déjà, le verdict réseau, puis la politique énergie (report).
     */
    fun check(
        ctx: Context,
        store: NasStore,
        manual: Boolean,
        busy: String? = null,
        online: Boolean = false,
        force: Boolean = false
    ): GateResult {
        // Checked before anything is read, so a pass already in progress is skipped without
        // consulting the network or the store; why is null here.
        if (busy != null) return GateResult.Skip(null, busy)
        val settings = store.settings()
        val net = plan(ctx, store, manual, online, force)
        if (!net.any) {
            // A plan with no route reports its NAS block, or OFF when it gives none.
            val why = net.nas ?: Blocked.OFF
            val msg = "Synchro reportée : ${why.name.lowercase()} " +
                "(cran ${settings.effectiveLevel}, réseau ${NetState.facts(ctx).signature})"
            // A manual request logs the deferral as info so the user sees it; automatic triggers
            // log at debug.
            if (manual) NasLog.i("sync", msg) else NasLog.d("sync", msg)
            return GateResult.Skip(why)
        }
        // Manuel force : un geste volontaire ne se soumet pas à la batterie.
        if (!manual) {
            // A null result means power allows the start; anything else defers the pass.
            val later = PowerRules.beforeStart(
                PowerState.read(ctx),
                PowerOptions(settings.notWhenLow, settings.chargingOnly)
            )
            if (later != null) {
                NasLog.d("sync", "Synchro reportée : ${later.name.lowercase()}")
                // The 15 minutes armed here must match the delayMin returned in Later.
                Triggers.retry(ctx, 15 * 60_000L)
                return GateResult.Later(later, 15)
            }
        }
        return GateResult.Go
    }

    /** Le verdict réseau seul. */
    fun plan(
        ctx: Context,
        store: NasStore,
        manual: Boolean,
        online: Boolean,
        force: Boolean = false
    ): Plan {
        val settings = store.settings()
        return SyncLevel.plan(
            settings.effectiveLevel, NetState.facts(ctx),
            manual, online, force, settings.addresses
        )
    }

    /**
     * La politique énergie pendant un transfert en cours : arrête le travail
     * et programme sa reprise.
     */
    fun duringTransfer(ctx: Context, store: NasStore, heavy: Boolean = false): PowerStop? {
        val settings = store.settings()
        val stop = PowerRules.during(
            PowerState.read(ctx),
            PowerOptions(settings.notWhenLow, settings.chargingOnly),
            heavy
        ) ?: return null
        // Heavy transfers wait 30 minutes before resuming; others wait 15.
        val delayMin = if (heavy) 30 else 15
        NasLog.w("sync", "Transfert arrêté (${stop.name.lowercase()}) : reprise dans $delayMin min")
        Triggers.retry(ctx, delayMin * 60_000L)
        return stop
    }

    /**
     * Le NAS est injoignable : note le début de la panne et programme un nouvel essai.
     */
    fun onUnreachable(ctx: Context, store: NasStore): Long {
        val now = System.currentTimeMillis()
        // Only the first failure of an outage stamps down_since; 0 means no outage, so later
        // failures keep the original start.
        val since = store.long("down_since", 0L).takeIf { it > 0 } ?: now.also {
            store.putLong("down_since", it)
        }
        // The delay is derived from how long the NAS has been down, not from this single failure.
        val delay = Retry.nextDelayMs(since, now)
        // Absolute instant, e.g. now plus 10 minutes; 0 means no retry pending.
        store.putLong("next_try_at", now + delay)
        Triggers.retry(ctx, delay)
        NasLog.d("sync", "NAS injoignable depuis ${(now - since) / 60_000} min : nouvel essai dans ${delay / 60_000} min")
        return delay
    }

    /**
     * Le NAS a répondu : clôture le temps de descente, enregistre la
     * URL qui a marché pour la signature réseau courante, annule les essais en attente.
     */
    fun onContact(ctx: Context, store: NasStore, activeUrl: String?) {
        // Zeroing down_since makes the next failure begin a new outage.
        store.putLong("down_since", 0L)
        store.putLong("next_try_at", 0L)
        store.putLong("contact_at", System.currentTimeMillis())
        Triggers.cancelRetries(ctx)
        if (activeUrl != null) {
            // The URL is remembered per network signature, so each network keeps its own preferred
            // address.
            store.setPreferredUrl(NetState.facts(ctx).signature, activeUrl)
        }
    }

    /**
     * Remet à zéro le cycle d'essais : le prochain échec repart d'une nouvelle
     * panne, pas de la fenêtre accumulée.
     */
    fun resetRetries(ctx: Context) {
        // Without a store, only the pending retries are cancelled; the saved outage fields stay as
        // they are.
        val s = Triggers.store
        if (s != null) {
            s.putLong("down_since", 0L)
            s.putLong("next_try_at", 0L)
        }
        Triggers.cancelRetries(ctx)
    }

    // --- Signaux que la vie courante affiche ------------------------------

    /**
     * Pur : un contact (date) est récent si sa distance à l'instant est dans
     * [0 ; fenêtre] — une date future (horloge reculée) ne compte pas.
     */
    fun recent(contactAt: Long, now: Long, withinMs: Long = 15 * 60_000L): Boolean =
        contactAt > 0L && (now - contactAt) in 0L..withinMs

    /** Le NAS a répondu il y a moins de 15 minutes. */
    fun reachedRecently(store: NasStore): Boolean =
        recent(store.long("contact_at", 0L), System.currentTimeMillis())

    /** Instant de descente du NAS (0 = joignable). */
    fun downSince(store: NasStore): Long = store.long("down_since", 0L)
    /** Instant du prochain essai, 0 = aucun. */
    fun nextTryAt(store: NasStore): Long = store.long("next_try_at", 0L)
    /** Mode « en attente d'un NAS qui revient ». */
    fun waiting(store: NasStore): Boolean =
        Retry.isWaiting(downSince(store), System.currentTimeMillis())
}
