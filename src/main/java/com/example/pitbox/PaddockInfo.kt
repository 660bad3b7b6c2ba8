/*
 * Chooses which track day the paddock panel shows and works out its status from the current
 * instant. compute turns `now` into a local date and time in the given zone, then picks today's
 * day, else the nearest day within 14 days, else the latest past day. prep and trackOver supply
 * the preparation and end-of-track state. Dates and times that fail to parse are skipped instead
 * of thrown, and the caller's sessionsOf lookup supplies the sessions.
 */
package com.example.pitbox

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Reines (UI-freies) Kernstück der Paddock-Übersicht. */
object PaddockInfo {

    enum class Mode { TODAY, SOON, PAST }

    /** Ergebnis von [compute]. */
    data class Info(
        val day: TrackDay?,
        val mode: Mode,
        val daysTo: Int = 0,
        val next: PlanItem? = null,
        val onTrackEndMs: Long? = null, // now + timerLeftMs
        val tempDue: Boolean = false,
        val coldDue: Boolean = false,
        val best: Pair<Long, Int>? = null, // ms @ session number
        val sessions: Int = 0,
        val prepDone: Int = 0,
        val prepTotal: Int = 0,
        val nextTask: PrepTask? = null,
        val taskLate: Boolean = false,
    )

    /** Vorbereitungsstand eines Termins, gelöschte Aufgaben zählen nicht mit.
     *  Liefert (erledigt, gesamt, nächste offene Aufgabe mit Verspätungs-Flag). */
    fun prep(d: TrackDay, today: LocalDate): Triple<Int, Int, Pair<PrepTask, Boolean>?> {
        /**
         * Tasks with a deletedAt are left out of both the done count and the total.
         */
        val live = d.prep.filter { it.deletedAt == null }
        /**
         * If the day's date cannot be parsed, the counts are still returned, but no next task is
         * chosen because no due date can be worked out.
         */
        val d0 = runCatching { LocalDate.parse(d.date) }.getOrNull()
            ?: return Triple(live.count { it.done }, live.size, null)
        /**
         * The next open task is the one with the earliest due date, which is the event date minus
         * daysBefore. A task with daysBefore 3 comes before one with 1. On equal due dates,
         * thenByDescending puts high tasks (true) first.
         */
        val next = live.filter { !it.done }
            .minWithOrNull(
                compareBy<PrepTask> { d0.minusDays(it.daysBefore.toLong()) }
                    .thenByDescending { it.high },
            )
        /**
         * A task is late only if its due date is strictly before today, so a task due today is not
         * late.
         */
        return Triple(live.count { it.done }, live.size, next?.let { it to d0.minusDays(it.daysBefore.toLong()).isBefore(today) })
    }

    /** Streckenblock vorbei? 15 min Nachlauf nach `trackEnd`. */
    fun trackOver(day: TrackDay, time: LocalTime): Boolean {
        val end = runCatching { LocalTime.parse(day.trackEnd) }.getOrNull() ?: return false
        // At or after end plus 15 minutes counts as over: with trackEnd 17:00, the block is over
        // from 17:15. An end time that cannot be parsed means the block is never over.
        return !time.isBefore(end.plusMinutes(15))
    }

