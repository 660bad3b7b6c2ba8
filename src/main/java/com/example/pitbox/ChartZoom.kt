package com.example.pitbox

import androidx.compose.ui.geometry.Offset

// Čistá logika zoom/pan grafů (výpočet mimo Compose). Všechny výsledné
// rozsahy jsou omezené do 0..1.
object ChartZoom {
    const val MIN_W = 0.02f   // nejužší x-okno
    const val MIN_H = 0.05f   // nejužší y-okno

    // Viewport v normalizovaných koordinátech 0..1. Výchozí okno = celý
    // rozsah v obou osách.
    data class Vp(val x0: Float = 0f, val x1: Float = 1f,
                  val y0: Float = 0f, val y1: Float = 1f) {
        val w: Float get() = x1 - x0
        val h: Float get() = y1 - y0
        val zoomed: Boolean get() = x0 > 0f || x1 < 1f || y0 > 0f || y1 < 1f
        // normalizovaná x (0..1) → x v okně
        fun sx(fx: Float): Float = (fx - x0) / w
        // normalizovaná y (0 = spodní okraj, 1 = vrchní) → y v okně od horního okraje
        fun sy(fy: Float): Float = 1f - (fy - y0) / h
    }

    // Skutečný y-rozsah pro okno v mezích lo..hi.
    fun yRange(lo: Float, hi: Float, v: Vp): Pair<Float, Float> =
        (lo + v.y0 * (hi - lo)) to (lo + v.y1 * (hi - lo))

    // Rozprostře hodnoty y v mezích minY..maxY tak, aby sousední byly
    // od sebe aspoň o gap.
    fun spread(ys: List<Float>, gap: Float, minY: Float, maxY: Float): List<Float> {
        if (ys.isEmpty()) return ys
        // maxY is raised to minY first because coerceIn throws when its range is empty.
        val r = ys.map { it.coerceIn(minY, maxY.coerceAtLeast(minY)) }.toMutableList()
        // Each value ends at least gap above the one before it, so the result never decreases.
        // Example: 1 and 1.2 with gap 0.5 give 1 and 1.5.
        for (i in 1 until r.size) if (r[i] < r[i - 1] + gap) r[i] = r[i - 1] + gap
        if (r.last() > maxY) {   // přeteklo nad maxY → posunout shora zpět dolů
            r[r.size - 1] = maxY
            for (i in r.size - 2 downTo 0) if (r[i] > r[i + 1] - gap) r[i] = r[i + 1] - gap
        }
        return r
    }

    // Okno délky len (omezené na 0..1) se začátkem a posunutým tak, aby
    // leželo celé v intervalu 0..1.
    private fun fit(a: Float, len: Float): Pair<Float, Float> {
        val l = len.coerceIn(0f, 1f)
        // Start is clamped to 0..1-l so the whole window stays inside 0..1. With l = 1, start is
        // always 0.
        val start = a.coerceIn(0f, 1f - l)
        return start to start + l
    }

    // Zoom kolem ohniska (fx,fy = pozice ohniska 0..1 ve viewportu,
    // fy od horního okraje). zx, zy = zoom v x a y (1 = beze změny),
    // omezený na 0.2..5; šířka a výška okna jsou omezené MIN_W / MIN_H.
    fun zoom(v: Vp, fx: Float, fy: Float, zx: Float, zy: Float): Vp {
        val nw = (v.w / zx.coerceIn(0.2f, 5f)).coerceIn(MIN_W, 1f)
        val nh = (v.h / zy.coerceIn(0.2f, 5f)).coerceIn(MIN_H, 1f)
        val cx = v.x0 + fx.coerceIn(0f, 1f) * v.w              // ohnisková x v normalizovaném x
        val cy = v.y0 + (1f - fy.coerceIn(0f, 1f)) * v.h       // fy shora, y0 zdola
        // The new start keeps the focus at the same fraction fx of the window. Example: full
        // window, fx = 0.5 and zx = 2 give nw = 0.5, cx = 0.5 and window 0.25..0.75.
        val (x0, x1) = fit(cx - fx.coerceIn(0f, 1f) * nw, nw)
        val (y0, y1) = fit(cy - (1f - fy.coerceIn(0f, 1f)) * nh, nh)
        return Vp(x0, x1, y0, y1)
    }

    // Posun viewportu o zlomek jeho šířky/výšky (dx, dy).
    fun pan(v: Vp, dx: Float, dy: Float): Vp {
        val (x0, x1) = fit(v.x0 - dx * v.w, v.w)
        // x is subtracted but y is added because screen y grows downward while y0 grows upward.
        // Both therefore move the window opposite to the drag.
        val (y0, y1) = fit(v.y0 + dy * v.h, v.h)
        return Vp(x0, x1, y0, y1)
    }

    // Kolik zoomovat podél x a kolik podél y z rozpětí gesta před a po.
    // Složka, která před nebo po není větší než minPx, zůstává 1f.
    fun axisZoom(before: Offset, after: Offset, minPx: Float = 40f): Pair<Float, Float> {
        val bx = before.x
        val by = before.y
        val ax = after.x
        val ay = after.y
        // A span at or below minPx leaves that axis at 1f, which also keeps the divisor away from
        // zero. Example: 100 px to 150 px gives 1.5.
        val zx = if (kotlin.math.abs(bx) > minPx && kotlin.math.abs(ax) > minPx)
            kotlin.math.abs(ax) / kotlin.math.abs(bx) else 1f
        val zy = if (kotlin.math.abs(by) > minPx && kotlin.math.abs(ay) > minPx)
            kotlin.math.abs(ay) / kotlin.math.abs(by) else 1f
        return zx to zy
    }

    // Při aktivním zoomu se okno vystředí na f, je-li mimo něj.
    // f=null nebo nezoom = beze změny.
    fun follow(v: Vp, f: Float?): Vp {
        if (f == null || !v.zoomed) return v
        if (f >= v.x0 && f <= v.x1) return v
        val (nx0, nx1) = fit(f - v.w / 2f, v.w)
        return v.copy(x0 = nx0, x1 = nx1)
    }

    // Pořadí řádků: nejdřív ty se second=false ve vstupním pořadí, pak
    // ty se second=true seřazené podle third (null na konec).
    fun bubbleOrder(rows: List<Triple<String, Boolean, Float?>>): List<Int> =
        rows.indices.filter { !rows[it].second } +
            rows.indices.filter { rows[it].second }
                .sortedWith(compareBy({ rows[it].third == null }, { rows[it].third ?: 0f }))
}
