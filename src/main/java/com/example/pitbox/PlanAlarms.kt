/*
 * Schedules AlarmManager broadcasts to PlanReceiver for track days in the coming week. Each
 * reminded session gets an alarm 15 minutes before its time, and each day gets two "track" alarms
 * of its own. schedule first cancels every request code stored in the "pitbox_plan" preferences,
 * then rebuilds the set from Repo.data.days and saves it again. Because codes are derived by
 * hashing ids, rescheduling the same reminder overwrites its alarm.
 */
package com.example.pitbox

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** Rappels de session (LEAD_MIN minutes avant) et rappels « piste » du jour,
    tous en notifications PlanReceiver. */
object PlanAlarms {

    private const val LEAD_MIN = 15L

    /**
     * A bare intent is enough to cancel, because PendingIntent matching ignores extras and
     * compares only the request code and the target component.
     */
    private fun broadcastPendingIntent(ctx: Context, code: Int, i: Intent? = null) =
        PendingIntent.getBroadcast(ctx, code, i ?: Intent(ctx, PlanReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** (Re)programme les rappels de la semaine à venir après avoir annulé les codes mémorisés. */
    fun schedule(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val sp = ctx.getSharedPreferences("pitbox_plan", Context.MODE_PRIVATE)
        // These are the codes saved by the previous run. Cancelling them first removes reminders
        // for days or sessions that are no longer in the plan.
        sp.getStringSet("codes", emptySet())?.forEach {
            am.cancel(broadcastPendingIntent(ctx, it.toInt()))
        }
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val total = HashSet<String>()
        for (d in Repo.data.days) {
            val day = runCatching { LocalDate.parse(d.date) }.getOrNull() ?: continue
            // Only days through today + 7 whose latest session offset reaches today are scheduled.
            val maxOffset = (d.plan.maxOfOrNull { it.dayOffset } ?: 0).toLong()
            // Example: a day dated the 10th whose largest offset is 2 is still kept on the 12th. A
            // day more than 7 days ahead is skipped.
            if (day.plusDays(maxOf(0L, maxOffset)).isBefore(LocalDate.now()) || day.isAfter(LocalDate.now().plusDays(7))) continue
            // Session avec rappel → notification LEAD_MIN minutes avant l'heure
            ;d.plan.filter { it.kind == "session" && it.remind }.forEach { p ->
                val t = runCatching { LocalTime.parse(p.time) }.getOrNull() ?: return@forEach
                val at = LocalDateTime.of(day.plusDays(p.dayOffset.toLong()), t)
                    .minusMinutes(LEAD_MIN)
                    .atZone(zone).toInstant().toEpochMilli()
                if (at <= now) return@forEach
                // Masking to 0..32767 and adding 20000 puts session codes in 20000..52767, below
                // the track range.
                val code = (((d.id + p.id).hashCode() and 0x7fff) + 20000)
                val pi = broadcastPendingIntent(ctx, code,
                    Intent(ctx, PlanReceiver::class.java)
                        .putExtra(PlanAlarms.EXTRA_LABEL, p.label)
                        .putExtra(PlanAlarms.EXTRA_TIME, p.time)
                        .putExtra(PlanAlarms.EXTRA_DAY, d.id))
                try {
                    // From API 31, an app without exact-alarm permission falls back to an inexact
                    // alarm, as the SecurityException path does.
                    if (android.os.Build.VERSION.SDK_INT >= 31
                        && !am.canScheduleExactAlarms()
                    ) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                    else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                } catch (e: SecurityException) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                }
                total += code.toString()
            }
            // Rappels « piste » du jour J
            val firstSessionTime = d.plan.filter { it.dayOffset == 0 }
                .mapNotNull { runCatching { LocalTime.parse(it.time) }.getOrNull() }
                .minOrNull()
            // 30 min avant la première heure du jour J (sinon 8 h 30), puis 13 h 30
            val adoptH = firstSessionTime?.minusMinutes(30) ?: LocalTime.of(8, 30)
            // Kind 0 is the early reminder and kind 1 the 13:30 one. Example: if the earliest
            // offset-0 item is at 09:15, the early reminder fires at 08:45.
            val adoptTimes = listOf(0 to adoptH, 1 to LocalTime.of(13, 30))
            for ((kind, tm) in adoptTimes) {
                val at = LocalDateTime.of(day, tm)
                    .atZone(zone).toInstant().toEpochMilli()
                if (at <= now) continue
                // The code falls in 60000..92767.
                val code = (((d.id + "tt" + kind).hashCode() and 0x7fff) + 60000)
                val pi = broadcastPendingIntent(ctx, code,
                    Intent(ctx, PlanReceiver::class.java)
                        .putExtra("kind", "track")
                        .putExtra("day", d.id)
                        .putExtra("time", "%02d:%02d".format(tm.hour, tm.minute)))
                try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
                catch (e: Exception) { }
                total += code.toString()
            }
        }
        // Only codes scheduled in this run are stored, so the next call cancels exactly these.
        sp.edit().putStringSet("codes", total).apply()
        if (total.isNotEmpty()) RunLog.d("planning",
            "${total.size} rappel(s) de session programmé(s)")
    }
    /**
     * Track alarms write these same key strings as literals, so those literals must change along
     * with these values.
     */
    const val EXTRA_LABEL = "label"
    const val EXTRA_TIME = "time"
    const val EXTRA_KIND = "kind"
    const val EXTRA_DAY = "day"
}
