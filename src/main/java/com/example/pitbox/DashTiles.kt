/*
 * Lays out dashboard modules on a coarse cell grid and converts between grid tiles and the
 * free-form HudItem settings, which use fractional x, y and size. Each module id has a list of
 * allowed cell sizes, and `fits` checks every placement against the grid bounds, the reserved road
 * block and the other tiles. `add`, `move` and `resize` return a new list, or null on refusal, and
 * never change the list they are given. `toItems` and `fromItems` translate tiles to and from
 * items. `start` reuses the JSON saved in Prefs only while it is valid and still reproduces the
 * live items.
 */
package com.example.pitbox

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.min

object DashTiles {

    // Part de la case qu'occupe le module.
    private const val FILL = 0.92f

    /**
     * Allowed (width, height) cell sizes per module id. The order matters: `smallestAt` takes the
     * first entry that fits, and the shown lists run from small to large. The maps added after it
     * are merged in, and on a duplicate key the later map's value wins. `modules` lists ids in
     * this insertion order.
     */
    private val SIZES: Map<String, List<Pair<Int, Int>>> = linkedMapOf(
        "speed" to listOf(1 to 1, 2 to 1, 2 to 2, 4 to 2),
        "speedring" to listOf(1 to 1, 2 to 2),
        "lap" to listOf(2 to 1, 4 to 1, 2 to 2),
        "delta" to listOf(1 to 1, 2 to 1),
        "timing" to listOf(4 to 1, 6 to 1, 8 to 1),
        "topbar" to listOf(4 to 1, 6 to 1, 8 to 1),
        "sectors" to listOf(2 to 1, 4 to 1),
        "rpm" to listOf(2 to 1, 4 to 1),
        "tachobar" to listOf(2 to 1, 4 to 1),
        "tacho" to listOf(1 to 1, 2 to 2),
        "shift" to listOf(2 to 1, 3 to 1, 4 to 1),
        "shiftf1" to listOf(2 to 1, 3 to 1, 4 to 1),
        "throttle" to listOf(1 to 1, 2 to 1),
        "coolant" to listOf(1 to 1, 2 to 1),
        "oil" to listOf(1 to 1, 2 to 1),
        "gmeter" to listOf(1 to 1, 2 to 2),
        "gcross" to listOf(1 to 1, 2 to 2),
        "gnum" to listOf(1 to 1, 2 to 1),
        "map" to listOf(1 to 1, 2 to 1, 2 to 2),
        "hr" to listOf(1 to 1, 2 to 1),
        "logo" to listOf(1 to 1, 2 to 1),
        "tips" to listOf(4 to 1, 6 to 1, 8 to 1),
        "pip" to listOf(2 to 2, 4 to 2),
        "c_rpm" to Gauges.COUNTER_SIZES,
        "c_speed" to Gauges.COUNTER_SIZES,
        "c_gaz" to Gauges.COUNTER_SIZES,
        "c_eau" to Gauges.COUNTER_SIZES,
        "c_huile" to Gauges.COUNTER_SIZES,
        "c_adm" to Gauges.COUNTER_SIZES,
        "g2" to Gauges.GMETER_SIZES,
    ) + Chronos.SIZES + Pilot.SIZES + mapOf("b_barres" to Bars.SIZES, "x_diag" to Diag.SIZES, "x_courbes" to Curves.SIZES)

    // Modules proposés uniquement sur les modèles vidéo.
    val VIDEO_ONLY = setOf("hr", "logo", "tips", "pip") + Pilot.VIDEO_ONLY

    /**
     * Position of the top-left cell (column x, row y) and the size in cells.
     */
    data class Tile(val id: String, val x: Int, val y: Int, val w: Int, val h: Int)
    /**
     * c columns by r rows. `road` is a reserved block given as x, y, width and height in cells,
     * which no tile may cover. `pad` is the margin on each side, as a fraction of the screen.
     */
    data class Grid(val shape: String, val c: Int, val r: Int, val road: IntArray?, val pad: Float) {
        val video get() = shape.startsWith("v")

        // Deux grilles sont égales dès qu'elles ont la même forme.
        override fun equals(other: Any?) = other is Grid && other.shape == shape
        /**
         * Only the shape counts. Without this, a data class holding an IntArray would compare the
         * arrays by identity, so two grids built by `grid("v")` would differ.
         */
        override fun hashCode() = shape.hashCode()
    }

