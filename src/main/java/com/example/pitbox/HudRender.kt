/*
 * Draws HUD items onto an Android Canvas, each inside the rectangle HudLayout computes for the
 * canvas size. The public draw filters and routes the items, and item tries the Pilot, Gauges and
 * Modern renderers in that order before falling back to its own drawing per id. Inside item, sizes
 * and offsets scale from u, a tenth of the box height, so each widget follows the size of its box.
 * The frame f carries the live values and the session hs carries limits, track and names. Most
 * branches return early when a value they need is null.
 */
package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Rendu dessin Android natif d'un HUD (items) sur un Canvas. Les emplacements
 * viennent de HudLayout.
 */
object HudRender {
    /**
     * Maps a font key to a bold typeface. Any key other than the three listed, including an empty
     * one, falls back to the default bold face.
     */
    private fun face(f: String) = when (f) {
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        "condensed" -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        else -> Typeface.DEFAULT_BOLD
    }

    /**
     * Turns HudLayout's four-value array into a RectF, read in left, top, right, bottom order.
     */
    fun box(it: HudItem, w: Float, h: Float): RectF {
        val f = HudLayout.rect(it, w, h); return RectF(f[0], f[1], f[2], f[3])
    }

    /** The same for a bitmap of [w] x [h] pixels. */
    fun box(it: HudItem, w: Int, h: Int): RectF = box(it, w.toFloat(), h.toFloat())

    /**
     * Int overload for bitmap sizes. It only converts the dimensions and forwards to the Float
     * version.
     */
    fun draw(c: Canvas, w: Int, h: Int, items: List<HudItem>, f: HudFrame?,
             hs: HudSession?, lb: HudLabels, tips: List<String>) = draw(c, w.toFloat(), h.toFloat(), items, f, hs, lb, tips)

    /**
     * Items are drawn in list order, so later items paint over earlier ones where their boxes
     * overlap.
     */
    fun draw(c: Canvas, w: Float, h: Float, items: List<HudItem>, f: HudFrame?,
             hs: HudSession?, lb: HudLabels, tips: List<String>) {
        for (it in items) {
            // Disabled items and "pip" are never drawn here.
            if (!it.on || it.id == "pip") continue
            // Tip items are skipped entirely when there are no tips, so not even their background
            // is drawn.
            if (it.id == "tips" || it.id == "p_conseil") { if (tips.isNotEmpty()) item(c, it, box(it, w, h), f, hs, lb, tips) ; continue }
            // Mark items get the whole canvas size instead of a box and are handed to MarkHud,
            // with or without a frame.
            if (it.id == "mkcount" || it.id == "mkname") { MarkHud.draw(c, w, h, it, f, hs); continue }
            // Without a frame, only these static items are drawn. The branches in item that
            // dereference f with !! rely on this filter.
            if (f != null || it.id == "logo" || it.id == "driver" || it.id == "car" || it.id == "p_logo" || it.id == "p_bandeau" || it.id == "x_diag" || it.id == "x_courbes")
                item(c, it, box(it, w, h), f, hs, lb, tips)
        }
    }

