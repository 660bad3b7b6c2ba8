package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.min

/**
 * The "modern" HUD widgets drawn by [HudRender]: top bar, speed ring, timing bar, G cross (flat
 * and in perspective), the countdown ring, and the PitBox brand mark. Accent from [HudAccent].
 */
object Modern {
    @Volatile private var previewOn = false

    /** True while an editor shows the HUD: widgets then show sample values where time would decide. */
    val preview: Boolean get() = previewOn

    fun setPreview(on: Boolean) { previewOn = on }

    /** The first lap an export reaches: the countdown runs only before it. Cleared after each export. */
    @Volatile var firstLap: Int? = null

    /** Draws [it] when it is a modern widget; false leaves it to the classic drawing. */
    fun draw(c: Canvas, it: HudItem, r: RectF, f: HudFrame?, hs: HudSession?, lb: HudLabels, tips: List<String>): Boolean {
        when (it.id) {
            "topbar" -> topbar(c, it, r, f, hs, lb)
            "speedring" -> if (f != null) speedRing(c, it, r, f, hs, lb)
            "timing" -> if (f != null) timing(c, it, r, f, lb)
            "gcross" -> if (f != null) gCross(c, it, r, f, hs, false)
            "gcross3d" -> if (f != null) gCross(c, it, r, f, hs, true)
            "countdown" -> if (f != null) ring(c, it, r, f, hs, lb)
            else -> return false
        }
        return true
    }

    /** The panel under a classic widget, in the same look as the gauges; the item comes back
     *  without its own flat background. The G-meter keeps its round one. */
    fun under(c: Canvas, it: HudItem, r: RectF): HudItem {
        if (it.bg <= 0 || it.id == "gmeter") return it
        Gauges.back(c, it, r)
        return it.copy(bg = 0)
    }

    /** Top of the speed scale: the session's top speed plus a tenth, rounded up to 20 km/h. */
    fun speedScale(vmax: Float): Float =
        if (vmax <= 0f) 200f else (ceil(vmax * 1.1 / 20.0) * 20.0).toFloat().coerceAtLeast(60f)

    /**
     * The brand mark: a chequered square [h] high, vertically centred on [y], then [text] in bold,
     * shrunk to fit [maxW]. Returns the width used; [measureOnly] (or no canvas) only measures.
     */
    fun brand(c: Canvas?, x: Float, y: Float, h: Float, color: Int, text: String,
              maxW: Float = Float.MAX_VALUE, measureOnly: Boolean = false): Float {
        val p = Paint().apply { this.color = color; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD; textSize = h * 0.8f }
        val gap = h * 0.25f
        val tw0 = if (text.isEmpty()) 0f else p.measureText(text)
        val room = maxW - h - gap
        if (tw0 > room && room > 0f) p.textSize *= room / tw0
        val tw = if (text.isEmpty()) 0f else p.measureText(text)
        val width = h + if (text.isEmpty()) 0f else gap + tw
        if (measureOnly || c == null) return width
        val top = y - h / 2f
        val cell = h / 3f
        val frame = Paint().apply { this.color = color; isAntiAlias = true }
        c.drawRoundRect(RectF(x, top, x + h, top + h), h * 0.18f, h * 0.18f, frame)
        val dark = Paint().apply { this.color = Color.argb(230, 15, 17, 22); isAntiAlias = true }
        for (i in 0 until 3) for (j in 0 until 3) if ((i + j) % 2 == 1) {
            c.drawRect(x + i * cell + h * 0.06f, top + j * cell + h * 0.06f,
                x + (i + 1) * cell - h * 0.06f, top + (j + 1) * cell - h * 0.06f, dark)
        }
        if (text.isNotEmpty()) c.drawText(text, x + h + gap, y + p.textSize * 0.36f, p)
        return width
    }

