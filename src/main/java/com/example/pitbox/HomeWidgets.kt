package com.example.pitbox

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate

/**
 * Vues des widgets PitBox de l'écran d'accueil (petit et grand) : la journée du jour ou la
 * prochaine, le minuteur de session et, en grand, les liens et alertes du jour.
 */
object HomeWidgets {

    /** La journée d'aujourd'hui, sinon la prochaine à venir, sinon null. */
    fun dayOf(days: List<TrackDay>, today: String): TrackDay? =
        days.firstOrNull { it.date == today } ?: days.filter { it.date > today }.minByOrNull { it.date }

    /** Un tap qui ouvre l'appli avec [WidgetLink.EXTRA] et la journée ; routé par MainActivity.openFromIntent. */
    private fun link(ctx: Context, code: Int, action: String, day: String): PendingIntent =
        PendingIntent.getActivity(ctx, code,
            Intent(ctx, MainActivity::class.java)
                .putExtra(WidgetLink.EXTRA, action).putExtra(WidgetLink.EXTRA_DAY, day)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Une action de [RbWidgetReceiver]. */
    private fun broadcast(ctx: Context, code: Int, action: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, code,
            Intent(ctx, RbWidgetReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun views(ctx: Context, large: Boolean): RemoteViews {
        val t = AppLocale.wrap(ctx)
        val v = RemoteViews(ctx.packageName, if (large) R.layout.widget_large else R.layout.widget_small)
        val day = dayOf(Repo.data.days, LocalDate.now().toString())
        val dayId = day?.id.orEmpty()
        // Request codes differ per widget size and action, so each tap keeps its own extras.
        val base = if (large) 40 else 30
        v.setTextViewText(R.id.w_title,
            day?.let { "${it.track.ifBlank { t.getString(R.string.day_no_track) }} · ${it.date}" } ?: t.getString(R.string.w_no_day))
        v.setOnClickPendingIntent(R.id.w_title, link(ctx, base, WidgetLink.DAY, dayId))
        // Minuteur : décompte en cours, sinon le temps restant figé.
        val now = System.currentTimeMillis()
        v.setChronometerCountDown(R.id.w_timer, true)
        v.setChronometer(R.id.w_timer, SystemClock.elapsedRealtime() + SessionTimer.remaining(now), null,
            SessionTimer.running)
        v.setOnClickPendingIntent(R.id.w_timer, link(ctx, base + 1, WidgetLink.DAY, dayId))
        // Paddock : dernière session de la journée (ou une nouvelle), sur le minuteur s'il tourne.
        v.setOnClickPendingIntent(R.id.w_paddock, link(ctx, base + 6, WidgetLink.PADDOCK, dayId))
        if (!large) return v

        v.setViewVisibility(R.id.w_temp, if (Prefs.widgetPiste && day != null) View.VISIBLE else View.GONE)
        v.setOnClickPendingIntent(R.id.w_temp, link(ctx, base + 2, WidgetLink.TEMP, dayId))
        v.setViewVisibility(R.id.w_claude, if (day != null) View.VISIBLE else View.GONE)
        v.setOnClickPendingIntent(R.id.w_claude, link(ctx, base + 3, WidgetLink.CLAUDE, dayId))
        // Sauvegarde : active ou en pause.
        v.setTextViewText(R.id.w_sync, t.getString(R.string.tile_label) + " : " +
            t.getString(if (Prefs.syncPaused) R.string.tile_paused else R.string.tile_on))
        // RaceBox déplacée depuis le calibrage : recaler ou ignorer.
        v.setViewVisibility(R.id.w_drift, if (RbRecorder.driftAlert.value) View.VISIBLE else View.GONE)
        v.setTextViewText(R.id.w_drift_text, t.getString(R.string.rbr_drift))
        v.setOnClickPendingIntent(R.id.w_cal, broadcast(ctx, base + 4, RbWidgetReceiver.ACTION_CAL))
        v.setOnClickPendingIntent(R.id.w_ignore, broadcast(ctx, base + 5, RbWidgetReceiver.ACTION_IGNORE))
        // Serrage des roues à valider après un changement de pneus.
        val torque = day?.let { WheelTorque.pending(it.id) }
        v.setViewVisibility(R.id.w_torque, if (torque != null) View.VISIBLE else View.GONE)
        if (torque != null) v.setTextViewText(R.id.w_torque, t.getString(R.string.torque_msg, torque.number))
        return v
    }

    /** Met à jour toutes les instances des widgets PitBox, celui de la gomme compris. */
    fun updateAll(ctx: Context) {
        val app = ctx.applicationContext
        val am = AppWidgetManager.getInstance(app) ?: return
        fun push(c: Class<*>, views: () -> RemoteViews) {
            val ids = am.getAppWidgetIds(ComponentName(app, c))
            if (ids?.isNotEmpty() == true) am.updateAppWidget(ids, views())
        }
        push(SmallWidget::class.java) { views(app, false) }
        push(LargeWidget::class.java) { views(app, true) }
        push(GommeHomeWidget::class.java) { GommeWidget.views(app) }
    }
}
