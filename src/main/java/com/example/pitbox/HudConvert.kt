package com.example.pitbox

/**
 * Convertit la disposition HUD (flottants libres → tuiles).
 */
object HudConvert {

    /** ancien flottant → (id tuile, défaut de taille W×H). */
    val MAP: Map<String, Pair<String, String>> = linkedMapOf(
        "speed" to ("c_speed" to "2x1"), "speedring" to ("c_speed" to "2x2"),
        "lap" to ("k_tours" to "2x1"),
        "delta" to ("k_ecart" to "2x1"), "sectors" to ("k_secteurs" to "3x1"),
        "timing" to ("k_chronos" to "4x1"), "countdown" to ("k_rebours" to "1x1"),
        // g-meter
        "gmeter" to ("g2" to "2x2"), "gcross" to ("g2" to "2x2"),
        "gcross3d" to ("g2" to "3x2"), "gnum" to ("g2" to "2x1"),
        "rpm" to ("c_rpm" to "4x1"), "tacho" to ("c_rpm" to "2x2"), "tachobar" to ("c_rpm" to "4x1"),
        "throttle" to ("c_gaz" to "2x1"),
        "coolant" to ("c_eau" to "1x1"), "oil" to ("c_huile" to "1x1"),
        "hr" to ("p_cardio" to "2x1"), "logo" to ("p_logo" to "2x1"),
        "tips" to ("p_conseil" to "4x1"), "map" to ("p_trace" to "2x2"),
        "gvert" to ("p_gvert" to "1x2"), "topbar" to ("p_bandeau" to "4x1")
    )

    val RETIRED: Set<String> = MAP.keys

    /** Every item of the default layout, converted: what the active layout falls back to. */
    fun fullItems(): List<HudItem> = items(HudLayout.modern())

    /** Disposition flottants → flottants convertis, où [HudItem.id] = id note Dash. */
    fun items(list: List<HudItem>): List<HudItem> {
        val enGrille = list.filter { it.on && it.id !in MAP }.map { it.id }.toSet()
        val conv = LinkedHashMap<String, HudItem>()
        for (it in list) {
            val (nid, fmt) = MAP[it.id] ?: continue
            // Only the first enabled legacy item for each tile id is converted. It is skipped if
            // an enabled non-legacy item already uses that id.
            if (!it.on || nid in enGrille || nid in conv) continue
            // nouvel id et format ; la 9e propriété est remise à zéro
            val n = it.copy(
                nid, it.on, it.x, it.y, it.size,
                it.component6(), it.component7(), it.component8(), 0f,
                fmt = fmt
            )
            val a = HudLayout.aspectOf(n)
            val adb = HudLayout.aspectOf(it).coerceAtLeast(0.05f)
            // The size is rescaled by the ratio of new to old aspect and kept within 0.04..(1 −
            // x). For example, size 0.2 going from aspect 1 to 2 gives 0.4; at x = 0.8 it is
            // capped to 0.2. The 0.05 floor on the old aspect prevents dividing by zero.
            val sz = (it.size * (a / adb)).coerceIn(0.04f, (1f - it.x).coerceAtLeast(0.04f))
            conv[nid] = n.copy(size = sz)
        }
        // Enabled legacy items are switched off, not removed. Converted items either replace an
        // entry with the same id or are appended at the end.
        return list.map { i ->
            when {
                i.id in MAP && i.on -> i.copy(on = false)   // remplacé par une note Dash
                i.id in conv -> conv.getValue(i.id)          // id mis à jour vers la note
                else -> i
            }
        } + conv.values.filter { v -> list.none { it.id == v.id } }   // éléments Dash seuls (pas en flottant)
    }

    /**
     * Conserve la position (x,y) et remappe chaque id flottant → id tuile
     * (les doublons sont ignorés). Le gabarit (w,h) est le plus grand qui tient
     * dans l'ancien ; sinon le premier qui tient à cette position dans la
     * grille sans chevauchement ; sinon la tuile est abandonnée.
     */
    fun tiles(g: DashTiles.Grid, list: List<DashTiles.Tile>): List<DashTiles.Tile> {
        fun ok(id: String, w: Int, h: Int, x: Int, y: Int, placed: List<DashTiles.Tile>) =
            x + w <= g.c && y + h <= g.r &&
                placed.none { DashTiles.overlap(it, DashTiles.Tile(id, x, y, w, h)) }
        val out = ArrayList<DashTiles.Tile>()
        for (t in list) {
            val nid = MAP[t.id]?.first ?: t.id
            // When several legacy ids map to one tile, the first in list order wins.
            if (out.any { it.id == nid }) continue
            val opts = DashTiles.sizes(nid, g)
            // Area × 10 dominates the score, and closeness to the old size breaks ties. For an old
            // 3×2, option 2×2 scores 39 and 3×1 scores 29. Only when nothing fits inside the old
            // size is the grid and overlap check used.
            val fit = opts.filter { (w, h) -> w <= t.w && h <= t.h }
                .maxByOrNull { (w, h) -> w * h * 10 - kotlin.math.abs(w - t.w) - kotlin.math.abs(h - t.h) }
                ?: opts.firstOrNull { (w, h) -> ok(nid, w, h, t.x, t.y, out) }
                ?: continue
            out.add(DashTiles.Tile(nid, t.x, t.y, fit.first, fit.second))
        }
        return out
    }
}
