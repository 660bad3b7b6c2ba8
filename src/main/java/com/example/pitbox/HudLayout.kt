/*
 * Builds, repairs and stores the overlay layout as a list of HudItem, each placed by fractional x
 * and y with a width fraction in size. The preset functions return full lists, and derived presets
 * patch modern() by id. normalize makes any list cover every id in IDS, using the entry from
 * simple() for each missing id, so simple() must hold every id in IDS. toJson and fromJson
 * round-trip a list through a JSON array, and fromJson normalizes what it reads. current() runs
 * migrate() before it reads the stored layout, and passes the chosen list through
 * HudConvert.items.
 */
package com.example.pitbox

import org.json.JSONArray
import org.json.JSONObject

object HudLayout {
    /**
     * Recognized widget ids: normalize drops stored items whose id is neither here nor in DEV_IDS,
     * and appends absent ones in this list's order.
     */
    val IDS = listOf("speed", "lap", "delta", "sectors", "gmeter", "gnum", "rpm", "throttle", "coolant", "oil", "map", "hr", "logo", "tips", "pip", "gvert", "tacho", "tachobar", "shift", "shiftf1", "countdown", "topbar", "timing", "speedring", "gcross", "gcross3d", "mkcount", "mkname",
        "c_rpm", "c_speed", "c_gaz", "c_eau", "c_huile", "g2", "c_adm") + Chronos.IDS + Pilot.IDS + "b_barres"
    val FONTS = listOf("sans", "condensed", "mono", "serif")
    val OLD = setOf("speed", "lap", "delta", "gmeter", "rpm")

    // Ids de dev : conservés par normalize() même s'ils ne sont pas dans IDS.
    val DEV_IDS = setOf("x_diag", "x_courbes")
    /** Sous-parties activables d'un widget ; stockées dans la clé JSON "p". */
    val PARTS = listOf("logo", "session", "lap", "driver", "car", "track")

    /** Rapport largeur/hauteur par défaut d'un widget. */
    fun aspect(id: String): Float = when (id) {
        "speed" -> 2.4f; "lap" -> 2.8f; "delta" -> 2.4f; "sectors" -> 4.2f
        "gmeter", "map" -> 1f; "gnum" -> 2.6f; "rpm", "throttle", "hr" -> 3.2f; "coolant", "oil" -> 2.6f; "logo" -> 3f; "driver", "car" -> 4.5f; "pip" -> 16f / 9f; "gvert" -> 0.5f; "tacho" -> 1f; "tachobar" -> 4f; "shift", "shiftf1" -> 8f; "countdown" -> 1f; "topbar" -> 9f; "timing" -> 6.5f; "speedring", "gcross" -> 1f; "gcross3d" -> 1.34f; "mkcount" -> 1f; "mkname" -> 5f
        else -> if (id in Gauges.IDS || id in Chronos.IDS || id in Pilot.IDS || id == "b_barres") Gauges.aspect(id, "") else 7f
    }

    /** Ratio de rendu d'un widget : suit son rectangle si étiré (pip/topbar avec r>0),
     *  sinon le format de Gauges ou la géométrie par défaut. */
    fun aspectOf(it: HudItem): Float =
        if ((it.id == "pip" || it.id == "topbar") && it.ratio > 0f) it.ratio
        else if (Gauges.formatted(it.id)) Gauges.aspect(it.id, it.fmt)
        else aspect(it.id)

    /**
     * Shorthand for items that need only id, visibility and placement; every other field keeps its
     * HudItem constructor default.
     */
    private fun i(id: String, on: Boolean, x: Float, y: Float, s: Float) =
        HudItem(id, on, x, y, s)

