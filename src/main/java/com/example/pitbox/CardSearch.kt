/*
 * Matches a typed search query against the Settings cards and the sub-cards inside the devices
 * card. KW maps each card ID to a string resource holding its comma-separated keywords, and
 * several IDs can share one resource. SUBS adds rows inside "set_devices", each with its own title
 * and keyword resources. matches takes the title and keyword text as plain strings. It normalizes
 * the query, the title and each keyword with Search.norm before comparing them.
 */
package com.example.pitbox

// Hledání v kartách a podkartách Nastavení. Shoda je jen
// diakritika-necitlivá SHODA PODŘETĚZCE (Search.norm).
object CardSearch {
    // Klíčová slova karet podle ID karty.
    val KW = mapOf(
        "s_video" to R.string.kw_s_video,
        "s_vedit" to R.string.kw_s_video,
        "s_vexp" to R.string.kw_s_video,
        "s_rb" to R.string.kw_s_rb,
        "s_laps" to R.string.kw_s_laps,
        "s_marks" to R.string.kw_s_marks,
        "s_obd" to R.string.kw_s_obd,
        "s_press" to R.string.kw_s_press,
        "s_pyro" to R.string.kw_s_pyro,
        "s_setup" to R.string.kw_s_setup,
        "s_adv" to R.string.kw_s_adv,
        "s_sym" to R.string.kw_s_sym,
        "s_tnotes" to R.string.kw_s_tnotes,
        "s_weather" to R.string.kw_s_weather,
        "s_general" to R.string.kw_s_general,
        "s_notes" to R.string.kw_s_notes,
        "day_weather" to R.string.kw_day_weather,
        "day_tt" to R.string.kw_day_tt,
        "day_general" to R.string.kw_day_general,
        "day_map" to R.string.kw_day_map,
        "day_capture" to R.string.kw_day_capture,
        "day_prep" to R.string.kw_day_prep,
        "day_plan" to R.string.kw_day_plan,
        "day_rem" to R.string.kw_day_rem,
        "day_photos" to R.string.kw_day_photos,
        "day_fuel" to R.string.kw_day_fuel,
        "day_notes" to R.string.kw_day_notes,
        "car_book" to R.string.kw_car_book,
        "set_lang" to R.string.kw_set_lang,
        "set_units" to R.string.kw_set_units,
        "set_level" to R.string.kw_set_level,
        "set_devices" to R.string.kw_set_devices,
        "set_nas" to R.string.kw_set_nas,
        "set_sync" to R.string.kw_set_sync,
        "set_vsync" to R.string.kw_set_vsync,
        "set_debrief" to R.string.kw_set_debrief,
        "set_nearby" to R.string.kw_set_nearby,
        "set_orphans" to R.string.kw_set_orphans,
        "set_hud" to R.string.kw_set_hud,
        "set_dash" to R.string.kw_set_dash,
        "set_perms" to R.string.kw_set_perms,
        "set_faq" to R.string.kw_set_faq,
        "set_other" to R.string.kw_set_other
    )

    /**
     * Ties a row inside a parent card to the string resource IDs for its title and keywords.
     */
    data class Sub(val card: String, val row: String, val title: Int, val kw: Int)

    // Podkarty uvnitř karty "set_devices", hledají se zvlášť.
    val SUBS = listOf(
        Sub("set_devices", "dev_racebox", R.string.rbb_title, R.string.kw_dev_racebox),
        Sub("set_devices", "dev_obd", R.string.obd_title, R.string.kw_dev_obd),
        Sub("set_devices", "dev_hr", R.string.hr_title, R.string.kw_dev_hr),
        Sub("set_devices", "dev_ruuvi", R.string.ruuvi_title, R.string.kw_dev_ruuvi),
        Sub("set_devices", "dev_phone", R.string.acc_title, R.string.kw_dev_phone),
        Sub("set_devices", "dev_phonecam", R.string.dev_phonecam, R.string.kw_dev_phonecam),
        Sub("set_devices", "dev_gopro", R.string.dev_gopro, R.string.kw_dev_gopro)
    )

    // Klíčová slova oddělená čárkou → normalizovaná neprázdná slova.
    fun words(kw: String): List<String> =
        kw.split(',').map { Search.norm(it.trim()) }.filter { it.isNotEmpty() }

    // Shoda = dotaz (≥2 znaky) je podřetězcem nadpisu NEBO některého
    // klíčového slova, nebo dotaz obsahuje klíčové slovo o ≥3 znacích.
    fun matches(q0: String, title: String, kw: String): Boolean {
        // Trimming comes before normalizing, so a query of only spaces becomes empty and is
        // rejected by the length check.
        val q = Search.norm(q0.trim())
        // One-character queries never match, not even an exact one-letter title.
        if (q.length < 2) return false
        // The title is only searched for the query, never the reverse, so a query longer than the
        // title fails here.
        if (Search.norm(title).contains(q)) return true
        // Example: with keywords "obd, gp", the query "obd port" matches because "obd" has 3
        // characters and is inside the query. The query "xgp" fails because "gp" is too short for
        // the reverse check.
        return words(kw).any { w ->
            w.contains(q) || (w.length >= 3 && q.contains(w))
        }
    }
}
