/*
 * Edits HUD items on a normalized canvas: hit-testing taps, toggling, moving and zooming, resizing
 * width and snapping to guide lines, all by returning copied items or new lists. Named layouts are
 * stored as one JSON object in Prefs.hudSaved. A parallel object in Prefs.hudSavedAt holds a
 * timestamp per name, which is negative once the name is deleted or renamed away. merge() combines
 * local and remote copies of both strings by those timestamps. Undo is a bounded snapshot stack
 * used separately by callers.
 */
package com.example.pitbox

import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

object HudEdit {
    val COLORS = listOf(0xFFFFFFFF, 0xFFFFD54F, 0xFFFF7043, 0xFFE53935,
        0xFF66BB6A, 0xFF29B6F6, 0xFFAB47BC, 0xFF212121).map { it.toInt() }

    /**
     * Walks the list backwards, so the last matching item wins where items overlap; hidden items
     * are never hit. The rect is read as left, top, right, bottom.
     */
    fun hit(items: List<HudItem>, px: Float, py: Float, w: Float, h: Float): String? {
        for (it in items.asReversed()) {
            if (!it.on) continue
            val r = HudLayout.rect(it, w, h)
            if (px in r[0]..r[2] && py in r[1]..r[3]) return it.id
        }
        return null
    }

    fun hitOrHidden(items: List<HudItem>, px: Float, py: Float, w: Float, h: Float, sel: String?): String? {
        hit(items, px, py, w, h)?.let { return it }
        // Falls back to the selected item only when it is hidden, so a hidden selection can still
        // be tapped to bring it back.
        if (sel != null) items.find { it.id == sel && !it.on }?.let { r ->
            val b = HudLayout.rect(r, w, h)
            if (px in b[0]..b[2] && py in b[1]..b[3]) return r.id
        }
        return null
    }

    fun toggle(items: List<HudItem>, id: String) =
        update(items, id) { it.copy(on = !it.on) }

    /**
     * Height in x-units is size / aspect * canvas, so with a zoomed size of 0.2, aspect 2 and
     * canvas 16/9 the item is about 0.178 tall and y is capped near 0.822. The cap is floored at
     * 0, so items taller than the canvas pin to the top.
     */
    fun move(it: HudItem, dx: Float, dy: Float, zoom: Float, canvas: Float = 16f / 9f) =
        it.copy(
            size = (it.size * zoom).coerceIn(0.05f, 0.9f),
            x = (it.x + dx).coerceIn(0f, 1f - (it.size * zoom).coerceIn(0.05f, 0.9f)),
            y = (it.y + dy).coerceIn(
                0f, (1f - (it.size * zoom).coerceIn(0.05f, 0.9f)
                    / HudLayout.aspectOf(it) * canvas).coerceAtLeast(0f),
            ),
        )

    fun update(items: List<HudItem>, id: String, f: (HudItem) -> HudItem) =
        items.map { if (it.id == id) f(it) else it }

    /**
     * The new ratio is the old aspect scaled by w over the old size, so aspect 2, size 0.2 and w
     * 0.3 gives ratio 3. The 0.01 floor keeps a zero size from dividing by zero.
     */
    fun widthOnly(it: HudItem, w: Float) =
        it.copy(size = w, ratio = HudLayout.aspectOf(it) * w / it.size.coerceAtLeast(0.01f))

    fun snap(it: HudItem, xs: List<Float>, ys: List<Float>, canvas: Float = 16f / 9f, tol: Float = 0.012f): HudItem {
        if (xs.isEmpty() && ys.isEmpty()) return it
        // Height in x-units, the same as in move.
        val h = it.size / HudLayout.aspectOf(it) * canvas
        // smallest offset from any start to any line that lies within the tolerance
        fun best(starts: List<Float>, lines: List<Float>, tolW: Float): Float? =
            starts.flatMap { s -> lines.map { l -> l - s } }
                .filter { d -> abs(d) <= tolW }
                .minByOrNull { d -> abs(d) }
        // Tries the left, centre and right edges. With x 0.495, size 0.1 and a guide at 0.5, only
        // the left-edge offset of 0.005 is within 0.012, so x becomes 0.5.
        val dx = best(listOf(it.x, it.x + it.size / 2, it.x + it.size), xs, tol) ?: 0f
        // The vertical tolerance is scaled by canvas to match the units of the height.
        val dy = best(listOf(it.y, it.y + h / 2, it.y + h), ys, tol * canvas) ?: 0f
        return it.copy(x = (it.x + dx).coerceIn(0f, 1f - it.size),
            y = (it.y + dy).coerceIn(0f, (1f - h).coerceAtLeast(0f)))
    }

