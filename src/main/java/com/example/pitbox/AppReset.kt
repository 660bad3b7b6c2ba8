package com.example.pitbox

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process

/** Remises à zéro de l'appli (Réglages).
 *
 *  Trois portées :
 *    - [HISTORY]  délégué à `HistoryReset` ;
 *    - [SETTINGS] les réglages de l'appli seulement, puis redémarrage ;
 *    - [ALL]      tout effacer sur ce téléphone via `clearApplicationUserData`.
 *  Avant d'effacer, les appareils connectés sont fermés. */
object AppReset {

    const val HISTORY = "history"
    const val SETTINGS = "settings"
    const val ALL = "all"

    /** Les clés de réglages (dans [Prefs.sp]) qu'un « reset réglages » efface. */
    private val SETTING_KEYS = setOf(
        "theme", "lang", "unit_pressure", "unit_temp", "map_style", "map_tiles",
        "gomme_level", "level", "expert", "log_level", "log_level_at",
        "dash_sets", "dash_ghost", "hud_layout", "hud_hidden", "hud_car", "hud_driver",
        "hud_rk_driver", "hud_rk_car", "hud_cells", "hud_guide", "hud_small", "hud_v",
        "gopro_address", "gopro_auto", "gopro_autofetch", "gopro_default", "gopro_known",
        "gopro_nicks", "gopro_presets", "gopro_model", "gopro_multi",
        "rb_address", "rb_link_on", "my_racebox", "rb_auto_fetch", "rb_auto_rec",
        "obd_address", "obd_focus", "obd_hidden", "hr_address",
        "ruuvi_address", "ruuvi_cabin", "ruuvi_favs", "ruuvi_names", "ruuvi_on",
        "ruuvi_place", "ruuvi_track_off",
        "gps_auto_stop", "gps_device", "acc_gravity", "acc_forward",
        "acc_calib_day", "acc_calib_at", "sync_battery", "sync_charging",
        "sync_wifi", "sync_paused", "tt_remind",
        "claude_auto", "claude_alerts", "claude_delay", "claude_model", "claude_search_max",
        "cost_currency", "cabin_heat_c",
        "cam_audio", "cam_clips", "cam_fps", "cam_lens", "cam_orient",
        "cam_quality", "cam_stab", "ctek_on", "ctek_bg", "ctek_focus",
        "ctek_hidden", "intro_layout", "intro_on", "lapimg_layout", "live_screen_on",
        "map_g", "map_g_mode", "map_sound", "mk_dur",
        "mk_travel", "ns_auto", "ns_bg", "ns_hr", "quick_gear", "quick_gear_off",
        "start_mode", "vc_lap", "vc_on", "vc_tip", "vid_res", "vid_size_k",
        "vid_sync_level", "vid_full_charging", "vid_hr_always", "vid_nasonly",
        "vid_nasonly_exp", "vid_nasonly_src", "vp_hud_on", "online_videos",
        "online_roaming", "thr_cal_on", "wizard_done",
    )
    // Préfixes : tout ce qui porte l'un d'eux est un réglage.
    private val SETTING_PREFIXES = listOf("fold_lock_", "cards_", "btn_", "gs_", "hud_txt_")

    /**
     * Prefix matching means any new key starting with one of these prefixes is wiped by a settings
     * reset without being added to SETTING_KEYS.
     */
    fun isSettingKey(key: String): Boolean =
        key in SETTING_KEYS || SETTING_PREFIXES.any { key.startsWith(it) }

    /** Ferme les appareils connectés AVANT d'effacer. Best-effort : chaque
     *  erreur est ignorée. */
    private fun dropDevices() {
        // Each disconnect has its own runCatching, so one failing device does not stop the others
        // from closing.
        runCatching { RaceBoxBle.disconnect() }
        runCatching { GoProBle.disconnect() }
        runCatching { GoProMulti.disconnectAll() }
        runCatching { Obd.disconnect() }
        runCatching { HeartRate.disconnect() }
    }

    /** Redémarre complètement l'appli : relance le launcher et tue ce processus.
     *  Sans effet si le lanceur est introuvable. */
    private fun restart(ctx: Context) {
        // With no launch intent, nothing restarts and the process keeps running, even though the
        // settings keys have already been removed.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(launch)
        // Killing the process throws away anything still holding the old settings in memory. The
        // next launch rereads them from the cleared preferences.
        Process.killProcess(Process.myPid())
    }

    /** Exécute le reset [mode]. Renvoie le résultat de `HistoryReset.run` quand
     *  [mode] = [HISTORY], 0 sinon. */
    fun run(ctx: Context, mode: String): Int = when (mode) {
        HISTORY -> HistoryReset.run(ctx)
        SETTINGS -> {
            RunLog.i("reglages", "Repartir à zéro : réglages seulement (données et sauvegardes gardées)")
            dropDevices()   // appareils fermés AVANT d'effacer les préférences
            val sp = Prefs.sp
            // On n'efface QUE les clés de réglage connues, pas un clear() total.
            val toDrop = sp.all.keys.filter { isSettingKey(it) }
            // commit() is synchronous, so the removals are on disk before restart() kills the
            // process. apply() could lose them.
            sp.edit().apply { toDrop.forEach { remove(it) } }.commit()
            restart(ctx)
            0
        }
        ALL -> {
            RunLog.i("reglages", "Repartir à zéro : tout effacer sur ce téléphone (sauvegardes non touchées)")
            dropDevices()
            // A null ActivityManager counts as a refusal, just like a false return.
            val wiped = (ctx.getSystemService(ActivityManager::class.java))
                ?.clearApplicationUserData() ?: false
            if (!wiped) RunLog.w("reglages", "Tout effacer : Android a refusé")
            // The caller always receives 0 here, whether or not the wipe went through. A refusal
            // is only logged.
            0
        }
        else -> 0
    }
}
