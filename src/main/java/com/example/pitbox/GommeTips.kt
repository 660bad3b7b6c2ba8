package com.example.pitbox

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalTime

/**
 * La gomme glisse une astuce à l’oreille : au plus toutes les 3 h (1 h au
 * niveau 2 et plus), et seulement si elle te concerne : widget absent, pas
 * de sauvegarde, un seul backup sur deux…
 */
object GommeTips {

    /** Une astuce. [cond] : condition à remplir (vide = toujours).
     *  [go] : où elle pousse l’œil. [track] : astuce de piste. */
    data class Tip(
        val id: String, @StringRes val text: Int, val mood: Mood,
        val go: String, val cond: String = "", val track: Boolean = false,
    )

    /** Ce que la gomme sait de toi. */
    data class Facts(
        val anyWidget: Boolean,
        val gommeWidget: Boolean,
        val nas: Boolean,
        val cloud: Boolean,
        val days: Int,
        val friends: Int,
        val rookie: Boolean,
        val expert: Boolean,
        val obd: Boolean,
        val gopro: Boolean,
    )

    /** La condition [c] te vise-t-elle ? Une condition inconnue passe. */
    fun fits(c: String, f: Facts): Boolean = when (c) {
        "" -> true
        "noWidget" -> !f.anyWidget
        "hasGommeWidget" -> f.gommeWidget
        "noBackup" -> !f.nas && !f.cloud
        "oneBackup" -> f.nas != f.cloud
        "hasDays" -> f.days > 0
        "hasFriends" -> f.friends > 0
        "notRookie" -> !f.rookie
        "expert" -> f.expert
        "hasObd" -> f.obd
        "hasGopro" -> f.gopro
        else -> true
    }