    /**
     * Any parse failure yields an empty map instead of throwing.
     */
    fun saved(): Map<String, String> = runCatching {
        val o = JSONObject(Prefs.hudSaved.ifEmpty { "{}" })
        o.keys().asSequence().associateWith { o.getString(it) }
    }.getOrDefault(emptyMap())

    fun save(name: String, items: List<HudItem>) {
        // An unreadable stored value is replaced by a fresh object, which drops its old entries.
        Prefs.hudSaved = runCatching { JSONObject(Prefs.hudSaved.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
            .apply { put(name, HudLayout.toJson(items)) }.toString()
        stamp(name, System.currentTimeMillis())
    }

    fun rename(old: String, new: String) {
        val j = saved()[old] ?: return
        if (old == new) return
        Prefs.hudSaved = runCatching { JSONObject(Prefs.hudSaved.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
            .apply { put(new, j); remove(old) }.toString()
        // The negative stamp on the old name marks it as deleted, so merge() removes it on other
        // copies too.
        val t = System.currentTimeMillis(); stamp(new, t); stamp(old, -t)
    }

    fun delete(name: String) {
        Prefs.hudSaved = runCatching { JSONObject(Prefs.hudSaved.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
            .apply { remove(name) }.toString()
        stamp(name, -System.currentTimeMillis())
    }

    /**
     * Each change also notifies Prefs through hudSavedChanged.
     */
    private fun stamp(name: String, t: Long) {
        Prefs.hudSavedAt = runCatching { JSONObject(Prefs.hudSavedAt.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
            .apply { put(name, t) }.toString()
        Prefs.hudSavedChanged()
    }

    /** per-name timestamp merge; negative timestamp = deleted. Returns (saved, savedAt, whether any local entry was newer). */
    @Throws(JSONException::class)
    fun merge(lSaved: String, lAt: String, rSaved: String, rAt: String): Triple<String, String, Boolean> {
        fun obj(t: String) = runCatching { JSONObject(t.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
        val ls = obj(lSaved); val la = obj(lAt)
        val rs = obj(rSaved); val ra = obj(rAt)
        val names = (ls.keys().asSequence() + la.keys().asSequence() +
            rs.keys().asSequence() + ra.keys().asSequence()).toSet()
        val os = JSONObject(); val oa = JSONObject(); var mine = false
        for (n in names.sorted()) {
            // A name with content but no stamp counts as time 1, so any real stamp beats it.
            val lt = la.optLong(n, if (ls.has(n)) 1L else 0L)
            val rt = ra.optLong(n, if (rs.has(n)) 1L else 0L)
            // The larger absolute time wins, so a newer deletion beats an older save, and a tie
            // goes to the local side.
            val l = Math.abs(lt) >= Math.abs(rt)
            val t = if (l) lt else rt
            val o = if (l) ls.optString(n, "") else rs.optString(n, "")
            // Only a strictly newer local entry sets the flag.
            if (l && abs(lt) > abs(rt)) mine = true
            if (t > 0 && o.isNotEmpty()) os.put(n, o)
            // Deleted names keep their negative stamp, so the deletion still wins in later merges.
            if (t != 0L) oa.put(n, t)
        }
        return Triple(os.toString(), oa.toString(), mine)
    }

    /** snapshot undo: coalesces repeated pushes with the same key less than a second apart */
    class Undo<T>(private val max: Int = 40) {
        private val stack = ArrayDeque<T>()
        private var lastKey: String? = null
        private var lastAt = 0L
        val size get() = stack.size
        fun push(prev: T, key: String, now: Long) {
            // The repeat is absorbed but the window is refreshed, so steady edits under one key
            // collapse into a single snapshot.
            if (key == lastKey && now - lastAt < 1000L) { lastAt = now; return }
            // Past max entries, the oldest snapshot is dropped.
            stack.addLast(prev); if (stack.size > max) stack.removeFirst()
            lastKey = key; lastAt = now
        }
        /**
         * Clearing lastKey makes the next push start a new snapshot, even with the same key.
         */
        fun pop(): T? { lastKey = null; return stack.removeLastOrNull() }
        fun clear() { stack.clear(); lastKey = null }
    }
}
