/*
 * Draws the lap, delta, countdown, sector and timing cells of the HUD on a Canvas, and provides
 * small pure helpers that turn frame values into text, colours and bar geometry. draw is the entry
 * point: it rejects ids outside IDS, reads the column count through Gauges.fmtOf and hands off to
 * one renderer per cell. The renderers share the stack and line layouts, which size text with fit
 * against a fixed sample string, so the text size does not depend on the digits shown. Reference
 * sector times are cached on this singleton per session object, so that state lasts across draw
 * calls.
 */
package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale

/** Cellules tours & chronos du HUD : titres en capitales grises, valeurs en gras. */
object Chronos {

    const val TOURS = "k_tours"
    const val ECART = "k_ecart"
    const val REBOURS = "k_rebours"
    const val SECTEURS = "k_secteurs"
    const val CHRONOS = "k_chronos"

    /**
     * draw only handles ids in this list and returns false for any other.
     */
    val IDS = listOf(TOURS, ECART, REBOURS, SECTEURS, CHRONOS)

    /** Tailles valides par cellule (colonnes × lignes). */
    val SIZES: Map<String, List<Pair<Int, Int>>> = mapOf(
        TOURS to listOf(1 to 1, 2 to 1, 3 to 1),
        ECART to listOf(1 to 1, 2 to 1),
        REBOURS to listOf(1 to 1, 2 to 1),
        SECTEURS to listOf(2 to 1, 3 to 1, 4 to 1),
        CHRONOS to listOf(3 to 1, 4 to 1, 5 to 1),
    )

    /**
     * Formats are "columns x rows" strings, and each default is one of the sizes allowed in SIZES.
     * The else branch covers CHRONOS and also any unknown id, which gets "4x1".
     */
    fun defaultFmt(id: String): String = when (id) {
        TOURS -> "2x1"; REBOURS -> "1x1"; SECTEURS -> "3x1"; ECART -> "2x1"; else -> "4x1"
    }

    /**
     * A missing delta shows an en dash; otherwise Gauges.gText does the formatting.
     */
    fun deltaText(d: Float?): String = d?.let { Gauges.gText(it) } ?: "–"

    /** Barre signée ÉCART : delta clampé à ±1, début = 0.5 + clamp(d)/2 si négatif (sinon 0.5),
     *  largeur = |clamp(d)/2|. Centre à 0.5 = aligné avec la référence. */
    fun deltaBar(d: Float): Pair<Float, Float> {
        // Halving maps the clamped delta onto half the bar, so the bar always starts or ends at
        // the centre. For d = -0.6, v = -0.3, which gives start 0.2 and width 0.3 (0.2 to 0.5).
        // For d = 2, v = 0.5, which gives start 0.5 and width 0.5, reaching the right end.
        val v = d.coerceIn(-1f, 1f) / 2f
        return if (v < 0) (0.5f + v) to -v else 0.5f to v
    }

    /** Secteur en s. @return "—" si absent. */
    fun sectorText(v: Float?, big: Boolean): String = if (v == null) "—"
        else if (big) "%.1f".format(Locale.ROOT, v) else "%.3f".format(Locale.ROOT, v)

    /** Delta secteur vs réf (null si pas de réf). */
    fun sectorDelta(v: Float?, ref: Float?): Float? = if (v != null && ref != null) v - ref else null

    /** Couleur du delta : vert si ≤ 0, rouge sinon, plain si absent. */
    fun deltaColor(d: Float?, plain: Int): Int = when {
        // A delta of exactly zero counts as green.
        d == null -> plain; d <= 0 -> GREEN; else -> RED_TXT
    }
    /**
     * Text colour on coloured sector tiles.
     */
    private const val DARK = 0xFF0B0D10.toInt()

    /** État compte à rebours : chiffre décroissant 3..1, GO, ou null. Le GO n'est
     *  affiché que sur tour en cours et lapMs < 900. */
    fun countText(toNext: Long?, lap: Int, lapMs: Long, go: String): String? = when {
        // Rounds the remaining milliseconds up to whole seconds. 2500 gives 2499/1000+1 = 3, 1001
        // gives 2, and 1000 gives 1. Zero, negative values and 3000 or more fall through to the
        // next branches.
        toNext != null && toNext in 1..2999 -> ((toNext - 1) / 1000 + 1).toString() // 3,2,1
        // GO needs a lap above zero and less than 900 ms into it. Otherwise the result is null,
        // and the caller shows a dash.
        lap > 0 && lapMs in 0..899 -> go
        else -> null
    }

