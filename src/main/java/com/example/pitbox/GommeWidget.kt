package com.example.pitbox

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.time.LocalTime

/**
 * Widget de la gomme : elle veille sur ce qui n'est pas encore sauvegardé (modifié depuis la
 * dernière sauvegarde réussie) et s'inquiète de plus en plus à mesure que ça vieillit.
 */
object GommeWidget {

    /** Étapes, de la plus sereine à la plus inquiète. */
    enum class Stage { ALL_SAFE, NIGHT, FRESH, EVENING, NEXT_DAY, TWO_DAYS, LONG }

    private const val HOUR = 3_600_000L
    private const val DAY = 24 * HOUR

    /**
     * Enregistrements modifiés depuis la dernière sauvegarde réussie (NAS ou en ligne) :
     * leur nombre et l'instant de la plus ancienne modification (0 s'il n'y en a pas).
     */
    fun unsaved(ctx: Context): Pair<Int, Long> {
        val last = maxOf(Prefs.lastSyncAt, Prefs.cloudLastOk.longValue)
        val d = Repo.data
        val times = (d.cars.map { it.updatedAt } + d.tyreSets.map { it.updatedAt } + d.days.map { it.updatedAt } +
            d.sessions.map { it.updatedAt } + d.expenses.map { it.updatedAt }).filter { it > last }
        return times.size to (times.minOrNull() ?: 0L)
    }

    /**
     * L'étape pour [n] modifications en attente dont la plus ancienne a [ageMs], à l'heure [hour] :
     * rien en attente, la nuit (22 h → 7 h), puis selon l'âge et le soir (dès 18 h).
     */
    fun stage(n: Int, ageMs: Long, hour: Int): Stage = when {
        n == 0 -> Stage.ALL_SAFE
        IconMood.night(hour) -> Stage.NIGHT
        ageMs >= 7 * DAY -> Stage.LONG
        ageMs >= 2 * DAY -> Stage.TWO_DAYS
        ageMs >= DAY -> Stage.NEXT_DAY
        hour >= 18 -> Stage.EVENING
        else -> Stage.FRESH
    }

    /** Image de la gomme pour l'étape : l'icône d'humeur de [IconMood.iconFor]. */
    private fun face(st: Stage): Int = when (IconMood.iconFor(st)) {
        "happy" -> R.mipmap.ic_launcher_happy
        "sleep" -> R.mipmap.ic_launcher_sleep
        "calm" -> R.mipmap.ic_launcher_calm
        "worry" -> R.mipmap.ic_launcher_worry
        "flat" -> R.mipmap.ic_launcher_flat
        else -> R.mipmap.ic_launcher_default
    }

    private fun text(st: Stage): Int = when (st) {
        Stage.ALL_SAFE -> R.string.gw_all_safe
        Stage.NIGHT -> R.string.gw_night
        Stage.FRESH -> R.string.gw_fresh
        Stage.EVENING -> R.string.gw_evening
        Stage.NEXT_DAY -> R.string.gw_next_day
        Stage.TWO_DAYS -> R.string.gw_two_days
        Stage.LONG -> R.string.gw_long
    }

    fun views(ctx: Context): RemoteViews {
        val t = AppLocale.wrap(ctx)
        val (n, oldest) = unsaved(ctx)
        val st = stage(n, if (n == 0) 0 else System.currentTimeMillis() - oldest, LocalTime.now().hour)
        val v = RemoteViews(ctx.packageName, R.layout.widget_gomme)
        v.setImageViewResource(R.id.w_gomme, face(st))
        v.setTextViewText(R.id.w_gomme_text, t.getString(text(st), n))
        // Un tap ouvre l'appli.
        v.setOnClickPendingIntent(R.id.w_gomme, PendingIntent.getActivity(ctx, 50,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        return v
    }
}