    // Les fiches, dans l’ordre où elles sont piochées.
    val ALL = listOf(
        Tip("widget", R.string.tip_widget, Mood.PEEK, go = "set:set_lang", cond = "noWidget"),
        Tip("widget_paddock", R.string.tip_widget_paddock, Mood.SIDE, go = "set:set_lang", cond = "noWidget"),
        Tip("widget_color", R.string.tip_widget_color, Mood.DANCE, go = "set:set_lang", cond = "hasGommeWidget"),
        Tip("nas_cloud", R.string.tip_nas_cloud, Mood.WORK, go = "backup", cond = "oneBackup"),
        Tip("backup_none", R.string.tip_backup_none, Mood.FLAT, go = "backup", cond = "noBackup"),
        Tip("pause_tile", R.string.tip_pause_tile, Mood.CALM, go = "backup"),
        Tip("pbx_share", R.string.tip_pbx_share, Mood.PROUD, go = "days", cond = "hasDays"),
        Tip("pbx_friend", R.string.tip_pbx_friend, Mood.DANCE, go = "days"),
        Tip("pbx_compare", R.string.tip_pbx_compare, Mood.SIDE, go = "days", cond = "hasFriends"),
        Tip("pbx_mine", R.string.tip_pbx_mine, Mood.WORK, go = "days"),
        Tip("debrief", R.string.tip_debrief, Mood.CALM, go = "faq:débrief"),
        Tip("debrief_other", R.string.tip_debrief_other, Mood.PEEK, go = "faq:débrief"),
        Tip("dash_custom", R.string.tip_dash_custom, Mood.SPORT, go = "set:set_dash", cond = "notRookie"),
        Tip("dash_shape", R.string.tip_dash_shape, Mood.SIDE, go = "set:set_dash", cond = "notRookie"),
        Tip("hud_two", R.string.tip_hud_two, Mood.PROUD, go = "faq:incrustation"),
        Tip("hud_editor", R.string.tip_hud_editor, Mood.WORK, go = "set:set_hud", cond = "expert"),
        Tip("hud_video", R.string.tip_hud_video, Mood.DANCE, go = "faq:vidéo avec les mesures"),
        Tip("lock", R.string.tip_lock, Mood.SIDE, go = "set:set_lang"),
        Tip("search", R.string.tip_search, Mood.PEEK, go = "home"),
        Tip("expand_all", R.string.tip_expand_all, Mood.CALM, go = "home"),
        Tip("obd_names", R.string.tip_obd_names, Mood.WORK, go = "set:set_devices", cond = "hasObd"),
        Tip("gopro_preset", R.string.tip_gopro_preset, Mood.SPORT, go = "faq:préréglage", cond = "hasGopro"),
        Tip("voice", R.string.tip_voice, Mood.PEEK, go = "faq:annonces vocales"),
        Tip("play_button", R.string.tip_play_button, Mood.PEEK, go = "faq:"),
        Tip("remote", R.string.tip_remote, Mood.SIDE, go = "faq:enregistrer"),
        Tip("feedback", R.string.tip_feedback, Mood.HAPPY, go = "set:set_other"),
        Tip("beta", R.string.tip_beta, Mood.PROUD, go = "set:set_other"),
        Tip("faq", R.string.tip_faq, Mood.HAPPY, go = "faq:"),
        Tip("level", R.string.tip_level, Mood.CALM, go = "set:set_level"),
        Tip("nearby", R.string.tip_nearby, Mood.WORK, go = "set:set_nearby"),
        Tip("stats", R.string.tip_stats, Mood.PROUD, go = "stats", cond = "hasDays"),
        Tip("photos", R.string.tip_photos, Mood.CALM, go = "days", cond = "hasDays"),
        Tip("prep", R.string.tip_prep, Mood.WORK, go = "days"),
        // Astuces de piste (track = true) :
        Tip("t_cold_hot", R.string.tip_t_cold_hot, Mood.FROZEN, go = "faq:pressions", track = true),
        Tip("t_hot_quick", R.string.tip_t_hot_quick, Mood.PANIC, go = "faq:pressions", track = true),
        Tip("t_track_temp", R.string.tip_t_track_temp, Mood.MELT, go = "days", track = true),
        Tip("t_warmup", R.string.tip_t_warmup, Mood.FROZEN, go = "home", track = true),
        Tip("t_cooldown", R.string.tip_t_cooldown, Mood.CALM, go = "home", track = true),
        Tip("t_look", R.string.tip_t_look, Mood.SIDE, go = "home", track = true),
        Tip("t_brake", R.string.tip_t_brake, Mood.PANIC, go = "days", track = true),
        Tip("calib_in_place", R.string.tip_calib_in_place, Mood.WORK, go = "home"),
        Tip("t_exit", R.string.tip_t_exit, Mood.SPORT, go = "home", track = true),
        Tip("t_smooth", R.string.tip_t_smooth, Mood.CALM, go = "home", track = true),
        Tip("t_one_thing", R.string.tip_t_one_thing, Mood.HAPPY, go = "days", track = true),
        Tip("t_water", R.string.tip_t_water, Mood.MELT, go = "home", track = true),
        Tip("t_nuts", R.string.tip_t_nuts, Mood.WORK, go = "days", track = true),
        Tip("t_fuel", R.string.tip_t_fuel, Mood.SIDE, go = "days", track = true),
        Tip("t_mirrors", R.string.tip_t_mirrors, Mood.PEEK, go = "home", track = true),
        Tip("t_weather", R.string.tip_t_weather, Mood.FROZEN, go = "faq:météo", track = true),
        Tip("t_rest", R.string.tip_t_rest, Mood.SLEEP, go = "home", track = true),
    )

    /** Écart minimal entre deux astuces : 1 h au niveau 2 et plus, sinon 3 h. */
    fun gapMs(level: Int): Long = if (level >= 2) 60 * 60_000L else 3 * 60 * 60_000L

    /** Doit-elle paraître ? Jamais au niveau 0, pas de nuit (22 h → 7 h),
     *  pas au volant, et pas avant l’écart de [gapMs]. */
    fun due(now: Long, last: Long, level: Int, hour: Int, driving: Boolean): Boolean =
        level > 0 && !driving && hour in 7..21 && (now - last) >= gapMs(level)

    /** Pioche : de préférence une fiche pas encore montrée qui te vise ;
     *  si toutes ont tourné, la première qui te vise. Rien ne correspond → null. */
    fun next(tips: List<Tip>, ok: (Tip) -> Boolean, seen: List<String>): Tip? {
        val fit = tips.filter(ok)
        if (fit.isEmpty()) return null
        // Order in ALL decides the pick. Once every matching tip has been seen, the first matching
        // one repeats. For example, with matches a and b and both already seen, a is shown again.
        return fit.firstOrNull { it.id !in seen } ?: fit.first()
    }

