package com.example.pitbox

import androidx.compose.ui.graphics.Color
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.work.Gate

/**
 * Gesamtstatus der App: Ampel + Gruende. Rot = Backup tut nachweislich
 * nicht (Sync-Fehler, Ziel voll, App-Crash, Fehler im Log); orange =
 * Sync pausiert, nie verbunden, lange kein Kontakt, Speicher knapp,
 * Warnung im Log; sonst gruen.
 */
object AppStatus {
    const val GREEN = 0
    const val ORANGE = 1
    const val RED = 2

    private const val DAY = 86_400_000L
    private const val HOUR = 3_600_000L

    /** ab wann ein Offline-Ziel ohne Kontakt als "lange nicht gesehen" gilt */
    const val NAS_UNSEEN_MS = 14 * DAY
    /** ein Online-Ziel, das so lange in Folge nicht erreichbar ist, wird orange */
    const val ONLINE_DOWN_MS = HOUR

    /** Belegung in Prozent: ab SPACE_ORANGE orange, ab SPACE_RED rot */
    const val SPACE_ORANGE = 80
    const val SPACE_RED = 95

    data class State(val level: Int, val reasons: List<Int>)

    /** Darstellung eines Ziels: Stufe, Grund, Belegung */
    data class DestLine(val level: Int, val reason: Int, val pct: Int?)

    /** Zustand eines Backup-Ziels, aus dem compute() und destLines() ihre Gruende ableiten */
    data class Dest(
        val online: Boolean,
        val result: String,
        val lastOkAt: Long,
        val downSince: Long = 0L,
        val usedPct: Int? = null,
    )

    data class Backup(val red: List<Int>, val orange: List<Int>, val hint: Boolean)

    /**
     * Backup-Zustand aus allen Zielen. Jedes Ziel wird nach seiner
     * eigenen Erreichbarkeit beurteilt.
     */
    fun backupState(dests: List<Dest>, paused: Boolean, now: Long): Backup {
        /**
         * With no destinations there are no reasons, only the hint, so compute() shows green with
         * the backup hint unless crash or log reasons apply.
         */
        if (dests.isEmpty()) return Backup(emptyList(), emptyList(), hint = true)
        val red = mutableListOf<Int>()
        val orange = mutableListOf<Int>()
        for (d in dests) {
            val onl = d.online
            when (d.result) {
                "failed" -> red += if (onl) R.string.l352_on_failed else R.string.status_failed
                "auth" -> red += if (onl) R.string.l352_on_auth else R.string.status_auth
                "cert" -> red += if (onl) R.string.l352_on_cert else R.string.status_cert
                "full" -> red += if (onl) R.string.l352_on_full else R.string.l352_nas_full
                else -> {}
            }
            val pct = d.usedPct
            if (pct != null) {
                // At 95 % or more this adds the same reason as result "full", e.g. "full" with 97
                // % still yields only one entry after distinct().
                if (pct >= SPACE_RED) red += if (onl) R.string.l352_on_full else R.string.l352_nas_full
                else if (pct >= SPACE_ORANGE) {
                    orange += if (onl) R.string.l352_on_space else R.string.l352_nas_space
                }
            }
            // The online branch only excludes the offline checks below: an offline destination
            // that never connected and has no result code stays green.
            if (onl) {
                // A downSince of 0 means no outage start is known, so no down reason is added
                // however long the destination has been unreachable.
                if (d.result == "unreachable" && d.downSince > 0L &&
                    now - d.downSince >= ONLINE_DOWN_MS
                ) orange += R.string.l352_on_down
                // "nie verbunden" nur ohne bekannten Ergebniscode
                if (d.result == "" && d.lastOkAt <= 0L) orange += R.string.l352_on_never
            } else if (d.lastOkAt <= 0L) {
                // noch nie verbunden: nur mit Ergebniscode orange, sonst bleibt es gruen
                if (d.result != "") orange += R.string.status_never
            } else if (now - d.lastOkAt > NAS_UNSEEN_MS) {
                orange += R.string.l352_nas_unseen
            }
        }
        if (paused) orange += R.string.status_paused
        /**
         * distinct() keeps the first-seen order, so destLines() reports the first red reason
         * found, or else the first orange one.
         */
        return Backup(red.distinct(), orange.distinct(), false)
    }

    /**
     * Erinnerung ans Backup: nur wenn `none`, nicht waehrend der Fahrt
     * und nicht zweimal im selben Monat.
     */
    fun remindBackup(none: Boolean, lastMonth: String, month: String, driving: Boolean): Boolean =
        none && !driving && lastMonth != month

    /**
     * Log-Stufe fuer ein Ziel: WARN, solange es auffaellig ist, sonst
     * INFO -- jeweils nur, wenn sich der Schluessel geaendert hat.
     */
    enum class DownLog { NONE, INFO, WARN }

