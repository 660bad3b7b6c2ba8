package com.example.pitbox

import android.content.Context
import java.time.LocalDate

// Realigns the weekday of same-day plan items with the track day date and
// saves the plan if anything changed.
fun fixPlanOrder(dayDate: LocalDate?, day: TrackDay, ctx: Context) {
    // An unparseable date leaves the plan untouched.
    if (dayDate == null) return
    val fixed = day.plan.map { if (it.dayOffset == 0) PlanReader.fixWeekday(it, dayDate) else it }
    // Saving only on change avoids rewriting the day and rescheduling alarms needlessly.
    if (fixed != day.plan) {
        Prep.editPlan(ctx, day.id) { fixed }
        RunLog.i("planning", "Planning : jours remis en ordre")
    }
}