    /** SIMPLE : preset de base, seuls quelques widgets essentiels sont allumés. */
    fun simple() = listOf(
        i("speed", true, 0.03f, 0.80f, 0.20f),
        i("lap", true, 0.03f, 0.03f, 0.26f),
        i("gmeter", true, 0.84f, 0.70f, 0.14f),
        i("map", true, 0.84f, 0.04f, 0.13f),
        i("tips", true, 0.25f, 0.86f, 0.50f),
        i("delta", false, 0.40f, 0.03f, 0.18f),
        i("sectors", false, 0.03f, 0.15f, 0.30f),
        i("gnum", false, 0.66f, 0.80f, 0.16f),
        i("rpm", false, 0.30f, 0.84f, 0.22f),
        i("throttle", false, 0.30f, 0.76f, 0.22f),
        i("coolant", false, 0.03f, 0.68f, 0.18f),
        i("hr", false, 0.62f, 0.03f, 0.18f),
        i("logo", false, 0.84f, 0.28f, 0.13f),
        i("pip", false, 0.52f, 0.30f, 0.28f),
        i("gvert", false, 0.90f, 0.50f, 0.06f),
        i("tacho", false, 0.66f, 0.62f, 0.16f),
        i("tachobar", false, 0.30f, 0.70f, 0.30f),
        i("shift", false, 0.30f, 0.20f, 0.40f),
        i("shiftf1", false, 0.30f, 0.20f, 0.40f),
        i("countdown", false, 0.42f, 0.22f, 0.16f),
        i("topbar", false, 0.02f, 0.02f, 0.70f),
        i("timing", false, 0.22f, 0.84f, 0.56f),
        i("speedring", false, 0.02f, 0.72f, 0.14f),
        i("gcross", false, 0.84f, 0.72f, 0.14f),
        i("oil", false, 0.03f, 0.58f, 0.18f),
        i("gcross3d", false, 0.79f, 0.72f, 0.19f),
        HudItem("mkcount", false, 0.40f, 0.29f, 0.20f, bg = 170, x2 = 0.86f, y2 = 0.20f, s2 = 0.08f),
        i("mkname", false, 0.30f, 0.12f, 0.40f),
        i("c_rpm", false, 0.30f, 0.70f, 0.30f),
        i("c_speed", false, 0.02f, 0.66f, 0.16f),
        i("c_gaz", false, 0.30f, 0.80f, 0.08f),
        i("c_eau", false, 0.86f, 0.25f, 0.08f),
        i("c_huile", false, 0.86f, 0.40f, 0.08f),
        i("g2", false, 0.82f, 0.66f, 0.16f),
        i("c_adm", false, 0.86f, 0.10f, 0.08f),
        i("k_tours", false, 0.03f, 0.03f, 0.20f),
        i("k_ecart", false, 0.40f, 0.03f, 0.20f),
        i("k_rebours", false, 0.45f, 0.25f, 0.10f),
        i("k_secteurs", false, 0.03f, 0.15f, 0.30f),
        i("k_chronos", false, 0.22f, 0.84f, 0.42f),
        i("p_bandeau", false, 0.02f, 0.02f, 0.40f),
        i("p_logo", false, 0.84f, 0.28f, 0.13f),
        i("p_cardio", false, 0.62f, 0.03f, 0.13f),
        i("p_gvert", false, 0.92f, 0.45f, 0.05f),
        i("p_trace", false, 0.84f, 0.04f, 0.13f),
        i("p_conseil", false, 0.25f, 0.62f, 0.42f),
        i("b_barres", false, 0.60f, 0.55f, 0.36f))

    /** MODERNE : six widgets allumés en tête, tous les autres de simple() éteints. */
    fun modern(): List<HudItem> {
        // Removes the six ids that are re-added switched on at the head, and switches off the
        // rest, so each id appears once and the list is as long as simple().
        val base = simple().filter { it.id !in setOf("topbar", "map", "countdown", "speedring", "timing", "gcross") }.map { it.copy(on = false) }
        return listOf(
            i("topbar", true, 0.02f, 0.02f, 0.70f),
            i("map", true, 0.86f, 0.03f, 0.11f),
            i("countdown", true, 0.42f, 0.22f, 0.16f),
            i("speedring", true, 0.02f, 0.72f, 0.14f),
            i("timing", true, 0.21f, 0.83f, 0.58f),
            i("gcross", true, 0.84f, 0.72f, 0.14f)
        ) + base
    }