    // Couleurs.
    private const val GREEN = 0xFF5BD98A.toInt()
    private const val RED_TXT = 0xFFFF6B6F.toInt()
    private const val TRACK = 0xFF2A2F37.toInt()
    private const val CAP = 0xFFA7B0BA.toInt()
    private const val GREY_FILL = 0xFF5C6570.toInt()
    private const val YELLOW = 0xFFF5C518.toInt()
    private const val PURPLE = 0xFFC084FC.toInt()

    /** Fond d'une tuile de secteur selon la couleur du secteur : 1 jaune, 2 vert,
     *  3 violet ; autre couleur ou secteur sans temps -> gris plein. */
    fun sectorFill(col: Int, done: Boolean): Int =
        if (!done) GREY_FILL else when (col) {
            // Only codes 1 to 3 get a colour, and a sector without a time stays grey whatever its
            // code.
            1 -> YELLOW; 2 -> GREEN; 3 -> PURPLE; else -> GREY_FILL
        }

    /**
     * Cache key compared by identity (!==), so a new session object forces a new computation even
     * if it holds the same data.
     */
    private var refFor: Any? = null
    private var refSec: List<Float>? = null
    /**
     * A failure in RaceAnalysis.sectors becomes null, and that null stays cached until another
     * session object arrives. A session with no ref also caches null.
     */
    private fun refSectors(session: HudSession?): List<Float>? {
        // A null session returns null without touching the cache, so the previous session's values
        // survive for its next call.
        if (session == null) return null
        if (refFor !== session) {
            refFor = session
            refSec = session.ref?.let { runCatching { RaceAnalysis.sectors(it).toList() }.getOrNull() }
        }
        return refSec
    }

    /**
     * Returns true once the cell is drawn, so the caller knows the id belonged here. Only the
     * column count of the format is used; the row count is ignored.
     */
    fun draw(canvas: Canvas, cell: HudItem, r: RectF, h: HudFrame, session: HudSession?, labels: HudLabels): Boolean {
        if (cell.id !in IDS) return false
        val (cols, _) = Gauges.fmtOf(cell.id, cell.fmt)
        when (cell.id) {
            TOURS -> tours(canvas, cell, r, h, labels, cols)
            ECART -> ecart(canvas, cell, r, h, labels, cols)
            REBOURS -> rebours(canvas, cell, r, h, labels, cols)
            SECTEURS -> secteurs(canvas, cell, r, h, session, labels, cols)
            else -> chronos(canvas, cell, r, h, labels, cols)
        }
        return true
    }

    // ---------- helpers de dessin ----------

    private fun cap(labels: HudLabels, k: String) = (labels.cap[k] ?: k).uppercase()

    /**
     * Any font value other than serif, mono or sans falls back to bold condensed sans-serif.
     */
    private fun face(cell: HudItem): Typeface = when (cell.font) {
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        "sans" -> Typeface.create("sans-serif-medium", Typeface.BOLD)
        else -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }

    /**
     * A new Paint is built for each call, so fit can shrink it without affecting other text.
     */
    private fun value(cell: HudItem, px: Float, color: Int = cell.color) = Paint().apply {
        this.color = color; textSize = px; typeface = face(cell); isAntiAlias = true
    }

    /**
     * Caption style: bold medium sans with wide letter spacing, grey by default.
     */
    private fun small(px: Float, color: Int = CAP) = Paint().apply {
        this.color = color; textSize = px
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        isAntiAlias = true; letterSpacing = 0.08f
    }

    /**
     * Only ever shrinks, and in proportion to the overflow. A width of 200 against maxW 150
     * multiplies the size by 0.75. Text that already fits keeps its size.
     */
    private fun fit(p: Paint, s: String, maxW: Float) {
        val w = p.measureText(s)
        if (w > maxW && w > 0f) p.textSize *= (maxW / w)
    }

    private fun fill(color: Int) = Paint().apply { this.color = color; isAntiAlias = true }

    /** Cellule empilée titre-au-dessus-de-valeur (fmt 1x1). */
    private fun stack(canvas: Canvas, cell: HudItem, r: RectF, title: String, text: String, color: Int, sample: String) {
        val h = r.height()
        val tp = small(0.13f * h).apply { textAlign = Paint.Align.CENTER }
        fit(tp, title, r.width() * 0.9f)
        val vp = value(cell, 0.36f * h, color).apply { textAlign = Paint.Align.CENTER }
        fit(vp, sample, r.width() * 0.88f) // échantillon stable : taille indépendante de la valeur
        // The title baseline sits at 36% of the height, and the value baseline sits below it by
        // 1.05 times the fitted value size.
        canvas.drawText(title, r.centerX(), r.top + 0.36f * h, tp)
        canvas.drawText(text, r.centerX(), r.top + 0.36f * h + vp.textSize * 1.05f, vp)
    }

