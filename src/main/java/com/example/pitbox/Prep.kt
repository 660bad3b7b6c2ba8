package com.example.pitbox

import android.content.Context
import java.time.LocalDate

object Prep {
    /**
     * Holds every value milestoneOf returns for zero or more days, largest first.
     */
    val MILESTONES = listOf(30, 7, 3, 1, 0)

    // (days before, title resource, high)
    private val TEMPLATE: List<Triple<Int, Int, Boolean>> = listOf(
        Triple(30, R.string.prep_t_register, true),
        Triple(30, R.string.prep_t_travel, false),
        Triple(7, R.string.prep_t_tyres, true),
        Triple(7, R.string.prep_t_brakes, true),
        Triple(7, R.string.prep_t_levels, false),
        Triple(7, R.string.prep_t_fluid, true),
        Triple(7, R.string.prep_t_tow, false),
        Triple(3, R.string.prep_t_rules, false),
        Triple(3, R.string.prep_t_charge, false),
        Triple(3, R.string.prep_t_plan, false),
        Triple(1, R.string.prep_t_load, false),
        Triple(1, R.string.prep_t_fuel, false),
        Triple(1, R.string.prep_t_papers, false),
        Triple(1, R.string.prep_t_cold, false),
        Triple(0, R.string.prep_t_briefing, true),
        Triple(0, R.string.prep_t_tracktemp, false),
        Triple(0, R.string.prep_t_firstcold, false),
    )

    fun template(ctx: Context): List<PrepTask> {
        val t = AppLocale.wrap(ctx)
        // All tasks from one template share this single timestamp.
        val now = System.currentTimeMillis()
        return TEMPLATE.map { (days, res, high) ->
            PrepTask(title = t.getString(res), daysBefore = days, updatedAt = now, high = high)
        }
    }

    // Rounds a number of days before the event to its milestone bucket.
    fun milestoneOf(daysBefore: Int): Int = when {
        // Example: 45 -> 30, 12 -> 7, 2 -> 3. Values 3, 1 and 0 stay as they are, and negatives
        // pass through unchanged.
        daysBefore >= 30 -> 30
        daysBefore in 4..29 -> 7
        daysBefore == 2 -> 3
        else -> daysBefore
    }

    // Date n days before the track day, or null if its date can't be parsed.
    fun dueDate(day: TrackDay, n: Int): LocalDate? =
        runCatching { LocalDate.parse(day.date).minusDays(n.toLong()) }.getOrNull()

    /**
     * An unknown day id does nothing.
     */
    fun edit(dayId: String, change: (List<PrepTask>) -> List<PrepTask>) {
        val d = Repo.day(dayId) ?: return
        Repo.saveDay(d.copy(prep = change(d.prep)))
    }

    fun editPlan(ctx: Context, dayId: String, change: (List<PlanItem>) -> List<PlanItem>) {
        val d = Repo.day(dayId) ?: return
        // Stored plans stay ordered by sortKey. Alarms are rescheduled on every edit, whether or
        // not anything changed.
        Repo.saveDay(d.copy(plan = change(d.plan).sortedBy { it.sortKey }))
        PlanAlarms.schedule(ctx)
    }

    // Normalizes "930", "9h30", "9:30" and the like to "HH:mm"; null if invalid.
    fun cleanTime(s: String): String? {
        val d = s.filter { it.isDigit() }
        // With no separator, the last two of three or four digits are minutes, so "930" gives
        // 09:30. Five or more digits, or none, give null.
        val (h, m) = if (':' !in s && 'h' !in s) {
            when (d.length) {
                in 1..2 -> d.toInt() to 0
                in 3..4 -> d.dropLast(2).toInt() to d.takeLast(2).toInt()
                else -> -1 to 0
            }
        } else {
            // A missing or empty minute part counts as zero, so "9h" gives 09:00.
            val parts = s.split(':', 'h')
            (parts.getOrNull(0)?.trim()?.toIntOrNull() ?: -1) to
                (parts.getOrNull(1)?.trim()?.ifEmpty { "0" }?.toIntOrNull() ?: 0)
        }
        return if (h in 0..23 && m in 0..59) "%02d:%02d".format(h, m) else null
    }
}