    /**
     * Welcher Termin ist die Bühne des Panels? Heute → TODAY, sonst der nächste
     * Termin innerhalb von 14 Tagen → SOON, sonst der letzte vergangene → PAST.
     */
    fun compute(
        days: List<TrackDay>,
        sessionsOf: (dayId: String) -> List<TrackSession>,
        now: Long,
        zone: ZoneId,
        timerLeftMs: Long? = null,
        recording: Boolean = false,
    ): Info {
        val nowDt = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
        val today = nowDt.toLocalDate()
        // If several days share today's date, the first in list order wins.
        val td = days.firstOrNull { computeDate(it) == today }

        if (td == null) {
            // The window runs from tomorrow through today plus 14 days, both included.
            val soon = days.mapNotNull { d -> computeDate(d)?.let { d to it } }
                .filter { (_, dd) -> dd.isAfter(today) && !dd.isAfter(today.plusDays(14)) }
                .minByOrNull { (_, dd) -> dd }
            if (soon != null) {
                val (sd, sdDate) = soon
                val (pd, pt, pn) = prep(sd, today)
                val daysTo = ChronoUnit.DAYS.between(today, sdDate).toInt()
                val t0 = nowDt.toLocalTime()
                // Nur die Plan-Slots, die relativ zum Termin auf heute fallen.
                val next = sd.plan
                    .filter { it.dayOffset == -daysTo }
                    .mapNotNull { p -> computeT(p)?.let { p to it } }
                    .filter { (_, t) -> t.isAfter(t0) }
                    .minByOrNull { (_, t) -> t }?.first
                return Info(day = sd, mode = Mode.SOON, daysTo = daysTo, next = next, prepDone = pd, prepTotal = pt, nextTask = pn?.first, taskLate = pn?.second == true)
            }
            // The latest day is picked by comparing raw date strings; only days whose date parsed
            // as an ISO date reach this step.
            val last = days.filter { computeDate(it)?.isBefore(today) == true }
                .maxByOrNull { it.date }
            return Info(
                day = last, mode = Mode.PAST,
                best = last?.let { bestOf(sessionsOf(it.id)) },
                sessions = last?.let { sessionsOf(it.id).size } ?: 0,
            )
        }

        val ss = sessionsOf(td.id)
        val t0 = nowDt.toLocalTime()
        // After the track block ends, today falls back to the PAST summary, but only while no
        // timer runs and nothing is recording.
        if (trackOver(td, t0) && timerLeftMs == null && !recording) {
            return Info(day = td, mode = Mode.PAST, best = bestOf(ss), sessions = ss.size)
        }
        val j = td.plan.filter { it.dayOffset == 0 }
        val next = j.mapNotNull { p -> computeT(p)?.let { p to it } }
            .filter { (_, t) -> t.isAfter(t0) }
            .minByOrNull { (_, t) -> t }?.first
        val first0 = j.mapNotNull { computeT(it) }.minOrNull()
        // Warm-up is 30 minutes before today's earliest parsable slot, or 08:30 when there is
        // none.
        val warmUp = first0?.minusMinutes(30) ?: LocalTime.of(8, 30)
        // Also true when there are no readings at all, because all on an empty list returns true.
        val tempDue = !t0.isBefore(warmUp) && t0.isBefore(LocalTime.of(18, 0)) &&
            td.trackTemps.all { now - it.atMs >= 60 * 60_000L }
        // Due from 30 minutes before the next slot, and only when that slot's kind is "session".
        // The result is dropped further down while a timer is running.
        val coldDue = next?.takeIf { it.kind == "session" }?.let { computeT(it) }?.let { t ->
            !t0.isBefore(t.minusMinutes(30))
        } ?: false
        val (pd, pt, pn) = prep(td, today)
        return Info(
            day = td, mode = Mode.TODAY, next = next,
            onTrackEndMs = timerLeftMs?.let { now + it },
            tempDue = tempDue, coldDue = coldDue && timerLeftMs == null,
            best = bestOf(ss), sessions = ss.size,
            prepDone = pd, prepTotal = pt, nextTask = pn?.first, taskLate = pn?.second == true,
        )
    }

    private fun computeDate(d: TrackDay): LocalDate? = runCatching { LocalDate.parse(d.date) }.getOrNull()
    private fun computeT(p: PlanItem): LocalTime? = runCatching { LocalTime.parse(p.time) }.getOrNull()

    /**
     * Sessions without a bestLap are ignored. The result is the fastest lap with its session
     * number, or null if no lap exists.
     */
    private fun bestOf(ss: List<TrackSession>): Pair<Long, Int>? =
        ss.mapNotNull { s -> s.bestLap?.let { it to s.number } }.minByOrNull { it.first }
}
