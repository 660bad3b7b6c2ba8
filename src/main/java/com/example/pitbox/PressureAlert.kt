package com.example.pitbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Tyre pressure alert. Cold pressures are set in the air of the day's first session; when the air
 * has since warmed or cooled by [MIN_DELTA_C] or more, the pressures have moved with it (about
 * [BAR_PER_C] per degree) and the driver is told to check them: in a dialog while the app is on
 * screen, otherwise in a notification. checkSession runs once a session's weather is known,
 * checkNow every hour in the background (PressureWorker) from the day's hourly weather.
 */
object PressureAlert {
    /** One alert: the day, the air of its first session and the air now, in °C. */
    data class Alert(val dayId: String, val fromC: Double, val toC: Double)

    const val CHANNEL = "pressure"
    private const val WORK = "pressure_check"
    private const val NOTIF_ID = 1300
    const val MIN_DELTA_C = 8.0
    const val BAR_PER_C = 0.01

    /** The alert shown in the app (PressureAlertDialog), null when none. */
    val shown = mutableStateOf<Alert?>(null)

    @Volatile private var visible = false

    /** Called by MainActivity: alerts go to the dialog while the app is on screen. */
    fun setVisible(v: Boolean) { visible = v }

    fun createChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL,
            AppLocale.wrap(ctx).getString(R.string.press_channel), NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Hourly background check, cut by the economy mode. */
    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx.applicationContext)
        if (Eco.on) { wm.cancelUniqueWork(WORK); return }
        wm.enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<PressureWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /** Air of the day's first session that has a weather, the session [except] left aside. */
    private fun firstAir(dayId: String, except: String = ""): Double? =
        Repo.sessionsOf(dayId).filter { it.id != except && it.weather?.airC != null }
            .minByOrNull { it.startedAt }?.weather?.airC

    /** After a session's weather: compares its air with the day's first session. */
    fun checkSession(ctx: Context, sessionId: String) {
        val s = Repo.data.sessions.firstOrNull { it.id == sessionId } ?: return
        val now = s.weather?.airC ?: return
        val from = firstAir(s.dayId, s.id) ?: return
        check(ctx, Alert(s.dayId, from, now))
    }

    /** Today's day: compares the air of this hour (hourly weather of its place) with the day's
     *  first session. Blocking (network). */
    fun checkNow(ctx: Context) {
        val today = LocalDate.now()
        val day = Repo.data.days.firstOrNull { it.date == today.toString() } ?: return
        val lat = day.lat ?: return
        val lon = day.lon ?: return
        val from = firstAir(day.id) ?: return
        val w = (Weather.fetch(lat, lon, today) as? Weather.Result.Ok)?.w ?: return
        val hour = LocalTime.now().hour
        val now = w.hours.firstOrNull { it.hour == hour }?.tempC ?: return
        check(ctx, Alert(day.id, from, now))
    }

    /** Alerts once per day, direction and step of [MIN_DELTA_C]. */
    private fun check(ctx: Context, a: Alert) {
        val d = a.toC - a.fromC
        val step = (abs(d) / MIN_DELTA_C).toInt()
        if (step < 1) return
        val key = "${a.dayId}:${if (d > 0) "+" else "-"}$step"
        if (Prefs.lastPressureAlert == key) return
        Prefs.lastPressureAlert = key
        RunLog.i("pressions", "Air passé de ${a.fromC} à ${a.toC} °C : pressions à vérifier")
        if (visible) shown.value = a else notify(ctx, a)
    }

    private fun notify(ctx: Context, a: Alert) {
        val t = AppLocale.wrap(ctx)
        // A tap opens the day, as the widget's day link does.
        val open = PendingIntent.getActivity(ctx, 17,
            Intent(ctx, MainActivity::class.java)
                .putExtra(WidgetLink.EXTRA, WidgetLink.DAY).putExtra(WidgetLink.EXTRA_DAY, a.dayId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(t.getString(R.string.check_pressures))
            .setContentText(text(t, a))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text(t, a)))
            .setAutoCancel(true).setContentIntent(open).build()
        try { ctx.getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, n) }
        catch (_: SecurityException) { RunLog.w("pressions", "Alerte des pressions refusée (autorisation des notifications)") }
    }

    /** The alert's text, in the user's units. */
    fun text(ctx: Context, a: Alert): String {
        val deg = ctx.getString(if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius)
        val unit = ctx.getString(if (Prefs.pressureUnit == "psi") R.string.unit_psi else R.string.unit_bar)
        val bar = abs(a.toC - a.fromC) * BAR_PER_C
        return ctx.getString(
            if (a.toC > a.fromC) R.string.press_alert_up else R.string.press_alert_down,
            Units.tempToUi(a.fromC) + " " + deg, Units.tempToUi(a.toC) + " " + deg,
            Units.pressureToUi(bar) + " " + unit)
    }
}