    /**
     * Countdown to the next lap: a ring that empties over the last ten seconds, with the seconds
     * left, only before the first lap the video reaches (or "3" in an editor's preview).
     */
    fun ring(c: Canvas, it: HudItem, r: RectF, f: HudFrame, hs: HudSession?, lb: HudLabels) {
        val left = if (preview) 3_000L else {
            val toNext = f.toNext ?: return
            val first = firstLap ?: (f.lap + 1).also { firstLap = it }
            if (f.lap + 1 != first || toNext > 10_000L || toNext <= 0L) return
            toNext
        }
        val s = min(r.width(), r.height())
        val box = RectF(r.centerX() - s / 2f, r.centerY() - s / 2f, r.centerX() + s / 2f, r.centerY() + s / 2f)
        val sw = s * 0.09f
        val inner = RectF(box.left + sw, box.top + sw, box.right - sw, box.bottom - sw)
        c.drawArc(inner, 0f, 360f, false, stroke(Color.argb(90, 255, 255, 255), sw))
        c.drawArc(inner, -90f, 360f * (left / 10_000f).coerceIn(0f, 1f), false, stroke(HudAccent.color, sw))
        val n = ((left + 999) / 1000).toString()
        val tp = text(it, s * 0.42f).apply { textAlign = Paint.Align.CENTER }
        c.drawText(n, box.centerX(), box.centerY() + tp.textSize * 0.36f, tp)
        lb.cap["cdnext"]?.let { cap ->
            val cp = small(it, s * 0.1f).apply { textAlign = Paint.Align.CENTER }
            c.drawText(cap, box.centerX(), box.centerY() + s * 0.3f, cp)
        }
    }

    /** Bar across the top: brand, session, lap, driver, car and track, as its parts say. */
    private fun topbar(c: Canvas, it: HudItem, r: RectF, f: HudFrame?, hs: HudSession?, lb: HudLabels) {
        Gauges.back(c, it, r)
        val parts = HudLayout.parts(it)
        val h = r.height()
        var x = r.left + h * 0.3f
        if ("logo" in parts) x += brand(c, x, r.centerY(), h * 0.55f, HudAccent.color, "") + h * 0.3f
        val bits = buildList {
            if ("session" in parts && hs != null && hs.session > 0) add("${lb.cap["session"] ?: "S"} ${hs.session}")
            if ("lap" in parts && f != null && f.lap > 0) add("${lb.lap} ${f.lap}")
            if ("driver" in parts && hs != null && hs.driver.isNotBlank()) add(hs.driver)
            if ("car" in parts && hs != null && hs.car.isNotBlank()) add(hs.car)
            if ("track" in parts && hs != null && hs.track.isNotBlank()) add(hs.track)
        }
        if (bits.isEmpty()) return
        val s = bits.joinToString("  ·  ")
        val p = text(it, h * 0.5f)
        val room = r.right - h * 0.3f - x
        val tw = p.measureText(s)
        if (tw > room && room > 0f) p.textSize *= room / tw
        c.drawText(s, x, r.centerY() + p.textSize * 0.36f, p)
    }

    /** Speed in a ring that fills up to [speedScale] of the session's top speed. */
    private fun speedRing(c: Canvas, it: HudItem, r: RectF, f: HudFrame, hs: HudSession?, lb: HudLabels) {
        val s = min(r.width(), r.height())
        val box = RectF(r.centerX() - s / 2f, r.centerY() - s / 2f, r.centerX() + s / 2f, r.centerY() + s / 2f)
        if (it.bg > 0) c.drawOval(box, Paint().apply { color = Color.argb(it.bg.coerceIn(0, 255), 15, 17, 22); isAntiAlias = true })
        val sw = s * 0.08f
        val inner = RectF(box.left + sw, box.top + sw, box.right - sw, box.bottom - sw)
        c.drawArc(inner, 135f, 270f, false, stroke(Color.argb(80, 255, 255, 255), sw))
        val frac = (f.kmh / speedScale(hs?.vmax ?: 0f)).coerceIn(0f, 1f)
        c.drawArc(inner, 135f, 270f * frac, false, stroke(HudAccent.color, sw))
        val tp = text(it, s * 0.34f).apply { textAlign = Paint.Align.CENTER }
        c.drawText(f.kmh.toString(), box.centerX(), box.centerY() + tp.textSize * 0.3f, tp)
        val up = small(it, s * 0.11f).apply { textAlign = Paint.Align.CENTER }
        c.drawText(lb.kmh, box.centerX(), box.centerY() + s * 0.3f, up)
    }