    /** Cellule à bandeau : titre à gauche, valeur à droite, sur une ligne à `vy`
     *  fraction de hauteur (défaut : 0.62), valeur de taille `vs` × hauteur. */
    private fun line(canvas: Canvas, cell: HudItem, r: RectF, title: String, text: String, color: Int,
                     sample: String, vy: Float = 0.62f, vs: Float = 0.42f) {
        val h = r.height()
        val pad = 0.14f * h
        val tp = small(0.13f * h).apply { textAlign = Paint.Align.LEFT }
        fit(tp, title, r.width() * 0.4f)
        // The title baseline is raised above the value baseline by 30% of the nominal value size.
        canvas.drawText(title, r.left + pad, r.top + vy * h - vs * h * 0.3f, tp)
        val vp = value(cell, vs * h, color).apply { textAlign = Paint.Align.RIGHT }
        // The value is fitted to 62% of the width and the title to 40%, so both can share one row.
        fit(vp, sample, r.width() * 0.62f)
        canvas.drawText(text, r.right - pad, r.top + vy * h, vp)
    }

    // ---------- cellules ----------

    private fun tours(canvas: Canvas, cell: HudItem, r: RectF, h: HudFrame, labels: HudLabels, fmtCols: Int) {
        // A lap number of zero or less shows a dash.
        val lap = if (h.lap > 0) "${h.lap}" else "–"
        // One column gives a stacked lap number, two gives a row with the running lap time, and
        // three or more add last and best times along the bottom.
        if (fmtCols <= 1) {
            stack(canvas, cell, r, cap(labels, "lap"), lap, cell.color, "88")
        } else if (fmtCols == 2) {
            line(canvas, cell, r, "${cap(labels, "lap")} $lap", Units.lap(h.lapMs), cell.color, "8:88.888")
        } else {
            val ht = r.height()
            val pad = 0.14f * ht
            // Le chrono courant au milieu, le DERNIER et le MEILLEUR au pied.
            line(canvas, cell, r, "${cap(labels, "lap")} $lap", Units.lap(h.lapMs),
                cell.color, "8:88.888", vy = 0.5f, vs = 0.36f)
            val sp = small(0.12f * ht, CAP)
            val last = "${labels.cap["last"] ?: "last"} ${h.lastLap?.let { Units.lap(it) } ?: "–"}"
            val best = "${labels.cap["best"] ?: "best"} ${h.bestSoFar?.let { Units.lap(it) } ?: "–"}"
            fit(sp, last, r.width() * 0.45f)
            canvas.drawText(last, r.left + pad, r.bottom - pad, sp)
            // Paint(sp) copies the size already fitted for the last-lap text, so the best text
            // uses that size without being fitted on its own.
            val bp = Paint(sp).apply { textAlign = Paint.Align.RIGHT; color = if (h.bestSoFar != null) PURPLE else CAP }
            canvas.drawText(best, r.right - pad, r.bottom - pad, bp)
        }
    }

    private fun ecart(canvas: Canvas, cell: HudItem, r: RectF, h: HudFrame, labels: HudLabels, fmtCols: Int) {
        val d = h.delta
        val dcol = deltaColor(d, cell.color)
        if (fmtCols <= 1) {
            // The sample uses a real minus sign (U+2212), so the worst-case width includes the
            // sign.
            stack(canvas, cell, r, cap(labels, "delta"), deltaText(d), dcol, "\u22128,88")
            return
        }
        val height = r.height()
        val pad = 0.14f * height
        // ÉCART en bandeau : chiffre à droite, barre signée au pied avec repère central.
        line(canvas, cell, r, cap(labels, "delta"), deltaText(d), dcol, "\u22128,88", vy = 0.52f, vs = 0.4f)
        // The track is 11% of the height tall and rests on the bottom padding; its rounded ends
        // use half its height as radius.
        val b = RectF(r.left + pad, r.bottom - pad - 0.11f * height, r.right - pad, r.bottom - pad)
        val rr = b.height() / 2f
        canvas.drawRoundRect(b, rr, rr, fill(TRACK))
        if (d != null) {
            val (l, w) = deltaBar(d)
            // A delta of exactly zero gives width 0, so no fill is drawn.
            if (w > 0f) canvas.drawRoundRect(
                RectF(b.left + b.width() * l, b.top, b.left + b.width() * (l + w), b.bottom), rr, rr, fill(dcol)
            )
        }
        val cx = b.centerX()
        // The centre mark is drawn last so that it stays visible over the fill; it marks where the
        // delta equals the reference.
        canvas.drawRect(cx - height * 0.012f, b.top - height * 0.035f, cx + height * 0.012f, b.bottom + height * 0.035f, fill(0xFFF2F2F2.toInt()))
    }