    /**
     * Picks one renderer per item. Pilot ids get a Gauges background and then Pilot's drawing.
     * Otherwise Gauges.draw and Modern.draw each return true when they handled the item, and only
     * if neither did does the fallback below run.
     */
    private fun item(c: Canvas, it0: HudItem, r: RectF, f: HudFrame?, hs: HudSession?, lb: HudLabels, tips: List<String>) {
        if (it0.id in Pilot.IDS) { Gauges.back(c, it0, r); Pilot.draw(c, it0, r, f, hs, lb, tips); return }
        if (Gauges.draw(c, it0, r, f, hs, lb)) return
        if (Modern.draw(c, it0, r, f, hs, lb, tips)) return
        // From here on, the item returned by Modern.under supplies the id, colours, font and
        // background alpha. it0 is used only for dispatch.
        val it = Modern.under(c, it0, r)
        // With a 100 px tall box, u = 10, so pad = 8 and the usual text baseline of 6.8u sits 68
        // px below the top.
        val u = r.height() / 10f
        val bg = Paint().apply { color = Color.argb(it.bg, 0, 0, 0); isAntiAlias = true }
        val paint = Paint().apply { color = it.color; typeface = face(it.font); isAntiAlias = true }
        val bg2 = Paint().apply { color = Color.rgb(217, 58, 50); isAntiAlias = true }
        // The background uses the item's bg as alpha on black. gmeter is excluded because it draws
        // its own circular backdrop.
        if (it.bg > 0 && it.id != "gmeter") c.drawRoundRect(r, u * 1.6f, u * 1.6f, bg)
        val pad = u * 0.8f
        val x = r.left + pad
        // Shrinks the text size proportionally when the text is too wide. For example, a 200 px
        // string with maxW = 150 at size 40 ends at size 30. The m > 0 check avoids dividing by
        // zero on an empty string.
        fun fit(s: String, size: Float, maxW: Float = r.width() - u * 1.6f) {
            paint.textSize = size; val m = paint.measureText(s)
            if (m > maxW && m > 0) paint.textSize = size * maxW / m
        }
        when (it.id) {
            "oil" -> {                                          // affiché seulement si la valeur est disponible
                // With no oil reading the branch returns, leaving only the background.
                val o = f!!.oil ?: return
                // The text turns red from 130 °C upward. The coolant branch does the same from
                // 105.
                val p = Paint(paint); if (o >= 130f) p.color = Color.rgb(235, 70, 60)
                val s = "${lb.cap["oil"] ?: "Oil"} ${o.toInt()} °C"
                p.textSize = u * 5f; val m = p.measureText(s); if (m > r.width() - u * 1.6f) p.textSize *= (r.width() - u * 1.6f) / m
                c.drawText(s, x, r.top + u * 6.8f, p)
            }
            "coolant" -> {                                       // idem
                val cl = f!!.coolant ?: return
                val p = Paint(paint); if (cl >= 105f) p.color = Color.rgb(235, 70, 60)
                val s = String.format(lb.coolant, cl.toInt())
                p.textSize = u * 5f; val m = p.measureText(s); if (m > r.width() - u * 1.6f) p.textSize *= (r.width() - u * 1.6f) / m
                c.drawText(s, x, r.top + u * 6.8f, p)
            }
            "map" -> {                                            // minimap du circuit (tracé) + position voiture
                f ?: return
                // Session track arrays take priority over the frame's track. Without either, the
                // map is skipped.
                val lat = hs?.t?.lat ?: f.track?.first ?: return; val lon = hs?.t?.lon ?: f.track?.second ?: return
                // Tracks with fewer than 10 points are not drawn.
                if (lat.size < 10) return
                var la0 = 90.0; var la1 = -90.0; var lo0 = 180.0; var lo1 = -180.0
                val st = 5
                // Only every fifth point (st) is used, both for the bounds and for the polyline
                // below.
                var i = 0; while (i < lat.size) { la0 = min(la0, lat[i]); la1 = max(la1, lat[i]); lo0 = min(lo0, lon[i]); lo1 = max(lo1, lon[i]); i += st }
                // One scale k for both axes keeps the track's proportions inside a square of side
                // w1 taken from the box width. For example, with a longitude span of 0.01, a
                // latitude span of 0.005 and w1 = 180, k = min(18000, 36000) = 18000. The 1e-6
                // floor prevents division by zero for a flat or single-point track.
                val pad1 = u * 0.8f; val w1 = r.width() - pad1 * 2; val k = min(w1 / (lo1 - lo0).coerceAtLeast(1e-6), w1 / (la1 - la0).coerceAtLeast(1e-6))
                fun px(j: Int) = (r.left + pad1 + (lon[j] - lo0) * k).toFloat()
                // Latitude is subtracted from the bottom of the square, since canvas y grows
                // downward.
                fun py(j: Int) = (r.top + pad1 + w1 - (lat[j] - la0) * k).toFloat()          // nord en haut
                val lp = Paint().apply { color = it.color; alpha = 210; strokeWidth = u * 0.35f; isAntiAlias = true }
                i = 0; var lx = 0f; var ly = 0f
                while (i < lat.size) { val ax = px(i); val ay = py(i); if (i > 0) c.drawLine(lx, ly, ax, ay, lp); lx = ax; ly = ay; i += st }
                f.ghost?.let { (gla, glo) ->                                      // fantôme de référence : pastille blanche translucide
                    val gp = Paint().apply { color = Color.argb(150, 255, 255, 255); isAntiAlias = true }
                    c.drawCircle((r.left + pad1 + (glo - lo0) * k).toFloat(), (r.top + pad1 + w1 - (gla - la0) * k).toFloat(), u * 0.8f, gp) }
                // The car's position comes from f.pos when present. Otherwise it is the track
                // sample at index f.i, used only when a session exists. Failing both, the marker
                // is not drawn.
                val pla = f.pos?.first ?: (if (hs != null && f.i in lat.indices) lat[f.i] else return)
                val plo = f.pos?.second ?: (if (hs != null) lon[f.i] else return)
                c.drawCircle((r.left + pad1 + (plo - lo0) * k).toFloat(), (r.top + pad1 + w1 - (pla - la0) * k).toFloat(), u * 0.9f, bg2)
            }
            "hr" -> {
                // Needs a session with a maximum heart rate. The current bpm falls back to the
                // session average.
                val bpm = f?.bpm ?: hs?.hrAvg ?: return; hs ?: return; val mx = hs.hrMax ?: return
                val s = String.format(lb.hr, bpm, mx); fit(s, u * 4.5f); c.drawText(s, x, r.top + u * 6.6f, paint)
            }
            "driver", "car" -> {
                val s = if (it.id == "driver") hs?.driver ?: "" else hs?.car ?: ""
                if (s.isBlank()) return; fit(s, u * 5.5f); c.drawText(s, x, r.top + u * 6.8f, paint)
            }
            "lap" -> { f!!
                // The lap number is prefixed only when lap > 0. Otherwise just the time is shown.
                val top = if (f.lap > 0) String.format(lb.lap, f.lap) + "  " + Units.lap(f.lapMs) else Units.lap(f.lapMs)
                fit(top, u * 4.2f); c.drawText(top, x, r.top + u * 4.8f, paint)
                // The best-lap line appears only with a session and shows "–" until a best time
                // exists.
                hs?.let { val bt = String.format(lb.best, f.bestSoFar?.let { Units.lap(it) } ?: "–"); fit(bt, u * 3.2f); c.drawText(bt, x, r.top + u * 8.8f, paint) }
            }
            "delta" -> { f!!; val d = f.delta ?: return
                // Zero or negative delta is green, positive is red. %+.2f always prints the sign,
                // so -0.347 becomes "-0.35".
                val p = Paint(paint); p.color = if (d <= 0f) Color.rgb(40, 200, 100) else Color.rgb(235, 70, 60)
                val s = String.format("%+.2f", d); p.textSize = u * 7f; val m = p.measureText(s)
                if (m > r.width() - u * 1.6f) p.textSize *= (r.width() - u * 1.6f) / m
                c.drawText(s, r.centerX() - p.measureText(s) / 2f, r.top + u * 7.5f, p)
            }
            "sectors" -> { val preds = f!!.sectors; val n = 3; val gap = u * 0.6f
                // Always three equal cells with four gaps. For example, width 300 with u = 10
                // gives gap 6 and cw = (300 - 24) / 3 = 92. Each element of preds is drawn at its
                // index i.
                val cw = (r.width() - gap * (n + 1)) / n
                preds.forEachIndexed { i, (t, cls) ->
                    val cell = RectF(r.left + gap + i * (cw + gap), r.top + gap, r.left + gap + i * (cw + gap) + cw, r.bottom - gap)
                    val cp = Paint().apply { color = SectorColor.rgb(cls); isAntiAlias = true }
                    c.drawRoundRect(cell, u, u, cp)
                    // Class 0 keeps the item colour. Any other class is drawn in black on the
                    // coloured cell.
                    val tp = Paint(paint).apply { color = if (cls == 0) it.color else Color.BLACK; textSize = u * 2.6f }
                    c.drawText(String.format(lb.sector, i + 1), cell.left + u * 0.6f, cell.top + u * 2.9f, tp)
                    if (t != null) { tp.textSize = u * 3.6f; val ts = String.format("%.2f", t)
                        val tw = tp.measureText(ts); if (tw > cw - u * 1.2f) tp.textSize *= (cw - u * 1.2f) / tw
                        c.drawText(ts, cell.left + u * 0.6f, cell.bottom - u * 1.4f, tp) }
                }
            }
            "tips" -> { tips.take(2).forEachIndexed { i, s -> fit(s, u * 3.4f); c.drawText(s, x, r.top + u * 4.2f + i * 4.4f * u, paint) } }
            "logo" -> { fit(lb.logo, u * 6f, r.width() * 0.66f); val tw = paint.measureText(lb.logo)
                val g = u * 1.4f; val px = x + tw + u * 1.2f; val py = r.top + u * 2f
                // A 4 by 3 checkered grid to the right of the text. Odd cells are fully
                // transparent, so only alternate squares show.
                for (gy in 0 until 3) for (gx in 0 until 4) { val p = Paint().apply { color = if ((gx + gy) % 2 == 0) it.color else Color.argb(0, 0, 0, 0) }
                    c.drawRect(px + gx * g, py + gy * g, px + gx * g + g, py + gy * g + g, p) }
                c.drawText(lb.logo, x, r.top + u * 6.8f, paint) }
            "gnum" -> { val s = String.format(lb.gnum, String.format("%.2f", f!!.gLong), String.format("%.2f", abs(f.gLat)))
                fit(s, u * 4.5f); c.drawText(s, x, r.top + u * 6.6f, paint) }
            "gvert" -> { f!!; val gv = f.gVert ?: return
                val num = String.format("%+.2f", gv)
                paint.textAlign = Paint.Align.CENTER
                // The number is centred and sized from the box width, capped at 95 % of it.
                fit(num, r.width() * 0.38f, r.width() * 0.95f)
                c.drawText(num, r.centerX(), r.top + paint.textSize, paint)
                // Jauge verticale, le 0 au centre.
                val bw = r.width() * 0.42f
                val track = RectF(r.centerX() - bw / 2, r.top + paint.textSize * 1.4f, r.centerX() + bw / 2, r.bottom - r.width() * 0.08f)
                val bgp = Paint().apply { color = Color.argb(90, 255, 255, 255); isAntiAlias = true }
                c.drawRoundRect(track, bw / 3f, bw / 3f, bgp)
                // The value is clamped to ±1 for the bar, while the text above shows the unclamped
                // figure.
                val mid = track.centerY(); val frac = gv.coerceIn(-1f, 1f)
                // La barre part toujours du 0, vers le haut ou vers le bas.
                val hh = track.height() * frac
                val fm = Paint().apply { color = when { gv >= 0.3f -> Color.rgb(240, 140, 40); gv <= -0.25f -> Color.rgb(70, 150, 240); else -> it.color }; isAntiAlias = true }
                // The bar spans from mid to mid - hh/2, and min/max keep the rect ordered for
                // either sign. For example, gv = 0.5 on a 200 px track gives hh = 100, so the bar
                // rises 50 px above mid. A negative gv extends it downward.
                c.drawRoundRect(RectF(track.left, min(mid, mid - hh / 2), track.right, max(mid, mid - hh / 2)), bw / 3f, bw / 3f, fm)
                // repère du 0 (ligne horizontale au milieu)
                val z = Paint().apply { color = it.color }
                c.drawRect(track.left - bw * 0.15f, mid - r.width() * 0.012f, track.right + bw * 0.15f, mid + r.width() * 0.012f, z)
            }
            "tacho" -> { f!!; val rpm = f.rpm ?: return
                val mx = hs?.rpmMax ?: Gears.lastMax(); val red = hs?.redline ?: Gears.lastRedline()
                // Maps 0..mx onto 135°..405°, a 270° sweep, allowing 4 % overshoot. For example,
                // with mx = 8000, 4000 rpm gives 270°, which points straight up in canvas
                // coordinates.
                fun ang(v: Float): Float { val fr = (v / mx).coerceIn(0f, 1.04f); return 135f + 270f * fr }
                val cx = r.centerX(); val cy = r.centerY(); val rad = r.width() * 0.46f
                val arc = RectF(cx - rad * 0.86f, cy - rad * 0.86f, cx + rad * 0.86f, cy + rad * 0.86f)
                val back = Paint().apply { color = Color.argb(150, 0, 0, 0); isAntiAlias = true }
                c.drawCircle(cx, cy, rad, back)
                val redp = Paint().apply { color = Color.rgb(217, 58, 50); style = Paint.Style.STROKE; strokeWidth = rad * 0.10f; isAntiAlias = true }
                // The red arc runs from the redline angle to the maximum angle.
                c.drawArc(arc, ang(red), ang(mx) - ang(red), false, redp)
                val tp = Paint().apply { color = it.color; strokeWidth = rad * 0.035f; isAntiAlias = true; strokeCap = Paint.Cap.ROUND }
                val num = Paint(paint).apply { textSize = rad * 0.2f; textAlign = Paint.Align.CENTER }
                var v = 0f
                // A tick and label every 1000 rpm, labelled in thousands. The mx + 1 bound
                // includes a tick exactly at mx when mx is a multiple of 1000.
                while (v <= mx + 1f) { val a = Math.toRadians(ang(v).toDouble()); val cs = cos(a).toFloat(); val sn = sin(a).toFloat()
                    c.drawLine(cx + cs * rad * 0.78f, cy + sn * rad * 0.78f, cx + cs * rad * 0.93f, cy + sn * rad * 0.93f, tp)
                    c.drawText((v / 1000f).toInt().toString(), cx + cs * rad * 0.60f, cy + sn * rad * 0.60f + num.textSize * 0.35f, num); v += 1000f }
                val a = Math.toRadians(ang(rpm).toDouble())
                val np = Paint().apply { color = if (rpm >= red) Color.rgb(235, 70, 60) else Color.rgb(255, 120, 40); strokeWidth = rad * 0.06f; strokeCap = Paint.Cap.ROUND; isAntiAlias = true }
                c.drawLine(cx, cy, cx + cos(a).toFloat() * rad * 0.86f, cy + sin(a).toFloat() * rad * 0.86f, np)
                c.drawCircle(cx, cy, rad * 0.08f, Paint(np))
                val g = Paint(paint).apply { textSize = rad * 0.42f; textAlign = Paint.Align.CENTER }
                val gt = Typeface.create(face(it.font), Typeface.BOLD); g.typeface = gt
                f.gear?.let { c.drawText(it.toString(), cx, cy + rad * 0.62f, g) }
            }
            "speed" -> { f!!; val s = f.kmh.toString()
                fit(s, u * 7.5f, r.width() * 0.62f); c.drawText(s, x, r.top + u * 7.8f, paint)
                val tw = paint.measureText(s); val sub = Paint(paint).apply { textSize = u * 2.8f }
                c.drawText(lb.kmh, x + tw + u * 0.6f, r.top + u * 7.8f, sub) }
            "gmeter" -> { val gs = hs?.gs ?: return
                // rad leaves u of margin. The backdrop circle is drawn 0.8u larger than the outer
                // ring.
                val cx = r.centerX(); val cy = r.centerY(); val rad = r.width() / 2f - u
                c.drawCircle(cx, cy, u * 0.8f + rad, bg)
                val ring = Paint().apply { color = it.color; alpha = 170; style = Paint.Style.STROKE; strokeWidth = u * 0.25f; isAntiAlias = true }
                val faint = Paint(ring).apply { alpha = 90; strokeWidth = u * 0.15f }
                // cercles intermédiaires tous les gs.step G
                var g = gs.step
                // Inner rings sit at each multiple of gs.step below gs.max. The 0.01 tolerance
                // stops a ring from duplicating the outer one. For example, step 0.5 and max 2
                // give rings at 0.5, 1 and 1.5.
                while (g < gs.max - 0.01f) { c.drawCircle(cx, cy, rad * g / gs.max, faint); g += gs.step }
                c.drawCircle(cx, cy, rad, ring)
                c.drawLine(cx - rad, cy, cx + rad, cy, faint); c.drawLine(cx, cy - rad, cx, cy + rad, faint)
                val tiny = Paint(paint).apply { textSize = u * 0.9f * 1.6f; alpha = 220 }
                c.drawText(String.format("%.1f G", gs.max), rad * 0.62f + cx, cy - rad * 0.78f, tiny)
                // Lateral G is clamped to the ring radius horizontally. The vertical offset comes
                // from GSide.dy.
                c.drawCircle((f!!.gLat / gs.max).coerceIn(-1f, 1f) * rad + cx, cy + GSide.dy(f.gLong / gs.max) * rad, u * 0.9f, bg2)
            }
            "shift", "shiftf1" -> { f!!; val rpm = f.rpm ?: return
                val mx = hs?.rpmMax ?: Gears.lastMax(); val red = hs?.redline ?: Gears.lastRedline()
                val n = 10
                val rot = it.id == "shiftf1"
                val lit = ShiftLights.lit(rpm, red, mx, rot)
                // Au limiteur : toutes les LED allumées, en clignotant.
                val onLim = rpm >= mx - 100f
                // Blinks with the lap clock: odd 120 ms periods skip drawing. For example, lapMs
                // 250 gives 2 and draws, while 370 gives 3 and hides.
                if (onLim && (f.lapMs / 120L) % 2L == 1L) return
                // Gaps are 22 % of a tenth of the width, and n lights plus n - 1 gaps fill the
                // width exactly. For example, width 400 gives gaps of 8.8 and lights of 32.08.
                val spS = r.width() / n * 0.22f; val spL = (r.width() - spS * (n - 1)) / n; val rad = min(spL, r.height()) / 2f * 0.9f
                for (i in 0 until n) { val col = ShiftLights.color(i, n, rot); val on = onLim || i in lit
                    val p = Paint().apply { color = col; alpha = if (on) 255 else 45; isAntiAlias = true }
                    c.drawCircle(r.left + i * (spL + spS) + spL / 2f, r.centerY(), rad, p) }
            }
            "tachobar" -> { f!!; val rpm = f.rpm ?: return
                val mx = hs?.rpmMax ?: Gears.lastMax(); val red = hs?.redline ?: Gears.lastRedline()
                val gearW = r.height() * 0.9f
                val b = RectF(r.left + u * 0.6f, r.top + u * 1.2f, r.right - gearW - u * 0.6f, r.top + u * 6.2f)
                // One segment per 250 rpm, bounded to 12..48. For example, mx = 8000 gives 32
                // segments.
                val n = (mx / 250f).toInt().coerceIn(12, 48); val sp = b.width() / n * 0.18f; val sw = (b.width() - sp * (n - 1)) / n
                // Segment i represents (i + 1) * mx / n rpm. Segments above the redline are red,
                // and those within 1000 rpm below it are orange.
                for (i in 0 until n) { val v = (i + 1) * mx / n; val col = if (v > red) Color.rgb(235, 60, 50) else if (v > red - 1000f) Color.rgb(255, 150, 40) else it.color
                    // A segment lights once rpm reaches half a step below its value.
                    val p = Paint().apply { color = col; alpha = if (rpm >= v - mx / n / 2f) 255 else 55; isAntiAlias = true }
                    // Heights grow linearly from 45 % to 100 % of the bar. n is at least 12, so n
                    // - 1 is never zero.
                    val h = b.height() * (i * 0.55f / (n - 1) + 0.45f)
                    val l = b.left + i * (sw + sp); c.drawRect(l, b.bottom - h, l + sw, b.bottom, p) }
                val num = Paint(paint).apply { textSize = u * 2.4f }; c.drawText("${rpm.toInt()} ${lb.rpm}", b.left, r.top + u * 9f, num)
                val gp = Paint(paint).apply { textSize = r.height() * 0.85f; textAlign = Paint.Align.CENTER }
                f.gear?.let { c.drawText(it.toString(), r.right - gearW / 2f, r.top + r.height() * 0.82f, gp) }
            }
            "throttle" -> { f!!; val th = f.throttle ?: return
                val s = String.format(lb.throttle, th.toInt()); fit(s, u * 4f); c.drawText(s, x, r.top + u * 4.6f, paint)
                bar(c, r, u, (th / 100f).coerceIn(0f, 1f), Color.rgb(40, 200, 100)) }
            "rpm" -> { f!!; val rpm = f.rpm ?: return
                val mx = hs?.rpmMax ?: Gears.lastMax(); val red = hs?.redline ?: Gears.lastRedline()
                // Same 120 ms blink as the shift lights, active within 100 rpm of the maximum.
                val blinkOn = rpm >= mx - 100f && (f.lapMs / 120L) % 2L == 1L
                // From the redline, the box turns red with white text, except during the blink-off
                // phase.
                if (rpm >= red && !blinkOn) { val bg2 = Paint().apply { color = Color.rgb(217, 40, 35); isAntiAlias = true }
                    c.drawRoundRect(r, u * 1.6f, u * 1.6f, bg2); paint.color = Color.WHITE }
                val s = "${rpm.toInt()} ${lb.rpm}"; fit(s, u * 4f); c.drawText(s, x, r.top + u * 4.6f, paint)
                bar(c, r, u, (rpm / mx).coerceIn(0f, 1f), if (rpm >= red) Color.WHITE else it.color)
            }
            else -> {}
        }
    }
    /**
     * Draws a horizontal track between 6.2u and 8.4u below the top, filled from the left by
     * fraction f, expected in 0..1.
     */
    private fun bar(c: Canvas, r: RectF, u: Float, f: Float, col: Int) {
        val bg = Paint().apply { color = Color.argb(90, 255, 255, 255); isAntiAlias = true }
        val fg = Paint().apply { color = col; isAntiAlias = true }
        val b = RectF(r.left + u * 0.8f, r.top + u * 6.2f, r.right - u * 0.8f, r.top + u * 8.4f)
        c.drawRoundRect(b, u, u, bg); c.drawRoundRect(RectF(b.left, b.top, b.left + b.width() * f, b.bottom), u, u, fg)
    }
}
