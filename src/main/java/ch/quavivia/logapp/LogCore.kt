package ch.quavivia.logapp

import java.time.Instant
import java.time.ZoneId

/**
 * Noyau du journal : niveau réglé avec sa remise au niveau 2 après 24 h,
 * écriture journalière, avis des lignes perdues et ligne de démarrage.
 * Le niveau réglé et les compteurs passent par le [LogSink] (meta).
 * Les appels sont sérialisés.
 */
class LogCore(
    private val sink: LogSink,
    private val filter: LogFilter = LogFilter(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Lignes d'en-tête écrites en tête de chaque fichier du jour. */
    private val header: () -> List<String> = { emptyList() },
    /** Cache mémoire des dernières lignes. */
    val ring: LogRing = LogRing(),
) {
    private val lock = Any()
    // Days whose header was already considered in this process. It is never cleared, so it grows
    // by one entry per logged day.
    private val headerDone = HashSet<String>()
    // Held only in memory, so after a restart the same full day can get one more notice.
    private val fullNoticeDone = HashSet<String>()

    /** Niveau réglé effectif (remise à 2 après 24 h). */
    fun setting(): Int = synchronized(lock) { effectiveSetting(clock()) }

    /** Nouveau niveau réglé (écriture immédiate dans le réglage). */
    fun setSetting(level: Int) = synchronized(lock) {
        sink.setMeta(LEVEL, LogLevel.clampSetting(level).toString())
        sink.setMeta(LEVEL_SINCE, clock().toString())
    }

    /**
     * Noté au démarrage de l'appli : le fichier du jour d'ABORD (avec son
     * en-tête), puis l'avis éventuel des lignes perdues d'hier, puis la ligne
     * de démarrage. Les compteurs persistent dans le meta.
     */
    fun start() = synchronized(lock) {
        val now = clock()
        val today = LogFormat.day(now, zone)
        // The header is written here even when the start line below is skipped: at setting 1, INFO
        // is not written.
        ensureHeader(today)

        // Yesterday is taken on the zone's calendar, so a 23- or 25-hour day at a clock change
        // still gives the previous date.
        val yesterday = LogFormat.day(
            Instant.ofEpochMilli(now).atZone(zone).minusDays(1).toInstant().toEpochMilli(), zone
        )
        val dropped = sink.meta(DROPPED + yesterday)?.toIntOrNull() ?: 0
        if (dropped > 0) {
            // The counter is reset before the notice, so it is reported once. Only yesterday is
            // checked, so drops from older days are never reported.
            sink.setMeta(DROPPED + yesterday, "0")
            logLocked(LogLevel.AVERT, "journal", "$dropped lignes non écrites hier", now)
        }

        // A missing or unreadable count is taken as 0. For example, the third launch of a day logs
        // "démarrage #3".
        val starts = (sink.meta(STARTS + today)?.toIntOrNull() ?: 0) + 1
        sink.setMeta(STARTS + today, starts.toString())
        logLocked(LogLevel.INFO, "appli", "démarrage #$starts", now)
    }

    fun log(level: LogLevel, category: String, text: String) = synchronized(lock) {
        logLocked(level, category, text, clock())
    }

    fun log(level: LogLevel, category: String, error: Throwable) =
        log(level, category, filter.exception(error))

    private fun logLocked(level: LogLevel, category: String, text: String, now: Long) {
        // Computed before anything is written, because it may append the 24 h reset line, which
        // then comes before this one.
        val setting = effectiveSetting(now)
        val line = LogFormat.line(now, level, category, filter.clean(text), zone)
        // Le cache reçoit les lignes jusqu'au niveau 3, quels que soient le
        // réglage et la taille du fichier.
        if (level.minSetting <= 3) ring.add(line)
        writeLine(level, setting, line, now)
    }

    private fun writeLine(level: LogLevel, setting: Int, line: String, now: Long) {
        val day = LogFormat.day(now, zone)
        val bytes = sink.dayBytes(day)
        when (LogPolicy.decide(level, setting, bytes)) {
            LogPolicy.Decision.SKIP_LEVEL -> Unit
            LogPolicy.Decision.WRITE -> {
                ensureHeader(day)
                sink.append(day, line + "\n")
            }
            LogPolicy.Decision.DROP_FULL -> {
                val key = DROPPED + day
                // Every dropped line is counted, even after the notice stops, and start() reports
                // the total the next day.
                sink.setMeta(key, ((sink.meta(key)?.toIntOrNull() ?: 0) + 1).toString())
                // Avis unique de remplissage par jour, tant que le fichier
                // reste sous le double du quota ; au-delà, rien n'est écrit.
                if (day !in fullNoticeDone && bytes < 2 * LogPolicy.capBytes(setting)) {
                    fullNoticeDone.add(day)
                    ensureHeader(day)
                    sink.append(
                        day, LogFormat.line(
                            now, LogLevel.AVERT, "journal",
                            "journal plein à ${LogFormat.hourMinute(now, zone)}", zone
                        ) + "\n"
                    )
                }
            }
        }
    }

    private fun ensureHeader(day: String) {
        // add() is false for a day already seen, so the file size is checked at most once per day.
        if (!headerDone.add(day)) return
        // A file that already has content, for example after a restart, never gets a second header
        // block.
        if (sink.dayBytes(day) > 0) return
        val lines = header()
        if (lines.isNotEmpty()) {
            sink.append(day, lines.joinToString("") { "# ${LogFormat.singleLine(filter.clean(it))}\n" })
        }
    }

    /** Niveau effectif : après 24 h au-dessus d'Info, retour à Info. */
    private fun effectiveSetting(now: Long): Int {
        val set = LogLevel.clampSetting(sink.meta(LEVEL)?.toIntOrNull() ?: LogLevel.DEFAULT_SETTING)
        if (set < 3) return set // au-dessous de Détails : aucune remise à prévoir
        // A missing timestamp is taken as now, so no reset happens without a stored one.
        val since = sink.meta(LEVEL_SINCE)?.toLongOrNull() ?: now
        // DAY_MS is 86,400,000 ms. A level set at 10:00 still holds at 09:59 the next day and
        // falls back from 10:00.
        if (now - since < DAY_MS) return set
        // Stored before the notice, so the next call sees 2 and the notice is written once. It
        // bypasses LogPolicy, so it is written even when the day's file is full.
        sink.setMeta(LEVEL, "2")
        sink.setMeta(LEVEL_SINCE, now.toString())
        val line = LogFormat.line(
            now, LogLevel.INFO, "journal",
            "niveau $set remis au niveau ${LogLevel.DEFAULT_SETTING} après 24 h", zone
        )
        ring.add(line)
        val day = LogFormat.day(now, zone)
        ensureHeader(day)
        sink.append(day, line + "\n")
        return LogLevel.DEFAULT_SETTING
    }

    companion object {
        const val DAY_MS = 24L * 3_600_000L
        private const val LEVEL = "level"
        private const val LEVEL_SINCE = "levelSince"
        private const val DROPPED = "dropped:"
        private const val STARTS = "starts:"
    }
}