    private fun rebours(canvas: Canvas, cell: HudItem, r: RectF, h: HudFrame, labels: HudLabels, fmtCols: Int) {
        val go = labels.cap["go"] ?: "GO"
        val count = countText(h.toNext, h.lap, h.lapMs, go)
        // Grey when nothing is shown, green for GO, yellow for the countdown digits.
        val color = when { count == null -> CAP; count == go -> GREEN; else -> YELLOW }
        val text = count ?: "–"
        val height = r.height()
        if (fmtCols <= 1) {
            val vp = value(cell, 0.52f * height, color).apply { textAlign = Paint.Align.CENTER }
            // The size is fitted to "GO" rather than to the current text, so it stays the same
            // between digits and GO.
            fit(vp, "GO", r.width() * 0.8f)
            canvas.drawText(text, r.centerX(), r.centerY() + vp.textSize * 0.36f, vp)
        } else {
            // Le titre tient en deux lignes à gauche, le chiffre à droite.
            val pad = 0.14f * height
            // With no cdnext label the split gives one empty word, and both lines end up empty.
            val lbl = labels.cap["cdnext"] ?: ""
            val tp = small(0.13f * height).apply { textAlign = Paint.Align.LEFT }
            val words = lbl.split(' ')
            // The first line gets the larger half of the words. Three words give cut = 2, so two
            // words go on line one and one word on line two.
            val cut = (words.size + 1) / 2
            val l1 = words.take(cut).joinToString(" ")
            val l2 = words.drop(cut).joinToString(" ")
            // The longer line is chosen by character count, and both lines share the resulting
            // size.
            fit(tp, if (l1.length > l2.length) l1 else l2, r.width() * 0.5f)
            canvas.drawText(l1, r.left + pad, r.centerY() - tp.textSize * 0.2f, tp)
            canvas.drawText(l2, r.left + pad, r.centerY() + tp.textSize * 1.0f, tp)
            val vp = value(cell, 0.52f * height, color).apply { textAlign = Paint.Align.RIGHT }
            fit(vp, "GO", r.width() * 0.36f)
            canvas.drawText(text, r.right - pad, r.centerY() + vp.textSize * 0.36f, vp)
        }
    }

    private fun secteurs(canvas: Canvas, cell: HudItem, r: RectF, h: HudFrame, session: HudSession?, labels: HudLabels, fmtCols: Int) {
        // 3 secteurs ; chaque pavé affiche son temps, et en 4x1 son delta vs référence.
        val nSec = 3
        val height = r.height()
        val pad = 0.14f * height
        // Wider formats get a larger gap between tiles.
        val gap = (if (fmtCols <= 2) 0.07f else 0.09f) * height
        val inner = RectF(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad)
        // Three tiles share what is left after the two gaps. An inner width of 300 with a gap of
        // 10 gives (300 - 20) / 3 ≈ 93.3 per tile.
        val w = (inner.width() - gap * (nSec - 1)) / nSec
        val ref = if (fmtCols >= 4) refSectors(session) else null // delta vs réf seulement en 4x1
        for (k in 0 until nSec) {
            val b = RectF(inner.left + k * (w + gap), inner.top, inner.left + k * (w + gap) + w, inner.bottom)
            // A sector missing from the frame is drawn as having no time, with colour code 0.
            val (v, col) = h.sectors.getOrNull(k) ?: (null to 0)
            fill(sectorFill(col, v != null)).let { canvas.drawRoundRect(b, b.height() * 0.16f, b.height() * 0.16f, it) }
            // labels.sector is a format pattern that receives the 1-based sector number.
            val name = String.format(labels.sector, k + 1)
            val txt = sectorText(v, fmtCols <= 2) // 1 décimale en 2x1, 3 au-delà
            // Texte foncé sur fond coloré, clair sur fond gris (secteur sans temps).
            val fg = if (v != null) DARK else 0xFFDDE2E7.toInt()
            if (fmtCols <= 2) {
                // Titre en haut, temps de secteur en bas.
                val np = small(b.height() * 0.24f, fg).apply { textAlign = Paint.Align.CENTER; letterSpacing = 0.02f }
                fit(np, name, b.width() * 0.9f)
                canvas.drawText(name, b.centerX(), b.top + 0.34f * b.height(), np)
                val vp = value(cell, 0.36f * b.height(), fg).apply { textAlign = Paint.Align.CENTER }
                fit(vp, "88.8", b.width() * 0.86f)
                canvas.drawText(txt, b.centerX(), b.top + 0.80f * b.height(), vp)
            } else {
                // Titre à gauche, temps secteur à droite, + delta vs réf dessous en 4x1.
                val np = small(b.height() * 0.22f, fg).apply { letterSpacing = 0.02f }
                canvas.drawText(name, b.left + b.height() * 0.14f, b.top + 0.32f * b.height(), np)
                // No delta when there is no reference list, no entry for this index or no sector
                // time.
                val d = if (ref != null) sectorDelta(v, ref.getOrNull(k)) else null
                val vp = value(cell, 0.36f * b.height(), fg).apply { textAlign = Paint.Align.RIGHT }
                fit(vp, "88.888", b.width() * 0.8f)
                // 4x1 : le temps remonte pour laisser la place au delta.
                canvas.drawText(txt, b.right - b.height() * 0.14f, b.top + (if (fmtCols >= 4) 0.62f else 0.82f) * b.height(), vp)
                if (fmtCols >= 4 && d != null) {
                    val dp = small(b.height() * 0.20f, fg).apply { textAlign = Paint.Align.RIGHT; letterSpacing = 0.02f }
                    canvas.drawText(deltaText(d), b.right - b.height() * 0.14f, b.top + 0.90f * b.height(), dp)
                }
            }
        }
    }