    /** COMPLET : les principaux widgets allumés. */
    fun complete() = listOf(
        i("speed", true, 0.03f, 0.80f, 0.20f),
        i("lap", true, 0.03f, 0.03f, 0.26f),
        i("delta", true, 0.41f, 0.03f, 0.18f),
        i("sectors", true, 0.03f, 0.21f, 0.32f),
        i("gmeter", true, 0.84f, 0.70f, 0.14f),
        i("map", true, 0.84f, 0.04f, 0.13f),
        i("rpm", true, 0.25f, 0.86f, 0.22f),
        i("throttle", true, 0.25f, 0.73f, 0.22f),
        i("coolant", true, 0.03f, 0.66f, 0.18f),
        i("logo", true, 0.84f, 0.28f, 0.13f),
        i("tips", false, 0.25f, 0.62f, 0.50f),
        i("gnum", false, 0.62f, 0.86f, 0.18f),
        i("hr", false, 0.62f, 0.03f, 0.18f),
        i("pip", false, 0.52f, 0.30f, 0.28f),
        i("gvert", false, 0.90f, 0.50f, 0.06f),
        i("tacho", false, 0.66f, 0.62f, 0.16f),
        i("tachobar", false, 0.30f, 0.70f, 0.30f),
        i("shift", false, 0.30f, 0.20f, 0.40f),
        i("shiftf1", false, 0.30f, 0.20f, 0.40f),
        i("countdown", false, 0.42f, 0.22f, 0.16f),
        i("topbar", false, 0.02f, 0.02f, 0.70f),
        i("timing", false, 0.22f, 0.84f, 0.56f),
        i("speedring", false, 0.02f, 0.72f, 0.14f),
        i("gcross", false, 0.84f, 0.72f, 0.14f),
        i("oil", false, 0.03f, 0.60f, 0.18f),
        i("gcross3d", false, 0.79f, 0.72f, 0.19f),
        HudItem("mkcount", false, 0.40f, 0.29f, 0.20f, bg = 170, x2 = 0.86f, y2 = 0.20f, s2 = 0.08f),
        i("mkname", false, 0.30f, 0.12f, 0.40f),
        i("c_rpm", false, 0.30f, 0.70f, 0.30f),
        i("c_speed", false, 0.02f, 0.66f, 0.16f),
        i("c_gaz", false, 0.30f, 0.80f, 0.08f),
        i("c_eau", false, 0.86f, 0.25f, 0.08f),
        i("c_huile", false, 0.86f, 0.40f, 0.08f),
        i("g2", false, 0.82f, 0.66f, 0.16f),
        i("c_adm", false, 0.86f, 0.10f, 0.08f),
        i("k_tours", false, 0.03f, 0.03f, 0.20f),
        i("k_ecart", false, 0.40f, 0.03f, 0.20f),
        i("k_rebours", false, 0.45f, 0.25f, 0.10f),
        i("k_secteurs", false, 0.03f, 0.15f, 0.30f),
        i("k_chronos", false, 0.22f, 0.84f, 0.42f),
        i("p_bandeau", false, 0.02f, 0.02f, 0.40f),
        i("p_logo", false, 0.84f, 0.28f, 0.13f),
        i("p_cardio", false, 0.62f, 0.03f, 0.13f),
        i("p_gvert", false, 0.92f, 0.45f, 0.05f),
        i("p_trace", false, 0.84f, 0.04f, 0.13f),
        i("p_conseil", false, 0.25f, 0.62f, 0.42f),
        i("b_barres", false, 0.60f, 0.55f, 0.36f))

    /** Rectangle (left,top,right,bottom) d'un widget pour une surface w x h. */
    fun rect(it: HudItem, w: Float, h: Float): FloatArray {
        // Width is a fraction of the surface width, and height comes from the aspect ratio, so a
        // widget keeps its shape whatever h is. For example, with w=1920, size 0.20 and an aspect
        // of 2.4, bw=384 and bh=160. With x=0.03, the left edge is 57.6.
        val bw = it.size * w
        val bh = bw / aspectOf(it)
        // Only the top edge scales with h. The bottom edge is top plus the width-derived height,
        // so it can pass h when y is large.
        return floatArrayOf(it.x * w, it.y * h, it.x * w + bw, it.y * h + bh)
    }