    fun downLog(d: Dest, now: Long, key: Long, infoKey: Long, warnKey: Long): DownLog {
        // Pause is passed as false, so pausing alone never turns a destination to WARN. Any orange
        // reason counts like red here. Matching keys return NONE, so each state is logged once per
        // key.
        val red = backupState(listOf(d), false, now).let { it.red.isNotEmpty() || it.orange.isNotEmpty() }
        return if (red) (if (warnKey != key) DownLog.WARN else DownLog.NONE)
               else (if (infoKey != key) DownLog.INFO else DownLog.NONE)
    }

    /**
     * Je Ziel eine Stufe, ein Grund und die Belegung, nach denselben
     * Regeln wie compute().
     */
    fun destLines(dests: List<Dest>, now: Long): List<DestLine> = dests.map { d ->
        val st = backupState(listOf(d), false, now)
        val level = if (st.red.isNotEmpty()) RED else if (st.orange.isNotEmpty()) ORANGE else GREEN
        // A green destination still gets a reason: away, never connected or ok, checked in that
        // order.
        val reason = st.red.firstOrNull() ?: st.orange.firstOrNull() ?: when {
            d.result == "unreachable" -> R.string.l355_away
            d.lastOkAt <= 0L -> R.string.l355_never
            else -> R.string.l355_ok
        }
        DestLine(level, reason, d.usedPct)
    }

    fun dests(now: Long): List<Dest> {
        val out = mutableListOf<Dest>()
        if (Prefs.nasConfigured) {
            // nur die Art "nas" gilt als Offline-Ziel
            val online = Prefs.nasKind != "nas"
            // If the lookup throws, 0 disables the one-hour down check for this destination.
            val down = try { Gate.downSince(Nas.store) } catch (_: Throwable) { 0L }
            // Without a storage reading, or with used plus free equal to zero, there is no
            // percentage and no space check.
            val pct = if (Prefs.storeAt > 0L)
                StorageUse.pct(Prefs.storeUsed, Prefs.storeFree)
                    .takeIf { Prefs.storeUsed + Prefs.storeFree > 0L }
            else null
            out += Dest(online, Prefs.lastSyncResult, Prefs.lastSyncAt, down, pct)
        }
        if (Prefs.cloudConfigured) {
            val res = Prefs.cloudLastResult.value
            val last = Prefs.cloudLastOk.longValue
            val pct = if (BackupRoutes.cloudAt > 0L &&
                BackupRoutes.cloudUsed + BackupRoutes.cloudFree > 0L
            ) StorageUse.pct(BackupRoutes.cloudUsed, BackupRoutes.cloudFree) else null
            // Cloud: bei "unreachable" zaehlt die Ausfallzeit ab dem letzten Erfolg
            val cdown = if (res == "unreachable" && last > 0L) last else 0L
            out += Dest(true, res, last, cdown, pct)
        }
        return out
    }

    fun compute(now: Long = System.currentTimeMillis()): State {
        val red = mutableListOf<Int>()
        val orange = mutableListOf<Int>()
        val ack = Prefs.statusAckAt
        val b = backupState(dests(now), Prefs.syncPaused, now)
        red.addAll(b.red)
        orange.addAll(b.orange)

        val crash = Prefs.lastCrashAt
        // Crashes and log entries count only if newer than the last acknowledgement: crashes for a
        // day, log entries for an hour.
        if (crash > ack && now - crash < DAY) red += R.string.status_crash
        val err = RunLog.lastErrorAt.longValue
        if (err > ack && now - err < HOUR) red += R.string.status_log_error
        val warn = RunLog.lastWarnAt.longValue
        if (warn > ack && now - warn < HOUR) orange += R.string.status_log_warn

        return when {
            // Red lists red reasons first, then orange ones.
            red.isNotEmpty() -> State(RED, red + orange)
            orange.isNotEmpty() -> State(ORANGE, orange)
            else -> State(
                GREEN,
                // gruen ohne Ziel: lokal ok plus Hinweis aufs Backup
                if (b.hint) listOf(R.string.l341_ok_local, R.string.l341_backup_hint)
                else listOf(R.string.status_ok)
            )
        }
    }

    /** Ampelfarbe je Stufe */
    fun color(level: Int): Color = when (level) {
        GREEN -> Color(0xFF2E9E5B)
        ORANGE -> Color(0xFFE8A33D)
        else -> Color(0xFFD93A32)
    }

    /** Ob unter den Gruenden Crash- oder Log-Gruende sind */
    fun hasLogReasons(s: State): Boolean = s.reasons.any {
        it == R.string.status_crash ||
            it == R.string.status_log_error || it == R.string.status_log_warn
    }
}
