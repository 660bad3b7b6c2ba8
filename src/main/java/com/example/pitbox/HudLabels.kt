/*
 * Builds a set of dashboard labels from string resources resolved through AppLocale.wrap, so the
 * texts follow the app's chosen language. Fixed column labels become constructor properties.
 * Caption labels go into the cap map under short keys, optional sensor keys prefixed "x_" and
 * status keys prefixed "s_". The instance holds plain strings, so a language change shows only in
 * a new instance from of().
 */
package com.example.pitbox

import android.content.Context

/** Libellés localisés du tableau de bord (colonnes + étiquettes de cap), résolus dans la langue choisie. */
class HudLabels(
    val kmh: String, val rpm: String, val lap: String, val best: String,
    val coolant: String, val throttle: String, val hr: String, val logo: String,
    val sector: String, val gnum: String,
    val cap: Map<String, String> = emptyMap()
) {
    companion object {
        /**
         * Every call reads all strings again; nothing is cached between calls.
         */
        fun of(ctx: Context): HudLabels {
            // All lookups go through the wrapped value r rather than ctx, so each label matches
            // the selected locale.
            val r = AppLocale.wrap(ctx)
            return HudLabels(
                kmh = r.getString(R.string.hud_kmh), rpm = r.getString(R.string.hud_rpm),
                lap = r.getString(R.string.hud_lap), best = r.getString(R.string.hud_best),
                coolant = r.getString(R.string.hud_coolant), throttle = r.getString(R.string.hud_throttle),
                hr = r.getString(R.string.hud_hr), logo = r.getString(R.string.app_name),
                sector = r.getString(R.string.hud_sector), gnum = r.getString(R.string.hud_gnum),
                cap = buildMap {
                    // None of these fixed keys starts with "x_" or "s_", so the prefixed entries
                    // added below cannot replace them.
                    listOf(
                        "speed" to R.string.hud_c_speed, "lap" to R.string.hud_c_lap,
                        "cur" to R.string.hud_c_current, "last" to R.string.hud_c_last,
                        "best" to R.string.hud_c_best, "delta" to R.string.hud_c_delta,
                        "rpm" to R.string.hud_c_rpm, "throttle" to R.string.hud_c_throttle,
                        "coolant" to R.string.hud_c_coolant, "hr" to R.string.hud_c_hr,
                        "go" to R.string.hud_c_go, "session" to R.string.hud_c_session,
                        "oil" to R.string.hud_c_oil, "sector" to R.string.hud_c_sector,
                        "gnum" to R.string.hud_c_gnum, "driver" to R.string.hud_c_driver,
                        "car" to R.string.hud_c_car, "gvert" to R.string.hud_c_gvert,
                        "tip" to R.string.hud_c_tip, "gear" to R.string.hud_c_gear,
                        "cdnext" to R.string.l364_cd,
                        "volt" to R.string.l368_volt, "intake" to R.string.l375_intake,
                        "power" to R.string.l394_power, "torque" to R.string.l394_torque,
                    ).forEach { (k, id) -> put(k, r.getString(id)) }
                    // Capteurs PIDs optionnels : "x_<key>" → label localisé de l'extra.
                    ObdExtra.ALL.forEach { put("x_" + it.key, r.getString(it.label)) }
                    // Libellés d'état courts (eau, huile, admission).
                    put("s_coolant", r.getString(R.string.l375_s_eau))
                    // The "s_" entries are separate from the "coolant", "oil" and "intake"
                    // captions, so a status label can differ from the caption.
                    put("s_oil", r.getString(R.string.l375_s_huile))
                    put("s_intake", r.getString(R.string.l375_s_adm))
                }
            )
        }
    }
}
