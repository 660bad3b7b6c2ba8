/*
 * Draws the six pilot video widgets (bandeau, logo, cardio, vertical G, track trace and tip) onto
 * an Android Canvas, with draw as the single entry point. A non-null HudSession means the widget
 * is rendered from a recorded session; a null one means live mode, where the bandeau reads
 * liveInfo and the wall clock and the cardio curve reads HrLive. The logo, bandeau and tip can be
 * drawn without a HudFrame, while cardio, vertical G and trace need one. The paint helpers build a
 * new Paint on every call, and fit shrinks text so it fits a given width.
 */
package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Pilot — les 6 widgets vidéo pilote : bandeau, logo, cardio, G vertical,
 * tracé et conseil.
 */
object Pilot {

    /**
     * Widget identifiers; IDS lists the only ids that draw will handle.
     */
    const val BANDEAU = "p_bandeau"
    const val LOGO = "p_logo"
    const val CARDIO = "p_cardio"
    const val GVERT = "p_gvert"
    const val TRACE = "p_trace"
    const val CONSEIL = "p_conseil"
    val IDS = listOf(BANDEAU, LOGO, CARDIO, GVERT, TRACE, CONSEIL)

    // Parties affichables du bandeau.
    val PARTS = listOf("driver", "car", "track", "session")

    /**
     * Holds exactly the logo and tip ids.
     */
    val VIDEO_ONLY = setOf(LOGO, CONSEIL)

    /**
     * Allowed (columns, rows) formats per widget; vertical G has only the single 1x2 format.
     */
    val SIZES: Map<String, List<Pair<Int, Int>>> = mapOf(
        BANDEAU to listOf(2 to 1, 3 to 1, 4 to 1, 5 to 1),
        LOGO to listOf(1 to 1, 2 to 1),
        CARDIO to listOf(1 to 1, 2 to 1),
        GVERT to listOf(1 to 2),
        TRACE to listOf(1 to 1, 2 to 2, 3 to 3, 3 to 2),
        CONSEIL to listOf(4 to 1, 5 to 1)
    )

    /**
     * Formats are "colsxrows" strings; each default is one of the pairs in SIZES, and the tip and
     * any unknown id both fall into the else branch and get "4x1".
     */
    fun defaultFmt(id: String) = when (id) {
        BANDEAU -> "4x1"; LOGO -> "2x1"; CARDIO -> "1x1"; GVERT -> "1x2"
        TRACE -> "2x2"; else -> "4x1"
    }

