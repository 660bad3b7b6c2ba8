/*
 * Lays out child cards in one or two columns, following the key order returned by
 * CardOrder.arrange. Each child without a CardId stacks directly under the nearest card above it,
 * and children before any card go at the top of column zero. The measure pass also records the
 * column lists and the screen width under the screen, plus each card's rectangle. If a drag is
 * active, the dragged card is shifted by the drag deltas and drawn above the others.
 */
package com.example.pitbox

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import kotlin.Triple

private class OrderedCardsPolicy(
    private val two: Boolean,
    private val gap: Int,
    private val saved: CardOrder.Saved,
    private val screen: String,
    private val drag: Triple<String, Float, Float>?,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val w = constraints.maxWidth
        // With a maxWidth of 1000 and a gap of 20, two columns each get (1000 - 20) / 2 = 490.
        val colW = if (two) (w - gap) / 2 else w
        val ids = measurables.map { it.layoutId as? CardId }
        val order = ids.filterNotNull().map { it.key to it.col }
        // distinctBy keeps only the first child for each duplicated key, so CardOrder.arrange sees
        // each key once.
        val cols = CardOrder.arrange(order.distinctBy { it.first }, saved, two)
        lastCols[screen] = cols to w.toFloat()
        val followers = HashMap<String, MutableList<Int>>() // card key → indices of uncarded children below it
        val lead = mutableListOf<Int>()
        var last: String? = null
        // last tracks the most recent card key, so each uncarded child joins the card above it, or
        // lead if no card came earlier.
        measurables.indices.forEach { i ->
            val id = ids[i]
            if (id != null) last = id.key
            else if (last == null) lead += i
            else followers.getOrPut(last!!) { mutableListOf() } += i
        }
        val cmeas = measurables.indices.filter { ids[it] != null }
        val idx = cmeas.associateBy { ids[it]!!.key }
        // Every child is measured with maxWidth colW and the default minWidth of zero, so cards
        // may be narrower than their column.
        val pl = measurables.map { it.measure(Constraints(maxWidth = colW)) }
        val pos = arrayOfNulls<androidx.compose.ui.unit.IntOffset>(measurables.size)
        val heights = IntArray(cols.size)
        fun put(i: Int, c: Int) {
            // A zero-height child still gets a position, but the column height does not grow, so
            // no empty gap is added.
            if (pl[i].height == 0) { pos[i] = IntOffset((colW + gap) * c, heights[c]); return }
            pos[i] = IntOffset((colW + gap) * c, heights[c])
            heights[c] += pl[i].height + gap
        }
        lead.forEach { put(it, 0) }
        cols.forEachIndexed { c, list ->
            list.forEach { key ->
                idx[key]?.let { i ->
                    put(i, c)
                    CardOrder.rects[key] = Rect(
                        pos[i]!!.x.toFloat(), pos[i]!!.y.toFloat(),
                        (pos[i]!!.x + pl[i].width).toFloat(), (pos[i]!!.y + pl[i].height).toFloat(),
                    )
                    // A card's followers go in the same column right after it, so they move along
                    // when the card changes column.
                    followers[key]?.forEach { put(it, c) }
                }
            }
        }
        // Column heights include the gap after their last item, so the layout height also includes
        // that gap.
        val h = (heights.maxOrNull() ?: 0).coerceAtLeast(0)
        return layout(w, h) {
            measurables.indices.forEach { i ->
                val p = pos[i] ?: return@forEach
                val key = ids[i]?.key
                // drag.second and drag.third are the x and y offsets, and zIndex 1 draws the
                // dragged card above the others.
                if (drag != null && key == drag.first) pl[i].place(p.x + drag.second.toInt(), p.y + drag.third.toInt(), zIndex = 1f)
                else pl[i].place(p, zIndex = 0f)
            }
        }
    }
}
