package com.example.pitbox

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf

/**
 * Minuteur de session : démarre à une durée préréglée, continue de tourner
 * en arrière-plan (alarme + widget) et signale la fin. Mise en pause en
 * conservant le temps restant.
 */
object SessionTimer {
    private const val FILE = "pitbox_timer"

    /**
     * The code keeps at most one of _endAt and _left above zero; both at zero means idle at the
     * preset.
     */
    private val _endAt = mutableLongStateOf(0L)        // > 0 : en cours (échéance)
    private val _left = mutableLongStateOf(0L)          // > 0 : en pause (restant)
    private val _minutes = mutableIntStateOf(20)
    var sessionId: String = ""
        private set
    private val _endedAt = mutableLongStateOf(0L)       // horodatage de la fin

    /** Vrai tant que le décompte tourne. */
    val running: Boolean get() = _endAt.longValue > 0L

    /** Vrai si interrompu avec du temps restant. */
    val paused: Boolean get() = !running && _left.longValue > 0L

    /** Durée préréglée (min). */
    val minutes: Int get() = _minutes.intValue

    /** Horodatage de la dernière fin de décompte (0 si aucune). */
    val endedAt: Long get() = _endedAt.longValue

    fun init(ctx: Context) {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _endAt.longValue = sp.getLong("end", 0L)
        _left.longValue = sp.getLong("left", 0L)
        _minutes.intValue = sp.getInt("minutes", 20)
        sessionId = sp.getString("session", "") ?: ""
        // A deadline that passed while the app was stopped is cleared here without setting
        // endedAt, so finished() returns false for it afterwards.
        if (running && _endAt.longValue < System.currentTimeMillis()) {
            _endAt.longValue = 0L
            save(ctx)
        }
    }

    private fun save(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putLong("end", _endAt.longValue).putLong("left", _left.longValue)
            .putInt("minutes", _minutes.intValue).putString("session", sessionId).apply()
        // Every state change also refreshes the home widgets.
        HomeWidgets.updateAll(ctx)
    }

    /** Millisecondes restantes. */
    fun remaining(now: Long): Long = when {
        // Clamped to 0 between the deadline and the call to finished().
        running -> maxOf(0L, _endAt.longValue - now)
        paused -> _left.longValue
        else -> _minutes.intValue * 60_000L
    }

    fun changeMinutes(ctx: Context, m: Int) {
        // Ignored while running, so the live deadline never disagrees with the preset.
        if (running) return
        // Drops any paused remainder, so the next start uses the new preset.
        _minutes.intValue = m.coerceIn(1, 90); _left.longValue = 0L; save(ctx)
    }

    fun start(ctx: Context, sid: String) {
        // Resumes from the paused remainder, otherwise the full preset, e.g. 20 min gives
        // 1,200,000 ms.
        val ms = if (paused) _left.longValue else _minutes.intValue * 60_000L
        _endAt.longValue = System.currentTimeMillis() + ms; _left.longValue = 0L; sessionId = sid
        save(ctx)
        schedule(ctx)
        RunLog.i("paddock", "Minuteur lancé (${ms / 1000} s)")
    }

    fun pause(ctx: Context) {
        if (!running) return
        // Pausing after the deadline stores 0, which reads as idle rather than paused.
        _left.longValue = maxOf(0L, _endAt.longValue - System.currentTimeMillis()); _endAt.longValue = 0L
        save(ctx)
        cancel(ctx)
    }

    fun reset(ctx: Context) {
        _endAt.longValue = 0L; _left.longValue = 0L
        save(ctx)
        cancel(ctx)
    }

    /** Fin d'un décompte : remet à zéro et renvoie vrai si un décompte venait de finir. */
    fun finished(ctx: Context): Boolean {
        // True only once per countdown; a repeat call, or a call after pause or reset, sees 0 and
        // returns false.
        if (_endAt.longValue == 0L) return false
        _endAt.longValue = 0L; _left.longValue = 0L
        _endedAt.longValue = System.currentTimeMillis()
        save(ctx)
        cancel(ctx)
        RunLog.i("paddock", "Fin du minuteur de session")
        return true
    }

    // --- alarme (continue de tourner en arrière-plan) ------------------------
    private fun intent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 7, Intent(ctx, TimerReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun schedule(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val t = _endAt.longValue
        try {
            // Without exact-alarm permission on API 31+, or on SecurityException, an inexact alarm
            // is used and may fire late.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, intent(ctx))
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, intent(ctx))
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, intent(ctx))
        }
    }

    /**
     * Matches the scheduled alarm because intent() rebuilds the same PendingIntent.
     */
    private fun cancel(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(intent(ctx))
    }
}