    /** Lignes du bandeau : (pilote · voiture) / (circuit · date · session).
     *  Les parties vides sont omises. */
    fun bandLines(driver: String, car: String, track: String, date: String, session: Int, sessLabel: String): Pair<String, String> {
        // Blank parts are dropped before joining, so driver "A" with a blank car gives just "A"
        // with no separator.
        val a = listOf(driver, car).filter { it.isNotBlank() }.joinToString(" · ")
        // A session ≤ 0 becomes "" and is filtered out, so track "X", no date and session 3 with
        // label "Session" gives "X · Session 3".
        val b = listOf(track, date, if (session > 0) "$sessLabel $session" else "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        return a to b
    }

    /** « 2026-07-02 » → « 02.07.2026 ». "" si pas au format ISO. */
    fun isoDate(iso: String): String =
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(iso)
            ?.let { "${it.groupValues[3]}.${it.groupValues[2]}.${it.groupValues[1]}" } ?: ""

    /** Date d'un epoch ms au format du bandeau (« 02.07.2026 ») ; "" si ≤ 0. */
    fun date(ms: Long): String = if (ms <= 0) "" else SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(ms))
    /** Heure d'un epoch ms (« 14:32 ») ; "" si ≤ 0. */
    fun clock(ms: Long): String = if (ms <= 0) "" else SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(ms))

    /** Série de `n` valeurs de bpm réparties sur `spanMs` jusqu'à `at` —
     *  pour la courbe du widget cœur. */
    fun hrSeries(t: LongArray, v: FloatArray, at: Long, n: Int = 24, spanMs: Long = 60_000L): List<Float?> {
        // Sample times run from at - spanMs up to at in n steps; with n = 24 and 60 000 ms, step i
        // sits at 60000·i/23 ms (integer division), and i = 23 lands exactly on at.
        // coerceAtLeast(1) avoids division by zero when n is 1. Null entries from ObdRec.valueAt
        // are kept so that positions still match times.
        return (0 until n).map { i -> ObdRec.valueAt(t, v, at - spanMs + spanMs * i / (n - 1).coerceAtLeast(1), 3_000L) }
    }

    /** 0.6 g → tube plein ; borné à [-1, 1]. */
    fun gvFrac(g: Float): Float = (g / 0.6f).coerceIn(-1f, 1f)

    /**
     * Returns false only for an unknown id; every known id returns true, even when nothing ends up
     * drawn.
     */
    fun draw(c: Canvas, it: HudItem, r: RectF, f: HudFrame?, hs: HudSession?, lb: HudLabels, tips: List<String>): Boolean {
        if (it.id !in IDS) return false
        // rows is used only by the trace widget.
        val (cols, rows) = Gauges.fmtOf(it.id, it.fmt)
        when (it.id) {
            // These three are handled before the frame check because none of them needs a frame.
            CONSEIL -> { conseil(c, it, r, tips); return true }
            LOGO -> { logo(c, it, r, lb, cols); return true }
            BANDEAU -> { bandeau(c, it, r, f, hs, lb, cols); return true }
        }
        // Without a frame, the cardio, vertical G and trace widgets draw nothing but still report
        // the item as handled.
        f ?: return true
        when (it.id) {
            CARDIO -> cardio(c, it, r, f, hs, cols)
            GVERT -> gvert(c, it, r, f, lb)
            TRACE -> trace(c, it, r, f, hs, cols, rows)
        }
        return true
    }

    // ── style commun ──
    private fun face(it: HudItem): Typeface = when (it.font) {
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        "sans" -> Typeface.create("sans-serif-medium", Typeface.BOLD)
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        else -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }

    /**
     * Uses the item's font and colour. Each call gives a fresh Paint, so callers can change its
     * size or alignment freely.
     */
    private fun value(it: HudItem, size: Float, col: Int = it.color): Paint =
        Paint().apply { color = col; textSize = size; typeface = face(it); isAntiAlias = true }

    /**
     * Caption paint with a fixed sans-serif-medium bold face; the default colour is CAP.
     */
    private fun small(size: Float, col: Int = CAP): Paint =
        Paint().apply { color = col; textSize = size; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); isAntiAlias = true }

    /** Réduit la taille pour que `s` tienne en `maxW`. */
    private fun fit(p: Paint, s: String, maxW: Float) {
        // Scales the text size in proportion, and only ever shrinks it: a width of 200 against a
        // maxW of 150 multiplies the size by 0.75. The w > 0 check guards against division by
        // zero.
        val w = p.measureText(s)
        if (w > maxW && w > 0f) p.textSize *= (maxW / w)
    }

    /**
     * Packed ARGB colours; toInt is needed because literals starting with 0xFF overflow Int and
     * are typed as Long.
     */
    private const val DARK = 0xFF0B0D10.toInt()
    private const val RED = 0xFFE5484D.toInt()
    private const val YELLOW = 0xFFF5C518.toInt()
    private const val TRACK = 0xFF2A2F37.toInt()
    private const val GREY = 0xFF5C6570.toInt()
    private const val BLUE = 0xFF5BA8F5.toInt()
    private const val CAP = 0xFFA7B0BA.toInt()
    private const val SUB = 0xFFC9D0D8.toInt()
    private const val WHITE = 0xFFF2F2F2.toInt()

    private fun fill(col: Int) = Paint().apply { color = col; isAntiAlias = true }
    private fun stroke(col: Int, w: Float) = Paint().apply { color = col; style = Paint.Style.STROKE; strokeWidth = w; isAntiAlias = true; strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }

    // ── Logo — badge de l'app + libellé ──
    private fun logo(c: Canvas, it: HudItem, r: RectF, lb: HudLabels, cols: Int) {
        val h = r.height()
        // Two or more columns: the badge sits at the left and gets the width left over after h·0.4
        // of margin.
        if (cols >= 2) { // 2x1 : badge + nom à côté
            Modern.brand(c, r.left + h * 0.2f, r.centerY(), h * 0.5f, it.color, lb.logo, r.width() - h * 0.4f)
        } else { // 1x1 : image + nom dessous
            // The first call only measures the badge width so it can be centred horizontally; it
            // must use the same 0.42·h size as the drawing call.
            val iw = Modern.brand(null, 0f, 0f, h * 0.42f, it.color, "", measureOnly = true)
            Modern.brand(c, r.centerX() - iw / 2f, r.top + h * 0.38f, h * 0.42f, it.color, "")
            val p = value(it, h * 0.17f).apply { textAlign = Paint.Align.CENTER }
            fit(p, lb.logo, r.width() * 0.86f)
            c.drawText(lb.logo, r.centerX(), r.bottom - h * 0.14f, p)
        }
    }

    // ── Bandeau — pilote · voiture / circuit · date · session (+ heure à partir de 5 colonnes) ──
    private fun bandeau(c: Canvas, it: HudItem, r: RectF, f: HudFrame?, hs: HudSession?, lb: HudLabels, cols: Int) {
        val h = r.height()
        val pad = h * 0.16f
        val show = HudLayout.parts(it)
        // liveInfo is looked up only in live mode; session values always take precedence.
        val live = if (hs == null) liveInfo() else null
        val drv = if ("driver" in show) (hs?.driver ?: live?.driver ?: "") else ""
        val car = if ("car" in show) (hs?.car ?: live?.car ?: "") else ""
        val trk = if ("track" in show) (hs?.track ?: live?.track ?: "") else ""
        // The date is not controlled by the display parts and appears whenever it is available.
        val date = hs?.let { date(it.startedAt) } ?: live?.date ?: ""
        // The session number appears only with a session; live mode passes 0, so the label is
        // dropped.
        val (l1, l2) = bandLines(drv, car, trk, date, if ("session" in show && hs != null) hs.session else 0, lb.cap["session"] ?: "Session")
        // With both lines empty (for example when liveInfo failed), nothing is drawn, not even the
        // clock.
        if (l1.isEmpty() && l2.isEmpty()) return
        // Heure à partir de 5 colonnes : frame courante de la session en export,
        // horloge murale en live.
        val rightTxt = when {
            cols < 5 -> ""
            // Time of the current frame: session start plus the offset at index f.i, falling back
            // to the start when the index is out of range.
            hs != null && f != null ->
                clock(hs.startedAt + (hs.t.t.getOrNull(f.i) ?: 0L))
            // A session without a frame falls to the else branch and shows no time.
            hs == null -> clock(System.currentTimeMillis())
            else -> ""
        }
        val small2 = small(h * 0.15f, SUB).apply { textAlign = Paint.Align.RIGHT }
        // Reserves the clock's width plus one pad so the left-hand text cannot run under it.
        val rw = if (rightTxt.isEmpty()) 0f else small2.measureText(rightTxt) + pad
        val maxW = r.width() - pad * 2 - rw
        val main = value(it, if (cols >= 4) h * 0.27f else h * 0.24f)
        fit(main, l1, maxW)
        val sub = small(h * 0.14f, SUB).also { fit(it, l2, maxW) }
        // ligne 1 seule : bloc recentré.
        val y1 = if (l2.isEmpty()) r.centerY() + main.textSize * 0.36f else r.centerY() - h * 0.02f
        if (l1.isNotEmpty()) c.drawText(l1, r.left + pad, y1, main)
        if (l2.isNotEmpty()) c.drawText(l2, r.left + pad, r.centerY() + (if (l1.isEmpty()) sub.textSize * 0.36f else h * 0.24f), sub)
        if (rightTxt.isNotEmpty()) c.drawText(rightTxt, r.right - pad, r.centerY() + small2.textSize * 0.36f, small2)
    }

    // ── Cardio — cœur + bpm (+ courbe à partir de 2 colonnes) ──
    private fun heart(c: Canvas, cx: Float, cy: Float, s: Float) {
        val p = Path()
        // Two mirrored cubic curves run from the bottom tip to the top notch; s scales the whole
        // shape.
        p.moveTo(cx, cy + s * 0.42f)
        p.cubicTo(cx - s * 0.9f, cy - s * 0.1f, cx - s * 0.45f, cy - s * 0.75f, cx, cy - s * 0.28f)
        p.cubicTo(cx + s * 0.45f, cy - s * 0.75f, cx + s * 0.9f, cy - s * 0.1f, cx, cy + s * 0.42f)
        c.drawPath(p, fill(RED))
    }

    private fun cardio(c: Canvas, it: HudItem, r: RectF, f: HudFrame, hs: HudSession?, cols: Int) {
        // A missing bpm leaves an export frame empty, but in live mode it becomes -1, which shows
        // as dashes.
        val bpm = f.bpm ?: if (hs != null) return else -1 // sans bpm : rien en export, tirets en live
        val txt = if (bpm < 0) "– –" else bpm.toString()
        val h = r.height()
        if (cols <= 1) {
            heart(c, r.centerX(), r.top + h * 0.24f, h * 0.2f)
            val p = value(it, h * 0.34f).apply { textAlign = Paint.Align.CENTER }
            // Sizing against the sample "188" keeps the text size stable whatever the actual
            // value.
            fit(p, "188", r.width() * 0.8f)
            c.drawText(txt, r.centerX(), r.top + h * 0.7f, p)
            c.drawText("bpm", r.centerX(), r.bottom - h * 0.1f, small(h * 0.11f).apply { textAlign = Paint.Align.CENTER })
        } else {
            val pad = h * 0.14f
            // Left column width holding the heart and the number; the curve fills the rest.
            val lw = h * 0.8f
            heart(c, r.left + pad + lw / 2, r.top + h * 0.3f, h * 0.2f)
            val p = value(it, h * 0.34f).apply { textAlign = Paint.Align.CENTER }
            fit(p, "188", lw)
            c.drawText(txt, r.left + pad + lw / 2, r.top + h * 0.78f, p)
            // courbe des dernières ~60 s
            val series = if (hs != null) {
                // Without heart-rate samples in the session, the curve is skipped but the heart
                // and number stay drawn.
                if (hs.hrT.isEmpty()) return
                hrSeries(hs.hrT, hs.hrV, hs.startedAt + (hs.t.t.getOrNull(f.i) ?: 0L))
            } else HrLive.series(System.currentTimeMillis())
            val vals = series.filterNotNull()
            if (vals.size < 2) return // pas assez de mesures : pas de courbe
            // The ±5 bpm margin keeps hi - lo at least 10, so a flat series does not divide by
            // zero; values 140..150 map onto 135..155.
            var lo = vals.min() - 5f
            var hi = vals.max() + 5f
            val box = RectF(
                r.left + pad + lw + pad * 0.6f, r.top + pad * 1.4f,
                r.right - pad, r.bottom - pad * 1.4f
            )
            val path = Path()
            var started = false
            series.forEachIndexed { i, v ->
                if (v == null) return@forEachIndexed
                // x comes from the slot index, null slots included, so gaps keep their time
                // spacing; series.size is at least 2 here.
                val x = box.left + box.width() * i / (series.size - 1)
                val y = box.bottom - box.height() * (v - lo) / (hi - lo)
                // The path starts at the first non-null value, and skipped nulls are bridged by a
                // straight line.
                if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
            }
            c.drawPath(path, stroke(RED, h * 0.025f))
        }
    }

    // ── G vertical — valeur + tube (bleu au-dessus du centre / jaune dessous) ──
    private fun gvert(c: Canvas, it: HudItem, r: RectF, f: HudFrame, lb: HudLabels) {
        val w = r.width()
        val pad = w * 0.11f
        val g = f.gVert
        // vert au-dessus de +0,03g / jaune sous -0,03g / neutre entre.
        val vCol = when {
            g != null && g >= 0.03f -> 0xFF8CC4FA.toInt()
            g != null && g <= -0.03f -> YELLOW
            else -> it.color
        }
        val p = value(it, w * 0.27f, vCol).apply { textAlign = Paint.Align.CENTER }
        // Sized against a wide sample so the text size stays fixed as the value changes.
        fit(p, "−0,00", w - pad * 2)
        // gText may return null, which shows as a dash, as does a missing G.
        val txt = if (g != null) Gauges.gText(g) ?: "–" else "–"
        c.drawText(txt, r.centerX(), r.top + pad + p.textSize * 0.85f, p)
        // repère en majuscules.
        val lp = small(w * 0.12f, SUB).apply { textAlign = Paint.Align.CENTER }
        val cap = (lb.cap["gvert"] ?: "G").uppercase(Locale.ROOT)
        fit(lp, cap, w - pad * 2)
        c.drawText(cap, r.centerX(), r.bottom - pad, lp)
        // tube sous la valeur, au-dessus du repère.
        val bw = w * 0.20f
        val bx = r.centerX()
        // The tube spans from below the value text down to above the caption.
        val box = RectF(bx - bw / 2, r.top + pad + p.textSize * 1.2f, bx + bw / 2, r.bottom - pad - lp.textSize * 1.6f)
        // The tube is skipped when it is no taller than it is wide.
        if (box.height() <= bw) return
        c.drawRoundRect(box, bw / 2, bw / 2, fill(TRACK))
        // A missing G counts as 0, leaving an empty tube with only the centre bar. At g = 0.3, q =
        // 0.5, so blue fills half of the upper half.
        val q = gvFrac(g ?: 0f)
        val mid = box.centerY()
        val half = box.height() / 2
        if (q > 0f) c.drawRoundRect(
            RectF(box.left, mid - half * q, box.right, mid), bw / 2, bw / 2, fill(BLUE))
        // q is negative here, so mid - half·q lies below mid.
        if (q < 0f) c.drawRoundRect(
            RectF(box.left, mid, box.right, mid - half * q), bw / 2, bw / 2, fill(YELLOW))
        // The white centre bar sticks out 0.35·bw past each side of the tube.
        c.drawRect(box.left - bw * 0.35f, mid - w * 0.012f, box.right + bw * 0.35f, mid + w * 0.012f, fill(WHITE))
    }

    // ── Tracé — circuit du tour courant (traces[f.lap]) ou complet + position ──
    private fun trace(c: Canvas, it: HudItem, r: RectF, f: HudFrame, hs: HudSession?, cols: Int, rows: Int) {
        // export : coordonnées de la session ; sinon : tracé fourni par la frame.
        val tLat = hs?.t?.lat ?: (f.track ?: return).first
        // With a session the coordinates come from it; otherwise they come from the frame's track
        // pair, and without either nothing is drawn.
        val tLon = hs?.t?.lon ?: (f.track ?: return).second
        val n = tLat.size
        // Fewer than 10 points draws nothing.
        if (n < 10) return
        // The bounds start at the opposite extremes so the first sample replaces them.
        var minLa = 90.0; var maxLa = -90.0; var minLo = 180.0; var maxLo = -180.0
        for (k in 0 until n step 5) { // échantillonné (1 point sur 5) pour le calage
            minLa = min(minLa, tLat[k]); maxLa = max(maxLa, tLat[k])
            minLo = min(minLo, tLon[k]); maxLo = max(maxLo, tLon[k])
        }
        val pad = minOf(r.width(), r.height()) * 0.08f
        val bw = r.width() - pad * 2
        val bh = r.height() - pad * 2
        // One scale for both axes keeps the track's shape. A span under 1e-6 is clamped so a
        // degenerate track does not divide by zero.
        val k = minOf(bw / (maxLo - minLo).coerceAtLeast(1e-6), bh / (maxLa - minLa).coerceAtLeast(1e-6))
        // px centres the track horizontally; py is the bottom edge of the centred box, because Y
        // subtracts latitude, which puts north up.
        val px = r.left + pad + ((bw - (maxLo - minLo) * k) / 2).toFloat()
        val py = r.top + pad + ((bh + (maxLa - minLa) * k) / 2).toFloat()
        val unit = minOf(r.width(), r.height())
        // Larger formats use a thinner stroke relative to their size.
        val sw = unit * (if (cols >= 2 || rows >= 2) 0.028f else 0.035f)
        fun X(j: Int) = (px + (tLon[j] - minLo) * k).toFloat()
        fun Y(j: Int) = (py - (tLat[j] - minLa) * k).toFloat()
        // tracé du tour courant (plage d'index contigus)
        val lapTr = hs?.traces?.get(f.lap)
        val t0 = lapTr?.first ?: 0
        // The lap range starts at lapTr.first and is clamped to the last point; without a lap
        // entry, the whole track is used.
        val t1 = if (lapTr != null) minOf(n - 1, lapTr.first + lapTr.size - 1) else n - 1
        val full = Path()
        // Only every third point is used to keep the path light.
        for (j in t0..t1 step 3) if (j == t0) full.moveTo(X(j), Y(j)) else full.lineTo(X(j), Y(j))
        c.drawPath(full, stroke(GREY, sw))
        // Progress is drawn only when the lap is known and the current index falls inside it.
        if (lapTr != null && f.i in t0..t1) {
            // portion déjà parcourue du tour, jusqu'à la frame courante
            val done = Path()
            for (j in t0..f.i step 3) if (j == t0) done.moveTo(X(j), Y(j)) else done.lineTo(X(j), Y(j))
            // A final segment reaches the exact current point, which the step of 3 may have
            // skipped.
            done.lineTo(X(f.i), Y(f.i))
            c.drawPath(done, stroke(HudAccent.color, sw))
        }
        // The ghost is a semi-transparent white dot, slightly smaller than the position dot.
        f.ghost?.let { g ->
            c.drawCircle((px + (g.second - minLo) * k).toFloat(), (py - (g.first - minLa) * k).toFloat(), unit * 0.04f, fill(0x8CFFFFFF.toInt()))
        }
        // The frame's own position comes first. Failing that, a session uses its point at f.i;
        // otherwise no dot is drawn.
        val pos = f.pos ?: if (hs != null && f.i in 0 until n) tLat[f.i] to tLon[f.i] else return
        val x = (px + (pos.second - minLo) * k).toFloat()
        val y = (py - (pos.first - minLa) * k).toFloat()
        c.drawCircle(x, y, unit * 0.05f, fill(WHITE))
        // A dark outline separates the white dot from the accent-coloured path.
        c.drawCircle(x, y, unit * 0.05f, stroke(DARK, unit * 0.018f))
    }

    // ── Gomme — pneu stylisé ──
    private fun gomme(c: Canvas, cx: Float, cy: Float, s: Float) {
        // Stylised tyre: dark body, grey rim and hub, and two small white dots.
        c.drawCircle(cx, cy, s * 0.45f, fill(0xFF22262C.toInt()))
        c.drawCircle(cx, cy, s * 0.45f, stroke(GREY, s * 0.1f))
        c.drawCircle(cx, cy, s * 0.17f, fill(GREY))
        c.drawCircle(cx - s * 0.15f, cy - s * 0.12f, s * 0.06f, fill(WHITE))
        c.drawCircle(cx + s * 0.15f, cy - s * 0.12f, s * 0.06f, fill(WHITE))
    }

    // ── Mini-conseil — gomme + premier conseil, replié sur plusieurs lignes ──
    private fun conseil(c: Canvas, it: HudItem, r: RectF, tips: List<String>) {
        // Only the first tip is shown; an empty list draws nothing, not even the tyre.
        val tip = tips.firstOrNull() ?: return
        val h = r.height()
        val pad = h * 0.14f
        val gs = h * 0.48f
        gomme(c, r.left + pad + gs / 2, r.centerY(), gs)
        val x = r.left + pad * 2 + gs
        val p = Paint().apply { color = it.color; textSize = h * 0.19f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); isAntiAlias = true }
        val maxW = r.right - pad - x
        var lines = HudWrap.wrap(tip, maxW) { p.measureText(it) }
        val widest = lines.maxOf { p.measureText(it) }
        // A single word wider than maxW still overflows after wrapping, so the size is shrunk by
        // the ratio and the text wrapped again.
        if (widest > maxW) { // réduit puis replie à nouveau
            p.textSize *= maxW / widest
            lines = HudWrap.wrap(tip, maxW) { p.measureText(it) }
        }
        val lh = p.textSize * 1.3f
        // Centres the block of lines vertically, with a line height of 1.3× the text size.
        val top = r.centerY() - (lines.size - 1) * lh / 2 + p.textSize * 0.36f
        lines.forEachIndexed { i, s -> c.drawText(s, x, top + i * lh, p) }
    }

    /**
     * Bandeau information used in live mode, when no session is given.
     */
    data class Live(val driver: String, val car: String, val track: String, val date: String)
    /**
     * Any exception in the lookup gives an all-blank Live, and then bandeau draws nothing.
     */
    private fun liveInfo(): Live = runCatching {
        val day = (RbDash.liveDay.takeIf { it.isNotEmpty() })?.let { Repo.day(it) }
        /**
         * The day's car is preferred; the name is blank when no car matches the id.
         */
        val carId = day?.carId?.takeIf { it.isNotEmpty() } ?: ThrottleCal.liveCar()
        Live(Prefs.driverName, Repo.data.cars.firstOrNull { it.id == carId }?.name ?: "", day?.track ?: "", isoDate(day?.date ?: ""))
    }.getOrDefault(Live("", "", "", ""))
}
