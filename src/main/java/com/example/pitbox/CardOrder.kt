package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cards grid registry + state engine: persisted card order, column
 * assignment and hidden set per screen, plus the shared edit/drag state.
 */
object CardOrder {
    /**
     * Chooses the _wide or _narrow pref key, so set it before calling get or save.
     */
    var wide = false
    val editing: MutableState<String?> = mutableStateOf(null)
    // Last known on-screen bounds of each card, keyed by card id.
    val rects = HashMap<String, Rect>()
    val drag: MutableState<Triple<String, Float, Float>?> = mutableStateOf(null)
    /** Reactive — bumps on every [save] so waiting composables re-read prefs. */
    val tick: MutableIntState = mutableIntStateOf(0)

    data class Saved(
        val order: List<String> = emptyList(),
        val col: Map<String, Int> = emptyMap(),
        val hidden: Set<String> = emptySet()
    )

    // ── persistence
    fun toJson(s: Saved): String = JSONObject()
        .put("order", JSONArray(s.order))
        .put("col", JSONObject(s.col))
        .put("hidden", JSONArray(s.hidden.toList()))
        .toString()

    /**
     * Malformed JSON or wrong value types give an empty Saved instead of throwing.
     */
    fun fromJson(t: String?): Saved = if (t == null) Saved() else runCatching {
        val o = JSONObject(t)
        val arr = o.optJSONArray("order"); val hid = o.optJSONArray("hidden")
        val col = o.optJSONObject("col")
        Saved(
            order = (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) },
            col = col?.keys()?.asSequence()?.associateWith { col.optInt(it) } ?: emptyMap(),
            hidden = (0 until (hid?.length() ?: 0)).map { hid!!.getString(it) }.toSet()
        )
    }.getOrDefault(Saved())

    // ── prefs ─────────────────────────────────────────────────────────
    fun prefKey(screen: String, wide: Boolean, debrief: Boolean = false) =
        "cards_" + screen + (if (wide) "_wide" else "_narrow") + (if (debrief) "_debrief" else "")

    fun get(screen: String): Saved {
        val sp = Prefs.sp
        // The debrief layout falls back to the normal arrangement, then to the legacy per-screen key.
        val raw = (if (Debrief.on) sp.getString(prefKey(screen, wide, true), null) else null)
            ?: sp.getString(prefKey(screen, wide), null)
            ?: sp.getString("cards_$screen", null)
        return fromJson(raw)
    }
    /** Persist on every change. */
    fun save(screen: String, s: Saved) {
        // While Debrief.on, this writes only the debrief key, so the normal arrangement is left
        // untouched.
        Prefs.sp.edit().putString(prefKey(screen, wide, Debrief.on), toJson(s)).apply()
        tick.intValue++
    }

    /** Edit mode's eye toggle: takes [key] out of / puts it into this screen's hidden set. */
    fun show(screen: String, key: String) { val s = get(screen); save(screen, s.copy(hidden = s.hidden - key)) }
    fun hide(screen: String, key: String) { val s = get(screen); save(screen, s.copy(hidden = s.hidden + key)) }

    // ── reconcile registry ↔ host-provided Cards ──────────────────────
    /** Saved ∩ available, plus newly-arrived cards inserted right after the
     *  nearest preceding card (in default order) already placed. Returns the
     *  columns in display order. `two=false` collapses everything to one
     *  list and ignores persisted columns. */
    fun arrange(items: List<Pair<String, Int>>, s: Saved, two: Boolean):
            List<List<String>> {
        // Saved keys the host no longer provides are dropped, and the rest keep their saved order.
        val known = s.order.filter { k -> items.any { it.first == k } }
        val order = known.toMutableList()
        items.forEachIndexed { i, (key, _) ->
            if (key !in order) {
                // For example, items [a,b,c] and saved [c,a] give [c,a,b]: b goes after a. A card
                // with no placed predecessor goes to the front.
                val anchor = items.take(i).lastOrNull { (k, _) -> k in order }?.first
                order.add(if (anchor == null) 0 else order.indexOf(anchor) + 1, key)
            }
        }
        val def = items.toMap()
        val n = if (two) 2 else 1
        val cols = List(n) { mutableListOf<String>() }
        for (k in order) {
            // Clamping keeps an out-of-range persisted column from indexing past cols.
            val c = if (two) (s.col[k] ?: def[k] ?: 0).coerceIn(0, 1) else 0
            cols[c].add(k)
        }
        return cols
    }

    // ── mutations — each returns the new Saved to persist ─────────────
    fun drop(
        s: Saved, cols: List<List<String>>, key: String, x: Float, y: Float,
        width: Float, rects: Map<String, Rect>
    ): Saved {
        val two = cols.size == 2
        // Pick the column from which half of the width x falls in.
        val target = if (two && x > width / 2f) 1 else 0
        // Insert before the first card whose centre lies below y; otherwise append.
        val t = cols[target].filter { it != key }
        // A card with no recorded rect never counts as lying below y.
        val ahead = t.firstOrNull { rects[it]?.let { r -> r.center.y > y } == true }
        // Removing key first makes a drop within the same column a move, not a duplicate.
        val tCol = t.toMutableList().apply { add(if (ahead == null) size else indexOf(ahead), key) }
        val tail = if (two) cols[1 - target].filter { it != key } else emptyList()
        // The persisted order is always column 0 followed by column 1.
        val order = if (target == 0) tCol + tail else tail + tCol
        val col = s.col.toMutableMap()
        // In one-column mode, existing column assignments are kept.
        if (two) { tCol.forEach { col[it] = target }; tail.forEach { col[it] = 1 - target } }
        return s.copy(order = order, col = col)
    }
}