    /** Mise en page de départ par nom de preset ; nom inconnu : simple. */
    fun preset(name: String): List<HudItem> = when (name) {
        "complete" -> complete()
        "modern" -> modern()
        else -> simple()
    }

    // Variantes dérivées de modern()
    fun simpleModern(): List<HudItem> = modern()

    /** modern() avec quelques widgets repositionnés et allumés ; une entrée null éteint le widget. */
    fun completeModern(): List<HudItem> {
        // Each array holds x, y and size in that order, and a null value switches the widget off.
        val over = mapOf(
            "gcross" to null,
            "gcross3d" to floatArrayOf(0.79f, 0.72f, 0.19f),
            "sectors" to floatArrayOf(0.02f, 0.175f, 0.32f),
            "tachobar" to floatArrayOf(0.21f, 0.68f, 0.30f),
            "throttle" to floatArrayOf(0.53f, 0.70f, 0.17f),
            "coolant" to floatArrayOf(0.86f, 0.25f, 0.11f))
        // Keeps the order and length of modern(); only the ids in over are replaced.
        return modern().map {
            if (it.id in over) {
                val p = over[it.id]
                // Copies the item switched on at the new place when there is an array, and
                // otherwise copies it switched off without moving it.
                p?.let { q -> it.copy(on = true, x = q[0], y = q[1], size = q[2]) } ?: it.copy(on = false)
            } else it
        }
    }

    /** Keeps known ids (first occurrence only) and appends the missing ones,
     *  switched off, at their simple() position. */
    fun normalize(items: List<HudItem>): List<HudItem> {
        // Keeps stored order and the first item for each id. For example, [speed(on), speed(off),
        // foo] becomes [speed(on)], and foo is dropped.
        val known = items.filter { it.id in IDS || it.id in DEV_IDS }.distinctBy { it.id }
        val seen = known.mapTo(HashSet()) { it.id }
        // first() throws if simple() has no entry for an id. When called from fromJson, that throw
        // is caught there and the result becomes null.
        val missing = IDS.filter { it !in seen }.map { id -> simple().first { it.id == id }.copy(on = false) }
        return known + missing
    }

    /** Passe l'item [id] en fin de liste (au-dessus des autres).
     *  Idempotent si déjà dernier. */
    fun toTop(items: List<HudItem>, id: String): List<HudItem> {
        // An id that is not present returns the same list unchanged.
        val it = items.firstOrNull { it.id == id } ?: return items
        // Every entry with the id is removed and only the first is re-added, so duplicates
        // collapse. For example, [a,b,c] with a gives [b,c,a].
        return items.filter { it.id != id } + it
    }

    /** Ensemble de sous-parties affichées d'un item ; "" = toutes. */
    fun parts(it: HudItem): Set<String> =
        if (it.parts.isBlank()) PARTS.toSet()
        else it.parts.split(',').map { p -> p.trim() }.filter { p -> p in PARTS }.toSet()

    /** Active/désactive [p] d'un item, réécriture en ordre canonique ; aucune partie → "none". */
    fun withPart(it: HudItem, p: String, on: Boolean): HudItem {
        // A blank parts string reads as all six parts. "none" is not in PARTS, so it reads back as
        // the empty set.
        val cur = parts(it)
        // Adding a part already present, or removing one that is absent, leaves the set unchanged.
        val next = if (on) cur + p else cur - p
        // Output follows PARTS order, not toggle order. For example, switching driver off from all
        // parts gives "logo,session,lap,car,track".
        val s = PARTS.filter { it2 -> it2 in next }.joinToString(",")
        // An empty string would be read as all parts, so an empty selection is stored as "none" to
        // keep it empty on the next read.
        return it.copy(parts = if (s.isEmpty()) "none" else s)
    }

