package com.example.pitbox

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Rappels programmés par [PlanAlarms] : départ de session, ou rappel « piste » du jour. */
class PlanReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val day = intent.getStringExtra(PlanAlarms.EXTRA_DAY).orEmpty()
        // The track reminders ask for the track temperature.
        if (intent.getStringExtra(PlanAlarms.EXTRA_KIND) == "track") {
            TrackTempReminder.notify(ctx, day)
            return
        }
        val time = intent.getStringExtra(PlanAlarms.EXTRA_TIME).orEmpty()
        val t = AppLocale.wrap(ctx)
        val label = intent.getStringExtra(PlanAlarms.EXTRA_LABEL).orEmpty()
            .ifBlank { t.getString(R.string.plan_kind_session) }
        // A tap opens the day, as the widget's day link does.
        val open = PendingIntent.getActivity(ctx, 11,
            Intent(ctx, MainActivity::class.java)
                .putExtra(WidgetLink.EXTRA, WidgetLink.DAY).putExtra(WidgetLink.EXTRA_DAY, day)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, Notifier.CH_TIMER)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(label)
            .setContentText(t.getString(R.string.plan_notif_text, time))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true).setContentIntent(open).build()
        try {
            // One id per session, so two close reminders don't replace each other.
            ctx.getSystemService(NotificationManager::class.java)?.notify((day + time).hashCode(), n)
            RunLog.i("planning", "Rappel de session : $label à $time")
        } catch (_: SecurityException) {
            RunLog.w("planning", "Rappel de session refusé (autorisation des notifications)")
        }
    }
}