    /**
     * Unknown shapes, including "l", fall back to the 8x4 landscape grid. Only the video shapes
     * reserve a road block and get 1.5 % padding. For example, "v" reserves columns 2 to 5 on rows
     * 1 and 2.
     */
    fun grid(shape: String) = when (shape) {
        "v" -> Grid("v", 8, 4, intArrayOf(2, 1, 4, 2), 0.015f)
        "vs" -> Grid("vs", 6, 6, intArrayOf(1, 1, 4, 3), 0.015f)
        "vp" -> Grid("vp", 4, 7, intArrayOf(1, 2, 2, 3), 0.015f)
        "p" -> Grid("p", 4, 7, null, 0f)
        "s" -> Grid("s", 6, 6, null, 0f)
        else -> Grid("l", 8, 4, null, 0f)
    }

    // On classe par format d'écran.
    fun videoShape(ratio: Float) = when {
        // For example, 0.5 gives "vp", 1.0 gives "vs", exactly 1.25 still gives "vs", and 1.78
        // gives "v".
        ratio < 0.8f -> "vp"
        ratio <= 1.25f -> "vs"
        else -> "v"
    }

    /**
     * Keeps SIZES order. Drops video-only ids on non-video grids, retired ids, and ids with no
     * size that fits the grid. It also drops x_diag and x_courbes on video grids or when they are
     * unavailable.
     */
    fun modules(g: Grid): List<String> = SIZES.keys.filter { id ->
        (g.video || id !in VIDEO_ONLY) && id !in HudConvert.RETIRED && sizes(id, g).isNotEmpty() &&
            !(id == "x_diag" && (g.video || !Diag.available())) &&
            !(id == "x_courbes" && (g.video || !Curves.available())) &&
            // Le compte à rebours n'est proposé que sur les modèles vidéo.
            !(id == "k_rebours" && !g.video)
    }

    fun isTileable(id: String) = id in SIZES

    /**
     * An unknown id gives an empty list. For example, "timing" on the 4-column "p" grid keeps only
     * 4x1.
     */
    fun sizes(id: String, g: Grid) = SIZES[id].orEmpty().filter { it.first <= g.c && it.second <= g.r }

    private fun t(id: String, x: Int, y: Int, w: Int, h: Int) = Tile(id, x, y, w, h)