    /**
     * Writes short keys. id, on, x, y, s, c, f and bg are always written; the rest only when they
     * apply, and fromJson supplies its defaults for omitted keys.
     */
    fun toJson(items: List<HudItem>): String {
        val a = JSONArray()
        items.forEach { a.put(JSONObject().put("id", it.id).put("on", it.on)
            .put("x", it.x).put("y", it.y).put("s", it.size)
            .put("c", it.color).put("f", it.font).put("bg", it.bg)
            .also { o ->
                if (it.id == "pip") o.put("r", it.ratio).put("cx", it.cx).put("cy", it.cy).put("z", it.zoom)
                // Stored only when positive, which is the only case where aspectOf uses it.
                if (it.id == "topbar" && it.ratio > 0f) o.put("r", it.ratio)
                if (it.parts.isNotBlank()) o.put("p", it.parts)
                // s2 greater than zero marks the second placement as set; otherwise x2, y2 and s2
                // are all omitted.
                if (it.s2 > 0f) o.put("x2", it.x2).put("y2", it.y2).put("s2", it.s2)
                if (it.fmt.isNotBlank()) o.put("fm", it.fmt)
            }) }
        return a.toString()
    }

    /**
     * Any failure yields null rather than a partial list: malformed JSON, an element that is not
     * an object, a missing "id", or a throw from normalize.
     */
    fun fromJson(s: String): List<HudItem>? = runCatching {
        val a = JSONArray(s)
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Arguments are positional and must follow HudItem's constructor order. A missing "on"
            // reads as false.
            HudItem(o.getString("id"), o.optBoolean("on"), o.optDouble("x").toFloat(),
                o.optDouble("y").toFloat(), o.optDouble("s", 0.2).toFloat(),
                o.optInt("c", -1), o.optString("f", "sans"), o.optInt("bg", 150),
                o.optDouble("r", 0.0).toFloat(), o.optDouble("cx", 0.5).toFloat(),
                o.optDouble("cy", 0.5).toFloat(), o.optDouble("z", 1.0).toFloat(),
                o.optString("p", ""),
                o.optDouble("x2", 0.0).toFloat(), o.optDouble("y2", 0.0).toFloat(),
                o.optDouble("s2", 0.0).toFloat(),
                o.optString("fm", ""))
        }.let { normalize(it) }
    }.getOrNull()

    /** Preset Débutant : modern, avec les parties pilote/voiture de la topbar
     *  selon [driver] et [car]. */
    fun rookie(driver: Boolean, car: Boolean): List<HudItem> = modern().map {
        // Only the topbar changes. driver is applied first, then car, and each part is switched on
        // or off independently.
        if (it.id == "topbar") withPart(withPart(it, "driver", driver), "car", car) else it
    }

    /** Mise en page active. Débutant → preset rookie selon les réglages
     *  (pas de JSON). Sinon mise en page enregistrée, à défaut modern. */
    fun current(): List<HudItem> {
        if (Level.rookie)
            // Any stored value other than "0" turns the part on. This path skips migrate() and the
            // saved JSON entirely.
            return rookie(Prefs.str("hud_rk_driver") != "0", Prefs.str("hud_rk_car") != "0")
                .let(HudConvert::items)
        // Runs before the read, so a layout cleared by the one-time reset is never parsed.
        migrate()
        // An unreadable or cleared layout makes fromJson return null, which falls back to
        // modern().
        return (fromJson(Prefs.hudLayout) ?: modern()).let(HudConvert::items)
    }

    /** One-shot (flag hud_v162): clears the stored layout and deletes
     *  every layout saved through HudEdit. */
    fun migrate() {
        if (Prefs.sp.getBoolean("hud_v162", false)) return
        // The flag is written before the work and the work runs inside runCatching, so a failure
        // during the reset is not retried.
        Prefs.sp.edit().putBoolean("hud_v162", true).apply()
        runCatching {
            Prefs.hudLayout = ""  // default now modern
            // Removes every saved layout by the names returned from HudEdit.saved().
            HudEdit.saved().keys.forEach { HudEdit.delete(it) }
            RunLog.i("video", "Incrustation : anciennes mises en page effacées (un seul style maintenant)")
        }
    }
}
