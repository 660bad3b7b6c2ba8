/*
 * Looks up the short help text for a card: a fixed table maps each card's help key to a string
 * resource id, and id() reads that table, returning null for any key that is not listed. Callers
 * get only the resource id and must resolve the text themselves.
 */
package com.example.pitbox

/**
 * Maps a card's help key to the string resource holding its short
 * "what is this?" text.
 */
object CardHelp {
    /**
     * Keys are grouped by the prefixes car_, day_, garage_, s_ and set_. Most keys map to a
     * resource named help_ plus the key, for example "day_fuel" to R.string.help_day_fuel. Two do
     * not follow that pattern: set_play maps to help_l409_play and set_nas_simple maps to
     * l343_help. Renaming resources by key alone would therefore miss these two. A key added here
     * without a matching string resource will not compile, because every value is a generated
     * R.string reference.
     */
    val ids = mapOf(
        "car_book" to R.string.help_car_book, "car_costs" to R.string.help_car_costs, "car_ctek" to R.string.help_car_ctek,
        "car_info" to R.string.help_car_info, "car_media" to R.string.help_car_media,
        "car_specs" to R.string.help_car_specs, "car_stats" to R.string.help_car_stats, "car_tyres" to R.string.help_car_tyres,
        "day_advice" to R.string.help_day_advice, "day_bestof" to R.string.help_day_bestof,
        "day_capture" to R.string.help_day_capture, "day_claude" to R.string.help_day_claude,
        "day_costs" to R.string.help_day_costs, "day_fuel" to R.string.help_day_fuel,
        "day_general" to R.string.help_day_general, "day_map" to R.string.help_day_map,
        "day_notes" to R.string.help_day_notes, "day_photos" to R.string.help_day_photos,
        "day_plan" to R.string.help_day_plan, "day_prep" to R.string.help_day_prep, "day_rem" to R.string.help_day_rem,
        "day_sessions" to R.string.help_day_sessions, "day_startcold" to R.string.help_day_startcold,
        "day_torque" to R.string.help_day_torque, "day_tt" to R.string.help_day_tt, "day_weather" to R.string.help_day_weather,
        "garage_driver" to R.string.help_garage_driver,
        "s_adv" to R.string.help_s_adv, "s_general" to R.string.help_s_general, "s_hr" to R.string.help_s_hr,
        "s_laps" to R.string.help_s_laps, "s_marks" to R.string.help_s_marks, "s_notes" to R.string.help_s_notes,
        "s_obd" to R.string.help_s_obd, "s_press" to R.string.help_s_press, "s_pyro" to R.string.help_s_pyro,
        "s_rb" to R.string.help_s_rb, "s_setup" to R.string.help_s_setup, "s_sym" to R.string.help_s_sym,
        "s_tnotes" to R.string.help_s_tnotes, "s_vedit" to R.string.help_s_vedit,
        "s_vexp" to R.string.help_s_vexp, "s_video" to R.string.help_s_video,
        "s_weather" to R.string.help_s_weather,
        "set_dash" to R.string.help_set_dash, "set_debrief" to R.string.help_set_debrief,
        "set_devices" to R.string.help_set_devices, "set_play" to R.string.help_l409_play,
        "set_faq" to R.string.help_set_faq, "set_hud" to R.string.help_set_hud, "set_lang" to R.string.help_set_lang,
        "set_level" to R.string.help_set_level, "set_nas" to R.string.help_set_nas,
        "set_nas_simple" to R.string.l343_help,
        "set_nearby" to R.string.help_set_nearby, "set_orphans" to R.string.help_set_orphans,
        "set_other" to R.string.help_set_other, "set_perms" to R.string.help_set_perms,
        "set_sync" to R.string.help_set_sync, "set_units" to R.string.help_set_units,
        "set_vsync" to R.string.help_set_vsync
    )

    /** String resource id of the help text for [key], or null if it has none. */
    fun id(key: String): Int? = ids[key]
}