    /**
     * "empty" gives no tiles and "complete" gives the full layout. Any other name gives the
     * smaller default layout, and an unknown shape uses the landscape layouts.
     */
    fun preset(shape: String, name: String): List<Tile> {
        if (name == "empty") return emptyList()
        val full = name == "complete"
        return when (shape) {
            "p" -> if (!full) listOf(t("speed", 0, 0, 2, 2), t("lap", 2, 0, 2, 2), t("delta", 0, 2, 2, 1), t("coolant", 2, 2, 1, 1), t("gmeter", 3, 2, 1, 1), t("rpm", 0, 3, 4, 1), t("throttle", 0, 4, 2, 1))
                else listOf(t("speed", 0, 0, 2, 1), t("delta", 2, 0, 2, 1), t("lap", 0, 1, 4, 1), t("sectors", 0, 2, 4, 1), t("rpm", 0, 3, 4, 1), t("map", 0, 4, 2, 2), t("gmeter", 2, 4, 2, 2), t("coolant", 0, 6, 1, 1), t("throttle", 1, 6, 2, 1), t("oil", 3, 6, 1, 1))
            "s" -> if (!full) listOf(t("speed", 0, 0, 2, 2), t("lap", 2, 0, 4, 1), t("delta", 2, 1, 2, 1), t("rpm", 0, 2, 4, 1), t("gmeter", 4, 2, 2, 2), t("coolant", 0, 3, 1, 1), t("throttle", 1, 3, 2, 1))
                else listOf(t("speed", 0, 0, 2, 2), t("lap", 2, 0, 4, 1), t("delta", 2, 1, 2, 1), t("oil", 4, 1, 1, 1), t("sectors", 0, 2, 4, 1), t("map", 4, 2, 2, 2), t("rpm", 0, 3, 4, 1), t("gmeter", 0, 4, 2, 2), t("throttle", 2, 4, 2, 1), t("coolant", 2, 5, 1, 1))
            "v" -> if (!full) listOf(t("topbar", 0, 0, 6, 1), t("map", 6, 0, 2, 2), t("speedring", 0, 2, 2, 2), t("timing", 2, 3, 4, 1), t("gcross", 6, 2, 2, 2))
                else listOf(t("topbar", 0, 0, 6, 1), t("map", 6, 0, 2, 2), t("sectors", 0, 1, 2, 1), t("throttle", 0, 2, 1, 1), t("coolant", 1, 2, 1, 1), t("tachobar", 0, 3, 2, 1), t("timing", 2, 3, 4, 1), t("speedring", 6, 2, 1, 1), t("gcross", 7, 2, 1, 1), t("delta", 6, 3, 2, 1))
            "vp" -> if (!full) listOf(t("topbar", 0, 0, 4, 1), t("map", 3, 1, 1, 1), t("gcross", 0, 1, 1, 1), t("speedring", 0, 5, 1, 1), t("timing", 0, 6, 4, 1))
                else listOf(t("topbar", 0, 0, 4, 1), t("sectors", 0, 1, 4, 1), t("map", 3, 2, 1, 1), t("gcross", 0, 2, 1, 1), t("throttle", 0, 3, 1, 1), t("coolant", 3, 3, 1, 1), t("speedring", 0, 5, 1, 1), t("tachobar", 1, 5, 2, 1), t("delta", 3, 5, 1, 1), t("timing", 0, 6, 4, 1))
            "vs" -> if (!full) listOf(t("topbar", 0, 0, 4, 1), t("map", 4, 0, 2, 1), t("speedring", 0, 4, 2, 2), t("timing", 2, 5, 4, 1), t("gcross", 5, 4, 1, 1))
                else listOf(t("topbar", 0, 0, 4, 1), t("map", 4, 0, 2, 1), t("throttle", 0, 1, 1, 1), t("coolant", 0, 2, 1, 1), t("oil", 0, 3, 1, 1), t("delta", 5, 1, 1, 1), t("speedring", 0, 4, 2, 2), t("tachobar", 2, 4, 2, 1), t("gcross", 5, 4, 1, 1), t("timing", 2, 5, 4, 1))
            else -> if (!full) listOf(t("speed", 0, 0, 2, 2), t("lap", 2, 0, 4, 1), t("delta", 6, 0, 2, 1), t("rpm", 0, 2, 4, 1), t("coolant", 4, 1, 1, 1), t("gmeter", 6, 1, 2, 2), t("throttle", 4, 2, 2, 1))
                else listOf(t("speed", 0, 0, 2, 2), t("lap", 2, 0, 4, 1), t("delta", 6, 0, 2, 1), t("sectors", 2, 1, 4, 1), t("map", 6, 1, 2, 2), t("rpm", 0, 2, 4, 1), t("throttle", 4, 2, 2, 1), t("gmeter", 0, 3, 1, 1), t("coolant", 1, 3, 1, 1), t("oil", 2, 3, 1, 1))
        }
    }

    // --- Géométrie -----------------------------------------------------------------------------