    private fun chronos(canvas: Canvas, cell: HudItem, r: RectF, h: HudFrame, labels: HudLabels, fmtCols: Int) {
        // (titre, valeur, couleur) : la colonne MEILLEUR en violet quand il y a un chrono
        data class Stat(val title: String, val text: String, val color: Int)
        // The column count follows the format. 3x1 gives current, best and delta; 4x1 adds last;
        // 5x1 adds the lap number in front.
        val stats = buildList {
            if (fmtCols >= 5) add(Stat(cap(labels, "lap"), if (h.lap > 0) "${h.lap}" else "–", cell.color))
            add(Stat(cap(labels, "cur"), Units.lap(h.lapMs), cell.color))
            if (fmtCols >= 4) add(Stat(cap(labels, "last"), h.lastLap?.let { Units.lap(it) } ?: "–", cell.color))
            add(Stat(cap(labels, "best"), h.bestSoFar?.let { Units.lap(it) } ?: "–",
                if (h.bestSoFar != null) PURPLE else cell.color))
            add(Stat(cap(labels, "delta"), deltaText(h.delta), deltaColor(h.delta, cell.color)))
        }
        val height = r.height()
        val pad = 0.14f * height
        val inner = RectF(r.left + pad, r.top, r.right - pad, r.bottom)
        // Colonne TOUR plus étroite (poids 0.55), largeurs proportionnelles aux poids
        val weights = stats.map { if (it.title == cap(labels, "lap")) 0.55f else 1f }
        val total = weights.sum()
        var x = inner.left
        // One value size shared by all columns, capped at 30% of a unit-weight column width. With
        // an inner width of 400 and five columns (total 4.55), the cap is 400 / 4.55 × 0.3 ≈ 26.4.
        val vs = minOf(0.34f * height, inner.width() / total * 0.3f)
        for ((i, s) in stats.withIndex()) {
            val cw = inner.width() * weights[i] / total
            val b = RectF(x, inner.top, x + cw, inner.bottom)
            // Label en haut, chrono en dessous
            val sp = small(0.12f * height).apply { textAlign = Paint.Align.LEFT }
            fit(sp, s.title, cw * 0.92f)
            // Titles are left-aligned to the column edge with their baseline at 38% of the height;
            // each value sits 1.05 times its own size below.
            canvas.drawText(s.title, b.left, r.top + height * 0.38f, sp)
            // Taille commune, réduite si l'échantillon déborde de la colonne
            val maxW = cw * 0.94f
            val vp = value(cell, vs, s.color).apply { textAlign = Paint.Align.LEFT }
            // The narrow lap column is sized to a two-digit sample and the others to a lap-time
            // sample, so each column keeps its size as the values change.
            fit(vp, if (weights[i] < 1f) "88" else "8:88.888", maxW)
            canvas.drawText(s.text, b.left, r.top + height * 0.38f + vp.textSize * 1.05f, vp)
            x += cw
        }
    }
}