    /** Current lap time, last lap, best so far and the gap to the reference lap. */
    private fun timing(c: Canvas, it: HudItem, r: RectF, f: HudFrame, lb: HudLabels) {
        Gauges.back(c, it, r)
        val cols = listOf(
            (lb.cap["cur"] ?: lb.lap) to Units.lap(f.lapMs),
            (lb.cap["last"] ?: "") to Units.lap(f.lastLap),
            (lb.cap["best"] ?: lb.best) to Units.lap(f.bestSoFar),
        )
        val d = f.delta
        val n = cols.size + 1
        val cw = r.width() / n
        val h = r.height()
        cols.forEachIndexed { i, (cap, v) ->
            val x = r.left + i * cw + h * 0.25f
            c.drawText(cap, x, r.top + h * 0.34f, small(it, h * 0.22f))
            val p = text(it, h * 0.42f)
            val tw = p.measureText(v)
            if (tw > cw - h * 0.3f) p.textSize *= (cw - h * 0.3f) / tw
            c.drawText(v, x, r.top + h * 0.82f, p)
        }
        if (d != null) {
            val x = r.left + cols.size * cw + h * 0.25f
            c.drawText(lb.cap["delta"] ?: "", x, r.top + h * 0.34f, small(it, h * 0.22f))
            val col = if (d <= 0f) Color.rgb(61, 220, 132) else Color.rgb(229, 57, 53)
            val p = text(it, h * 0.42f).apply { color = col }
            c.drawText("%+.2f".format(d), x, r.top + h * 0.82f, p)
        }
    }

    /** G cross: rings every scale step and the current G as a dot (braking up, right to the
     *  right); [persp] lays the disc down in perspective with a stem under the dot. */
    private fun gCross(c: Canvas, it: HudItem, r: RectF, f: HudFrame, hs: HudSession?, persp: Boolean) {
        val gs = hs?.gs
        val max = gs?.max ?: 1.5f
        val step = gs?.step ?: 0.5f
        val s = min(r.width(), r.height() * if (persp) 1.34f else 1f)
        val cx = r.centerX(); val cy = r.centerY()
        val ky = if (persp) 0.5f else 1f
        val rad = s / 2f * 0.9f
        if (it.bg > 0) c.drawOval(RectF(cx - rad, cy - rad * ky, cx + rad, cy + rad * ky),
            Paint().apply { color = Color.argb(it.bg.coerceIn(0, 255), 15, 17, 22); isAntiAlias = true })
        val line = stroke(Color.argb(110, 255, 255, 255), s * 0.01f)
        var g = step
        while (g <= max + 1e-3f) {
            val rr = rad * g / max
            c.drawOval(RectF(cx - rr, cy - rr * ky, cx + rr, cy + rr * ky), line)
            g += step
        }
        c.drawLine(cx - rad, cy, cx + rad, cy, line)
        c.drawLine(cx, cy - rad * ky, cx, cy + rad * ky, line)
        val px = cx + rad * (f.gLat / max).coerceIn(-1f, 1f)
        val py = cy - rad * ky * (f.gLong / max).coerceIn(-1f, 1f)
        val dot = Paint().apply { color = HudAccent.color; isAntiAlias = true }
        if (persp) {
            val lift = s * 0.12f
            c.drawLine(px, py, px, py - lift, stroke(HudAccent.color, s * 0.015f))
            c.drawOval(RectF(px - s * 0.03f, py - s * 0.015f, px + s * 0.03f, py + s * 0.015f),
                Paint().apply { color = Color.argb(120, 0, 0, 0); isAntiAlias = true })
            c.drawCircle(px, py - lift, s * 0.05f, dot)
        } else c.drawCircle(px, py, s * 0.05f, dot)
        val tp = small(it, s * 0.09f)
        val gt = "%.2f G".format(kotlin.math.hypot(f.gLat.toDouble(), f.gLong.toDouble()))
        c.drawText(gt, r.left + s * 0.02f, r.bottom - s * 0.02f, tp)
    }

    private fun stroke(col: Int, w: Float) = Paint().apply {
        color = col; style = Paint.Style.STROKE; strokeWidth = w; strokeCap = Paint.Cap.ROUND; isAntiAlias = true
    }

    private fun text(it: HudItem, size: Float) = Paint().apply {
        color = it.color; textSize = size; isAntiAlias = true
        typeface = when (it.font) {
            "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
            "condensed" -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
            else -> Typeface.DEFAULT_BOLD
        }
    }

    private fun small(it: HudItem, size: Float) = Paint().apply {
        color = it.color; alpha = 170; textSize = size; isAntiAlias = true
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
}