    fun isRoad(g: Grid, x: Int, y: Int): Boolean {
        // Without a road every cell is free. The ranges are half-open, so the "v" road (2, 1, 4,
        // 2) covers x 2..5 and y 1..2.
        val r = g.road ?: return false
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]
    }

    private fun covers(t: Tile, x: Int, y: Int) = x >= t.x && x < t.x + t.w && y >= t.y && y < t.y + t.h

    /**
     * Rectangles are half-open, so tiles that only share an edge do not overlap. With a at x=0,
     * w=2 and b at x=2, the test b.x < a.x + a.w becomes 2 < 2, which is false.
     */
    fun overlap(a: Tile, b: Tile) =
        a.x < b.x + b.w && b.x < a.x + a.w && a.y < b.y + b.h && b.y < a.y + a.h

    /**
     * Returns the index of the tile covering the cell, or -1 if none does.
     */
    fun at(tiles: List<Tile>, x: Int, y: Int): Int = tiles.indexOfFirst { covers(it, x, y) }

    /** Vrai si la case rentre dans la grille, hors de la zone réservée (road), et sans chevaucher. */
    fun fits(g: Grid, tiles: List<Tile>, x: Int, y: Int, w: Int, h: Int, ex: Int = -1): Boolean {
        if (x < 0 || y < 0 || x + w > g.c || y + h > g.r) return false
        for (cx in x until x + w) for (cy in y until y + h) if (isRoad(g, cx, cy)) return false
        val t = Tile("", x, y, w, h)
        // `ex` is the index to skip, so a tile being moved is not tested against itself; the
        // default -1 skips nothing.
        return tiles.withIndex().none { (i, o) -> i != ex && overlap(t, o) }
    }

    fun firstFree(g: Grid, tiles: List<Tile>, w: Int, h: Int): Pair<Int, Int>? {
        // Scans row by row, left to right, so the highest then leftmost free spot wins. If h
        // exceeds r, the range is empty and the result is null.
        for (y in 0..g.r - h) for (x in 0..g.c - w) if (fits(g, tiles, x, y, w, h)) return x to y
        return null
    }

    fun smallestAt(g: Grid, tiles: List<Tile>, id: String, x: Int, y: Int): Pair<Int, Int>? =
        sizes(id, g).firstOrNull { (w, h) -> fits(g, tiles, x, y, w, h) }

    /** Ajoute `id` en (x, y), dans la plus petite taille qui y tient. */
    fun add(g: Grid, tiles: List<Tile>, id: String, x: Int, y: Int): List<Tile>? {
        // Each id appears at most once, so adding a duplicate returns null.
        if (tiles.any { it.id == id }) return null
        val (w, h) = smallestAt(g, tiles, id, x, y) ?: return null
        return tiles + Tile(id, x, y, w, h)
    }

    fun move(g: Grid, tiles: List<Tile>, i: Int, x: Int, y: Int): List<Tile>? {
        val t = tiles.getOrNull(i) ?: return null
        // The tile keeps its size. Passing i as `ex` lets it move onto cells it already covers.
        if (!fits(g, tiles, x, y, t.w, t.h, i)) return null
        return tiles.mapIndexed { j, o -> if (j == i) o.copy(x = x, y = y) else o }
    }

    /** La tuile redimensionnée gagne, les autres bougent. */
    fun resize(g: Grid, tiles: List<Tile>, i: Int, w: Int, h: Int): Resized {
        val t = tiles.getOrNull(i) ?: return Resized(null)
        if (w > g.c || h > g.r) return Resized(null)
        // Lists every top-left corner where the new rectangle stays in bounds and clear of the
        // road. They are ordered by Manhattan distance from the tile's current corner; `sortedBy`
        // is stable, so ties keep row-major order. Example: on the 8x4 grid, a tile at (3, 0)
        // growing to 2x2 stays at (3, 0), distance 0.
        val spots = (0..g.r - h).flatMap { y -> (0..g.c - w).map { x -> x to y } }
            .filter { (x, y) -> (x until x + w).none { cx -> (y until y + h).any { cy -> isRoad(g, cx, cy) } } }
            .sortedBy { (x, y) -> kotlin.math.abs(x - t.x) + kotlin.math.abs(y - t.y) }
        // On a video grid, a rectangle too large to avoid the road leaves no spot, and the resize
        // is refused.
        val (sx, sy) = spots.firstOrNull() ?: return Resized(null)
        val self = t.copy(x = sx, y = sy, w = w, h = h)

        // Tiles the new rectangle overlaps are ejected and re-placed; the others keep their cells.
        val rest = tiles.filterIndexed { j, _ -> j != i }
        val kept = rest.filterNot { overlap(it, self) }
        val ejected = rest.filter { overlap(it, self) }
        val placed = kept + self
        val moved = ArrayList<Tile>()
        for (o in ejected) {
            // La tuile évincée garde son format si elle y tient, sinon elle se replie (ordre décroissant).
            val tries = (listOf(o.w to o.h) + sizes(o.id, g).filter { it.first * it.second < o.w * o.h }.reversed())
            val (tw, th) = tries.firstOrNull { (ww, hh) -> firstFree(g, placed + moved, ww, hh) != null }
                ?: return Resized(null, o.id)
            // The line above already found a spot for this size on the same list, so this call
            // finds it again.
            val (px, py) = firstFree(g, placed + moved, tw, th)!!
            // Each re-placed tile joins `moved`, so later ejected tiles avoid it.
            moved.add(Tile(o.id, px, py, tw, th))
        }
        // Rebuilds the list in the original order by looking up each id. This relies on ids being
        // unique, since `first` takes the first match.
        val all = tiles.mapIndexed { j, o -> if (j == i) self else (placed + moved).first { it.id == o.id } }
        return Resized(all)
    }

    /**
     * Every tile must have a size allowed on this grid and fit without overlapping any other tile,
     * and no id may repeat.
     */
    fun valid(g: Grid, tiles: List<Tile>): Boolean = tiles.withIndex().all { (i, t) ->
        sizes(t.id, g).contains(t.w to t.h) && fits(g, tiles, t.x, t.y, t.w, t.h, i)
    } && tiles.map { it.id }.toSet().size == tiles.size

    // --- Conversion vers/depuis les réglages ---------------------------------------------------

    /** Rectangle de la case, en fractions : x, y, largeur, hauteur. */
    fun rect(g: Grid, t: Tile): FloatArray {
        // Example: with pad 0.015 on 8 columns, each cell is 0.97 / 8 = 0.12125 wide.
        val cw = (1f - g.pad * 2f) / g.c
        val ch = (1f - g.pad * 2f) / g.r
        // Example: on "v", a tile at x=2 with w=4 starts at 0.015 + 0.2425 = 0.2575 and is 0.485
        // wide.
        return floatArrayOf(g.pad + t.x * cw, g.pad + t.y * ch, t.w * cw, t.h * ch)
    }

    /** Le module remplit sa case, centré. */
    fun toItem(g: Grid, t: Tile, ratio: Float, base: HudItem?): HudItem {
        val (bx, by, bw, bh) = rect(g, t)
        // A module with no existing item starts switched on at size 0.10.
        var item = base ?: HudItem(t.id, on = true, x = 0f, y = 0f, size = 0.10f)
        // Formatted gauges take a format derived from the tile's width and height in cells.
        if (Gauges.formatted(t.id)) item = item.copy(fmt = Gauges.fmt(t.w, t.h))
        // Un PIP garde son propre ratio quand il en a un.
        val baseRatio = if (t.id == "pip" && base != null && base.ratio > 0f) base.ratio else if (Gauges.formatted(t.id)) HudLayout.aspectOf(item) else HudLayout.aspect(t.id)

        // `size` is a width fraction, and the on-screen height is size * ratio / baseRatio. The
        // result is the smaller of 92 % of the cell width and the width that makes the height 92 %
        // of the cell height. Example: a cell of 0.25 by 0.25 with ratio 1 and baseRatio 2 gives
        // min(0.23, 0.46) = 0.23.
        val size = min(bw * FILL, FILL * bh * baseRatio / ratio)
        // Centres the module in its cell on both axes, using the same height formula.
        return item.copy(
            on = true, x = bx + (bw - size) / 2f,
            y = by + (bh - size * ratio / baseRatio) / 2f, size = size,
        )
    }

    /** Tous les modules ; la grille occupe ceux qu'elle contient, écarte le reste. */
    fun toItems(g: Grid, tiles: List<Tile>, ratio: Float, base: List<HudItem>): List<HudItem> {
        // Items with a tile are placed in it, tileable items without a tile are switched off, and
        // other items pass through unchanged.
        val norm = HudLayout.normalize(base)
        val byId = tiles.associateBy { it.id }
        val out = norm.map { item ->
            val t = byId[item.id]
            if (t != null) toItem(g, t, ratio, item)
            else if (item.id in SIZES) item.copy(on = false)
            else item
        }
        // Tiles with no matching item get a new item appended.
        return out + tiles.filter { t -> norm.none { it.id == t.id } }.map { toItem(g, it, ratio, null) }
    }

    /**
     * Lit les réglages en tuiles : chaque module prend la case et la taille les plus proches de
     * sa position, sinon la première place libre.
     */
    fun fromItems(g: Grid, items: List<HudItem>, ratio: Float): List<Tile> {
        // Only shown, tileable modules allowed on this grid with at least one fitting size. That
        // guarantee lets `minBy` below run on a list that is never empty.
        val wanted = items.filter { it.on && it.id in SIZES && (g.video || it.id !in VIDEO_ONLY) && sizes(it.id, g).isNotEmpty() }
        val cw = (1f - g.pad * 2f) / g.c
        val ch = (1f - g.pad * 2f) / g.r
        // Pour chaque module, la case la plus proche de ce qui est affiché, avec son écart.
        val best = wanted.map { item ->
            val ar = HudLayout.aspectOf(item)
            // Centre of the displayed module; the height uses the same size * ratio / aspect
            // relation as `toItem`.
            val cx = item.x + item.size / 2f
            val cy = item.y + item.size * ratio / ar / 2f
            sizes(item.id, g).map { (w, h) ->
                // La case est centrée sur le module, puis ramenée dans la grille.
                val x = Math.round((cx - g.pad) / cw - w / 2f).coerceIn(0, g.c - w)
                val y = Math.round((cy - g.pad) / ch - h / 2f).coerceIn(0, g.r - h)
                val t = Tile(item.id, x, y, w, h)
                val back = toItem(g, t, ratio, item)
                // The error is the sum of the absolute differences in size, x and y after
                // converting the tile back to an item.
                t to (kotlin.math.abs(back.size - item.size) + kotlin.math.abs(back.x - item.x) + kotlin.math.abs(back.y - item.y))
            }.minBy { it.second }
        }
        // Les mieux placés d'abord ; à égalité, les plus grands.
        val sorted = best.sortedWith(compareBy<Pair<Tile, Float>> { it.second }.thenByDescending { it.first.w * it.first.h })
        // Greedy placement: a module keeps its preferred cell if still free. Otherwise it takes
        // the first free spot at its size or a smaller one, or it is dropped.
        val out = ArrayList<Tile>()
        for ((t, _) in sorted) {
            when {
                fits(g, out, t.x, t.y, t.w, t.h) -> out.add(t)
                else -> {
                    val fitted = (listOf(t.w to t.h) + sizes(t.id, g).filter { it.first * it.second < t.w * t.h }.reversed())
                        .firstNotNullOfOrNull { (w, h) -> firstFree(g, out, w, h)?.let { (x, y) -> Tile(t.id, x, y, w, h) } }
                    if (fitted != null) out.add(fitted)
                }
            }
        }
        // Orders tiles by their position in HudLayout.IDS. Ids not in IDS get -1 and come first.
        return out.sortedBy { HudLayout.IDS.indexOf(it.id) }
    }

    /**
     * Vrai si la grille enregistrée redonne l'état réel : mêmes modules affichés, et chaque
     * module restitué à la même place et à la même taille, à une faible tolérance près.
     */
    fun matches(g: Grid, tiles: List<Tile>, ratio: Float, items: List<HudItem>): Boolean {
        val shown = items.filter { it.on && it.id in SIZES }
        // The shown modules and the tiles must name exactly the same ids, which also lets
        // `getValue` below always find its tile.
        if (shown.map { it.id }.toSet() != tiles.map { it.id }.toSet()) return false
        val byId = tiles.associateBy { it.id }
        return shown.all { item ->
            val back = toItem(g, byId.getValue(item.id), ratio, item)
            // Tolérance de 0,3 % sur chaque grandeur.
            abs(back.x - item.x) < 0.003f && abs(back.y - item.y) < 0.003f && abs(back.size - item.size) < 0.003f
        }
    }

    // --- Stockage ------------------------------------------------------------------------------

    fun toJson(tiles: List<Tile>): String =
        JSONArray(tiles.map { JSONObject().put("id", it.id).put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h) }).toString()

    /**
     * Any parse error or missing key yields null instead of throwing. The values themselves are
     * not checked here.
     */
    fun fromJson(s: String): List<Tile>? = runCatching {
        val array = JSONArray(s)
        (0 until array.length()).map { array.getJSONObject(it).let { o -> Tile(o.getString("id"), o.getInt("x"), o.getInt("y"), o.getInt("w"), o.getInt("h")) } }
    }.getOrNull()

    /**
     * `tiles` is null when a resize fails. `blocker` is set only when an ejected tile found no
     * room.
     */
    data class Resized(val tiles: List<Tile>?, val blocker: String? = null)

    /** Les tuiles à afficher au départ : celles de la sauvegarde si elles représentent encore les
     *  réglages réels, sinon une lecture depuis ces réglages. */
    fun start(g: Grid, stored: String, ratio: Float, items: List<HudItem>): List<Tile> {
        val saved = fromJson(stored)
        // `valid` is checked first because `matches` compares positions only, not overlaps or
        // allowed sizes.
        return if (saved != null && valid(g, saved) && matches(g, saved, ratio, items)) saved
        else fromItems(g, items, ratio)
    }

    /**
     * One saved layout per key, stored under the "tiles_" prefix.
     */
    fun stored(key: String) = Prefs.str("tiles_$key")
    fun store(key: String, tiles: List<Tile>) {
        Prefs.putStr("tiles_$key", toJson(tiles))
    }
}