    /** Ce que l’appli sait de toi ; un widget illisible compte comme absent. */
    private fun facts(ctx: Context): Facts {
        // If the manager can't be obtained, it stays null and every has() below returns false.
        val am = runCatching { AppWidgetManager.getInstance(ctx) }.getOrNull()
        fun has(c: Class<*>) = runCatching {
            am?.getAppWidgetIds(ComponentName(ctx, c))?.isNotEmpty() ?: false
        }.getOrDefault(false)
        val gomme = has(GommeHomeWidget::class.java)
        // A Gomme widget also counts as any widget. The other checks are skipped once it is found.
        val any = gomme || has(SmallWidget::class.java) || has(LargeWidget::class.java)
        // A WebDAV NAS is counted as cloud, not NAS. A WebDAV-only setup therefore gives
        // nas=false, cloud=true, and "oneBackup" matches.
        val nas = Prefs.nasConfigured && Prefs.nasKind != "webdav"
        // Cloud plus a WebDAV NAS still leaves nas false, so that pair also reads as only one
        // backup.
        val cloud = Prefs.cloudConfigured || (Prefs.nasConfigured && Prefs.nasKind == "webdav")
        return Facts(
            anyWidget = any, gommeWidget = gomme, nas = nas, cloud = cloud,
            days = Repo.data.days.size, friends = FriendDays.all.value.size,
            rookie = Level.rookie, expert = Prefs.expert,
            obd = ObdKnown.list.isNotEmpty(), gopro = GoProKnown.list.isNotEmpty(),
        )
    }

    /**
     * Blank entries are dropped, so a blank stored value gives an empty list rather than [""].
     */
    private fun seen(): List<String> = Prefs.str("tips_seen").split(',').filter { it.isNotBlank() }

    /** Montre une astuce si c’est le moment. */
    fun tick(ctx: Context) {
        val now = System.currentTimeMillis()
        // A missing value reads as 0, so the very first tick always passes the gap check.
        val last = Prefs.sp.getLong("tips_last", 0L)
        // This uses the device's local hour. due() accepts 7 to 21, so 21:59 can show a tip and
        // 22:00 cannot.
        val hour = LocalTime.now().hour
        // A running recording counts as driving, which blocks tips for the whole session.
        if (!due(now, last, Prefs.gommeLevel, hour, SessionStart.recording)) return
        val f = facts(ctx)
        // This is a var because it may be reset below. The reset runs after the pick, so the
        // stored list then restarts with just the shown id. In the a/b example the list becomes
        // "a", so b comes next.
        var seen = seen()
        // If nothing matches, nothing is saved and tips_last stays as it was, so every later tick
        // past the gap checks again.
        val tip = next(ALL, { fits(it.cond, f) }, seen) ?: return
        // Toutes les fiches qui te visent ont tourné → on repart à zéro.
        if (ALL.filter { fits(it.cond, f) }.map { it.id }.all { it in seen }) seen = emptyList()
        // Textes dans la langue de l’appli.
        val t = AppLocale.wrap(ctx)
        val text = t.getString(tip.text)
        // The note id is "tip_" plus the tip id, e.g. "tip_widget".
        val note = GommeSays.Note("tip_${tip.id}", Mood.TIP,
                                  t.getString(if (tip.track) R.string.tip_chip_track else R.string.tip_chip_app),
                                  text, go = tip.go)
        // say() may leave a different note current; the check below covers that case.
        GommeSays.say(note)
        // Comptée seulement si elle s’est vraiment montrée.
        if (GommeSays.current.value == note) {
            // tips_last is written only here, so the gap counts from the last tip actually shown,
            // not the last attempt.
            Prefs.sp.edit().putLong("tips_last", now).apply()
            // distinct() keeps an id from being stored twice. Ids are comma-joined, so an id must
            // never contain a comma.
            Prefs.putStr("tips_seen", (seen + tip.id).distinct().joinToString(","))
            RunLog.d("gomme", "Astuce montrée : ${tip.id}")
        }
    }

    val go: MutableState<String?> = mutableStateOf<String?>(null)
}
