package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Compteurs configurables. CHAQUE compteur vit dans une CASE (fmt="CxR") ;
 * il se rend selon sa FORME de case :
 *  - ROUND (C=R) : la jauge ronde classique (arc, graduations, marque de crête) ;
 *  - H (C>R)     : label en haut à gauche, valeur + unité à droite, barre seuil dessous ;
 *  - V (C<R)     : colonne — valeur en haut, barre verticale au centre, label en bas.
 * Le G-mètre se dessine aussi dans sa case.
 */
object Gauges {
    private const val U = 88f                         // côté d'une case
    private const val GAP = 10f                       // écart entre deux cases
    private const val TRACK = 0x46FFFFFF
    private const val RED_ZONE = 0x78E5484D
    private const val RED = 0xFFE5484D.toInt()
    private const val RED_TXT = 0xFFFF6B6F.toInt()
    private const val YELLOW = 0xFFF5C518.toInt()
    private const val BLUE = 0xFF5BA8F5.toInt()

    const val GMETER = "g2"

    val COUNTERS = listOf("c_rpm", "c_speed", "c_gaz", "c_eau", "c_huile", "c_adm")
    val IDS = COUNTERS + GMETER                       // compteurs + G-mètre (à cases)
    // Tailles qu'a le droit de prendre un compteur ou le G-mètre.
    val COUNTER_SIZES = listOf(1 to 1, 2 to 1, 3 to 1, 4 to 1, 1 to 2, 2 to 2, 1 to 3, 1 to 4)
    val GMETER_SIZES = listOf(1 to 1, 2 to 1, 2 to 2, 3 to 2)

    // "CxR" (1 à 8 de chaque côté) → (colonnes, rangées), sinon null.
    fun parse(fmt: String): Pair<Int, Int>? {
        // Each side must be a single digit from 1 to 8 after trimming, so "10x1" and "0x2" give
        // null.
        val m = Regex("^([1-8])x([1-8])$").find(fmt.trim()) ?: return null
        return m.groupValues[1].toInt() to m.groupValues[2].toInt()
    }
    fun fmt(c: Int, r: Int) = "${c}x$r"

    // Format par défaut quand fmt est vide ou invalide.
    fun defaultFmt(id: String): String = when (id) {
        "c_rpm" -> "4x1"
        "c_speed", GMETER -> "2x2"
        in Chronos.IDS -> Chronos.defaultFmt(id)
        in Pilot.IDS -> Pilot.defaultFmt(id)
        "shift", "shiftf1" -> "4x1"
        "b_barres" -> "4x2"
        "x_diag" -> "4x1"
        "x_courbes" -> "2x2"
        else -> "1x1"
    }
    // Identifiants dessinés dans une case au format CxR.
    fun formatted(id: String) = id in IDS || id in Chronos.IDS || id in Pilot.IDS || id == "b_barres"
            || id == "shift" || id == "shiftf1" || id == "x_diag" || id == "x_courbes"
    /**
     * When fmt doesn't parse, this falls back to the id's default. The `!!` relies on that default
     * being a valid CxR.
     */
    fun fmtOf(id: String, fmt: String) = parse(fmt) ?: parse(defaultFmt(id))!!

    /** Rapport L/H de la case : C cases de côté U, séparées par GAP. */
    fun aspect(c: Int, r: Int) =
        (c * U + (c - 1) * GAP) / (r * U + (r - 1) * GAP)
    fun aspect(id: String, fmt: String): Float {
        val (c, r) = fmtOf(id, fmt)
        return aspect(c, r)
    }

    enum class Shape { ROUND, H, V }
    /**
     * A 2x2 case is square, so it renders round like 1x1.
     */
    fun shape(c: Int, r: Int) = when {
        c == r -> Shape.ROUND
        c > r -> Shape.H
        else -> Shape.V
    }

    /**
     * red uses the same units as min and max. Float.MAX_VALUE means there is no red threshold.
     */
    data class Spec(val min: Float, val max: Float, val red: Float, val dec: Int = 0)

    fun spec(id: String, rpmMax: Float, redline: Float, vmax: Float): Spec = when (id) {
        "c_rpm" -> Spec(0f, rpmMax, redline)
        "c_eau" -> Spec(40f, 130f, 110f)
        "c_huile" -> Spec(40f, 150f, 130f)
        "c_gaz" -> Spec(0f, 100f, Float.MAX_VALUE)
        "c_adm" -> Spec(0f, 80f, 60f)
        "c_speed" -> Spec(0f, Modern.speedScale(vmax), Float.MAX_VALUE)
        else -> Spec(40f, 150f, 130f)
    }
    /**
     * The span is floored at 0.001, so a spec with max ≤ min never divides by zero; the result
     * just clamps to 0 or 1. Example: coolant 40–130 at 85 °C gives 45 / 90 = 0.5.
     */
    fun frac(v: Float, s: Spec) = ((v - s.min) / (s.max - s.min).coerceAtLeast(0.001f)).coerceIn(0f, 1f)
    fun hot(v: Float, s: Spec) = v >= s.red

    // Formatage FR (virgule décimale, espace fine insécable pour les milliers).
    fun text(v: Float, dec: Int = 0): String = if (dec > 0) "%.${dec}f".format(Locale.ROOT, v)
        .replace('.', ',') else Math.round(v).toString().replace(Regex("\\B(?=(\\d{3})+(?!\\d))"), "\u202f")
    /**
     * Zero gets "+". Negatives use the minus sign U+2212, not a hyphen: −0.456 becomes "−0,46".
     */
    fun gText(g: Float): String = (if (g >= 0f) "+" else "\u2212") + "%.2f".format(Locale.ROOT, abs(g)).replace('.', ',')

    // La crête repart à zéro quand la session change ou que le temps recule de plus de 2 s.
    private val peaks = HashMap<String, Float>()
    private var lastHs: Any? = null
    private var lastTel = -1L
    fun resetPeaks() { peaks.clear() }
    fun peak(id: String, v: Float, hs: Any?, telMs: Long): Float {
        // The peaks reset when the session object changes by identity (`!==`), not equality. They
        // also reset when telemetry time jumps back more than 2000 ms. A negative telMs never
        // triggers a reset and never overwrites lastTel.
        if (hs !== lastHs || (telMs >= 0 && lastTel >= 0 && telMs < lastTel - 2000)) peaks.clear()
        lastHs = hs; if (telMs >= 0) lastTel = telMs
        // The first sample for an id seeds its peak with the value itself, so a peak is never
        // below the current value.
        val p = max(peaks[id] ?: v, v); peaks[id] = p; return p
    }

    fun draw(c: Canvas, it: HudItem, r: RectF, f: HudFrame?, hs: HudSession?, lb: HudLabels): Boolean {
        // Returning false tells the caller this id is not drawn here.
        if (!formatted(it.id) || it.id in Pilot.IDS) return false  // pileté : pas rendu ici
        val (cols, rows) = fmtOf(it.id, it.fmt)
        // compte à rebours : l'anneau de Modern, sans panneau.
        if (it.id == "k_rebours") { if (f != null) Modern.ring(c, it, r, f, hs, lb); return true }
        panel(c, it, r)
        // Avec une session (hs non nul), courbes et diagnostics n'affichent qu'un intitulé.
        if ((it.id == "x_courbes" || it.id == "x_diag") && hs != null) {
            val p = Paint().apply { color = 0xFF8A93A0.toInt(); textSize = min(r.height() * .22f, r.width() * .09f)
                isAntiAlias = true; textAlign = Paint.Align.CENTER }
            c.drawText(if (it.id == "x_courbes") "COURBES" else "DIAGNOSTICS", r.centerX(),
                r.centerY() + p.textSize * .35f, p)
            return true
        }
        // Courbes moteur : au moins deux points, avec le régime et la puissance courants.
        if (it.id == "x_courbes") {
            if (hs == null && Curves.available()) {
                val curves = Curves.loadLive().takeIf { it.size >= 2 }
                if (curves != null) {
                    val pos = f?.rpm
                    Curves.draw(c, r, curves, pos, fmt(cols, rows),
                        if (f != null) EnginePower.of(f) else null)
                }
            }
            return true
        }
        if (it.id == "x_diag") {
            if (hs == null && Diag.available()) Diag.draw(c, it, r, rows)
            return true
        }
        // The panel is already drawn by this point, so a missing frame leaves an empty panel.
        if (f == null) return true            // sans trame : panneau seul
        if (Chronos.draw(c, it, r, f, hs, lb)) return true
        if (it.id == "b_barres") { Bars.draw(c, it, r, f, hs, lb); return true }
        if (it.id == "shift" || it.id == "shiftf1") { shift(c, it, r, f, hs, lb); return true }
        if (it.id == GMETER) { gmeter(c, it, r, f, cols, rows); return true }
        // A null rpm, or any other null reading, stops drawing after the panel.
        val v: Float = when (it.id) {
            "c_rpm" -> f.rpm ?: return true; "c_speed" -> f.kmh.toFloat()
            "c_gaz" -> f.throttle; "c_adm" -> f.intake
            "c_eau" -> f.coolant; else -> f.oil
        } ?: return true
        // Without a session, rpm limits come from Gears' last known values and vmax is 0.
        val s = spec(it.id, hs?.rpmMax ?: Gears.lastMax(), hs?.redline ?: Gears.lastRedline(), hs?.vmax ?: 0f)
        val pk = peak(it.id, v, hs, f.telMs)
        val key = when (it.id) { "c_rpm" -> "rpm"; "c_speed" -> "speed"
            "c_gaz" -> "throttle"; "c_adm" -> "intake"; "c_eau" -> "coolant"; else -> "oil" }
        val label = (lb.cap[key] ?: "").uppercase(Locale.ROOT)
        val shortLabel = when (it.id) { "c_adm" -> "s_intake"; "c_eau" -> "s_coolant"
            "c_huile" -> "s_oil"; else -> null }?.let { k -> lb.cap[k] ?: "" }?.uppercase(Locale.ROOT) ?: ""
        val unit = when (it.id) { "c_rpm" -> lb.rpm; "c_speed" -> lb.kmh; "c_gaz" -> "%"; else -> "°C" }
        when (shape(cols, rows)) {
            // A square case gets tick marks and the long label only from 2x2 upward; 1x1 shows the
            // short label instead.
            Shape.ROUND -> round(c, it, r, v, pk, s, label, unit, cols >= 2, shortLabel)
            Shape.H -> horizontal(c, it, r, v, pk, s, label, unit, cols)
            Shape.V -> vertical(c, it, r, v, pk, s, label, unit)
        }
        return true
    }

    // Bande de leds en ligne : ShiftLights.lit donne les leds allumées, shiftColor leur couleur ;
    // au limiteur, tout l'alignement clignote.
    fun shift(c: Canvas, it: HudItem, r: RectF, f: HudFrame, hs: HudSession?, lb: HudLabels) {
        val rpm = f.rpm ?: return
        val mx = hs?.rpmMax ?: Gears.lastMax()
        val rl = hs?.redline ?: Gears.lastRedline()
        val n = 10
        val f1 = it.id == "shiftf1"   // variante symétrique via l'identifiant
        val lit = ShiftLights.lit(rpm, rl, mx, f1)
        // At or above rpmMax − 100, the row alternates every 120 ms of lap time. For example,
        // lapMs = 250 gives 250 / 120 = 2, which is even, so everything is lit; lapMs = 370 gives
        // 3, which is odd, so everything is off.
        val flash = rpm >= mx - 100f && (f.lapMs / 120) % 2 == 1L
        val h = r.height(); val pad = h * .16f
        val gap = (r.width() - 2 * pad) / n * .22f
        // The gap is 22 % of one pitch. The diameter is also capped at 34 % of the height, so the
        // row is centred and may be narrower than the case.
        val d = min((r.width() - 2 * pad - (n - 1) * gap) / n, h * .34f)   // diamètre, plafonné en hauteur
        val row = n * d + (n - 1) * gap
        val x0 = r.centerX() - row / 2f; val cy = r.top + h * .40f
        for (k in 0 until n) {
            // Within 100 rpm of the maximum, every LED is lit whatever `lit` says. Otherwise only
            // the indices in `lit` are on.
            val on = !flash && (rpm >= mx - 100f || k in lit)
            val col = shiftColor(k, n, f1)
            val cx = x0 + k * (d + gap) + d / 2f
            // The halo reuses the LED's RGB at alpha 0x40. An unlit LED is drawn at alpha 0x29.
            if (on) c.drawCircle(cx, cy, d * .85f, fill(col and 0xFFFFFF or 0x40000000))   // halo
            c.drawCircle(cx, cy, d / 2f, fill(if (on) col else (col and 0xFFFFFF or 0x29000000)))
        }
        // le régime en clair, dessous.
        val tp = Paint().apply { color = 0xFFA7B0BA.toInt(); textSize = h * .17f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); isAntiAlias = true
            textAlign = Paint.Align.CENTER }
        c.drawText("${text(rpm)} ${lb.rpm}", r.centerX(), r.bottom - h * .13f, tp)
    }
    // Couleur fixe par rang : vert, jaune puis rouge. Avec `f1`, la progression est symétrique,
    // des bords vers le centre.
    fun shiftColor(k: Int, n: Int, f1: Boolean): Int {
        // With n = 10 and no f1, p = k / 9. So k 0–3 are green, 4–6 yellow and 7–9 red. With f1, p
        // = min(k, 9 − k) · 2 / 9. That makes k 0, 1, 8, 9 green, k 2, 3, 6, 7 yellow and k 4, 5
        // red.
        val p = (if (f1) min(k, n - 1 - k) * 2f else k.toFloat()) / (n - 1)
        return if (p < .4f) 0xFF2FBF5A.toInt() else if (p < .75f) YELLOW else RED
    }

    fun back(c: Canvas, it: HudItem, r: RectF) = panel(c, it, r)

    // Pastille adaptative : coins arrondis proportionnels ; fond seulement si it.bg > 0.
    private fun panel(c: Canvas, it: HudItem, r: RectF) {
        // Example: bg = 255 gives an opaque fill and a border with alpha 80 (255 / 3 = 85, capped
        // at 80). bg = 0 gives no fill and a fully transparent border.
        val rad = min(r.width(), r.height()) * .15f
        if (it.bg > 0) c.drawRoundRect(r, rad, rad, Paint().apply {
            color = Color.argb(it.bg.coerceIn(0, 255), 20, 23, 28); isAntiAlias = true })
        c.drawRoundRect(r, rad, rad, Paint().apply {
            color = Color.argb((it.bg / 3).coerceIn(0, 80), 255, 255, 255)
            style = Paint.Style.STROKE; strokeWidth = min(r.width(), r.height()) * .012f
            isAntiAlias = true })
    }

    private fun bold(it: HudItem): Typeface = when (it.font) {
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        "sans" -> Typeface.create("sans-serif-medium", Typeface.BOLD)
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        else -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }
    private fun valuePaint(it: HudItem, size: Float, col: Int) =
        Paint().apply { color = col; textSize = size; typeface = bold(it); isAntiAlias = true }
    private fun smallPaint(it: HudItem, size: Float) = Paint().apply {
        color = it.color; alpha = 170; textSize = size
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        isAntiAlias = true; letterSpacing = .06f }
    private fun fit(p: Paint, s: String, maxW: Float) {
        val m = p.measureText(s)
        // This only ever shrinks the text. The m > 0 test keeps an empty string from dividing by
        // zero.
        if (m > maxW && m > 0) p.textSize *= maxW / m
    }
    private fun stroke(col: Int, w: Float, round: Boolean = true) = Paint().apply {
        color = col; style = Paint.Style.STROKE; strokeWidth = w; isAntiAlias = true
        strokeCap = if (round) Paint.Cap.ROUND else Paint.Cap.BUTT }
    private fun fill(col: Int) = Paint().apply { color = col; isAntiAlias = true }
    fun shortKey(id: String) = when (id) { "c_adm" -> "s_intake"
        "c_eau" -> "s_coolant"; "c_huile" -> "s_oil"; else -> null }

    // ── ROND : arc 250°, graduations, marque de crête ────
    private fun round(c: Canvas, it: HudItem, r: RectF, v: Float, pk: Float,
        s: Spec, label: String, unit: String, big: Boolean, shortLabel: String = "") {
        val d = min(r.width(), r.height())
        val sw = d * .075f
        val rad = d / 2f - sw / 2f - d * .04f
        val cx = r.centerX(); val cy = r.centerY() + d * .05f
        val oval = RectF(cx - rad, cy - rad, cx + rad, cy + rad)
        // Android angles run clockwise from 3 o'clock. The arc spans 145° to 395° (35°), which
        // leaves a 110° opening centred on the bottom.
        val a0 = 145f; val sweep = 250f
        val fr = frac(v, s); val fRed = frac(s.red, s); val fPk = frac(pk, s)
        c.drawArc(oval, a0, sweep, false, stroke(TRACK, sw))
        // The red zone is drawn only when red falls inside the scale. A red of Float.MAX_VALUE
        // gives fRed = 1, so there is no zone and hot() is never true.
        if (fRed < 1f) c.drawArc(oval, a0 + sweep * fRed, sweep * (1f - fRed), false,
            stroke(RED_ZONE, sw, false))
        if (big) for (i in 0..10) {
            val a = Math.toRadians((a0 + sweep * i / 10).toDouble())
            val r1 = rad - sw / 2f - d * .03f
            val r2 = r1 - d * (if (i % 5 == 0) .07f else .045f)
            // A tick turns red once its position reaches the red fraction.
            val zone = i / 10f >= fRed
            c.drawLine(cx + r1 * cos(a).toFloat(), cy + r1 * sin(a).toFloat(),
                cx + r2 * cos(a).toFloat(), cy + r2 * sin(a).toFloat(),
                stroke(if (zone) RED else 0x8CFFFFFF.toInt(), d * .011f))
        }
        val hotNow = hot(v, s)
        // Below 0.3 % nothing is drawn. With round caps, even a tiny sweep would show as a dot.
        if (fr > .003f) c.drawArc(oval, a0, sweep * fr, false,
            stroke(if (!hotNow) HudAccent.color else RED, sw))
        val ap = Math.toRadians((a0 + sweep * fPk).toDouble())
        c.drawLine(cx + (rad - sw * .8f) * cos(ap).toFloat(), cy + (rad - sw * .8f) * sin(ap).toFloat(),
            cx + (rad + sw * .8f) * cos(ap).toFloat(), cy + (rad + sw * .8f) * sin(ap).toFloat(),
            stroke(it.color, d * .018f))
        val vp = valuePaint(it, d * (if (big) .24f else .27f), if (hotNow) RED_TXT else it.color)
        vp.textAlign = Paint.Align.CENTER
        // The font size is set from the widest value the scale can show, so it doesn't jump when
        // the digit count changes.
        fit(vp, text(s.max, s.dec), rad * 1.5f)   // taille calée sur la valeur maximale
        c.drawText(text(v, s.dec), cx, cy + vp.textSize * .20f, vp)
        val up = smallPaint(it, d * if (big) .075f else .10f); up.textAlign = Paint.Align.CENTER
        c.drawText(unit, cx, cy + vp.textSize * .20f + up.textSize * 1.3f, up)
        if (big) {
            val lp = smallPaint(it, d * .07f); lp.textAlign = Paint.Align.CENTER
            fit(lp, label, d * .70f); c.drawText(label, cx, r.bottom - d * .07f, lp)
        } else if (shortLabel.isNotEmpty()) {
            val sp = smallPaint(it, d * .10f); sp.textAlign = Paint.Align.CENTER
            // petit format : le label court au-dessus de la valeur, dans le cercle.
            fit(sp, shortLabel, rad * 1.1f)
            c.drawText(shortLabel, cx, cy + vp.textSize * .20f - vp.textSize * .78f, sp)
        }
    }

    // ── BARRE HORIZONTALE : label en haut à gauche, valeur à droite, barre seuil dessous ──
    private fun horizontal(c: Canvas, it: HudItem, r: RectF, v: Float, pk: Float,
        s: Spec, label: String, unit: String, cols: Int) {
        val h = r.height(); val pad = h * .14f
        val hotNow = hot(v, s)
        val lp = smallPaint(it, h * .16f); fit(lp, label, r.width() * .40f)
        c.drawText(label, r.left + pad, r.top + pad + lp.textSize * .9f, lp)
        val up = smallPaint(it, h * .15f); up.textAlign = Paint.Align.RIGHT
        val uw = up.measureText(unit)
        c.drawText(unit, r.right - pad, r.top + h * .56f, up)
        val vp = valuePaint(it, h * (if (cols >= 3) .46f else .38f), if (hotNow) RED_TXT else it.color)
        vp.textAlign = Paint.Align.RIGHT
        fit(vp, text(s.max, s.dec), r.width() * .55f)   // taille calée sur la valeur maximale
        c.drawText(text(v, s.dec), r.right - pad - uw - h * .05f, r.top + h * .58f, vp)
        val b = RectF(r.left + pad, r.bottom - pad - h * .15f, r.right - pad, r.bottom - pad)
        bar(c, b, frac(v, s), frac(s.red, s), frac(pk, s), hotNow, it.color, horizontal = true)
    }

    // ── BARRE VERTICALE : valeur haut, barre centre, label bas ────────────────────
    private fun vertical(c: Canvas, it: HudItem, r: RectF, v: Float, pk: Float,
        s: Spec, label: String, unit: String) {
        val w = r.width(); val pad = w * .10f
        val hotNow = hot(v, s)
        val vp = valuePaint(it, w * .30f, if (hotNow) RED_TXT else it.color)
        vp.textAlign = Paint.Align.CENTER
        fit(vp, text(s.max, s.dec), w - 2 * pad)   // taille calée sur la valeur maximale
        c.drawText(text(v, s.dec), r.centerX(), r.top + pad + vp.textSize * .85f, vp)
        // unité SOUS la valeur (avant la barre).
        val up = smallPaint(it, w * .12f); up.textAlign = Paint.Align.CENTER
        fit(up, unit, w - 2 * pad)
        val uy = r.top + pad + vp.textSize * .85f + up.textSize * 1.2f
        c.drawText(unit, r.centerX(), uy, up)
        val lp = smallPaint(it, w * .12f); lp.textAlign = Paint.Align.CENTER
        fit(lp, label, w - 2 * pad)
        c.drawText(label, r.centerX(), r.bottom - pad, lp)
        // barre entre l'unité et le label.
        val bw = w * .2f
        val b = RectF(r.centerX() - bw / 2f, uy + w * .12f,
            r.centerX() + bw / 2f, r.bottom - pad - lp.textSize * 1.5f)
        // The bar is skipped when it would be no taller than it is wide.
        if (b.height() <= bw) return   // trop petit pour la barre
        bar(c, b, frac(v, s), frac(s.red, s), frac(pk, s), hotNow, it.color, horizontal = false)
    }

    // Barre + remplissage (couleur accent, rouge si chaud) + zone rouge + marque de crête.
    fun bar(c: Canvas, b: RectF, fr: Float, fRed: Float, fPk: Float, hotNow: Boolean,
        mark: Int, horizontal: Boolean) {
        // Half the short side as radius gives pill-shaped ends.
        val rad = min(b.width(), b.height()) / 2f   // extrémités RONDES
        c.drawRoundRect(b, rad, rad, fill(TRACK))
        if (horizontal) {
            if (fRed < 1f) c.drawRoundRect(RectF(b.left + b.width() * fRed, b.top, b.right, b.bottom),
                rad, rad, fill(RED_ZONE))
            if (fr > 0f) c.drawRoundRect(RectF(b.left, b.top, b.left + b.width() * fr, b.bottom), rad, rad,
                fill(if (!hotNow) HudAccent.color else RED))
            val x = b.left + b.width() * fPk
            c.drawLine(x, b.top - b.height() * .35f, x, b.bottom + b.height() * .35f,
                stroke(mark, b.height() * .22f))
        } else {
            // The red zone occupies the top of the bar, and the fill rises from the bottom.
            if (fRed < 1f) c.drawRoundRect(RectF(b.left, b.top, b.right, b.bottom - b.height() * fRed),
                rad, rad, fill(RED_ZONE))
            if (fr > 0f) c.drawRoundRect(RectF(b.left, b.bottom - b.height() * fr, b.right, b.bottom), rad, rad,
                fill(if (!hotNow) HudAccent.color else RED))
            val y = b.bottom - b.height() * fPk
            c.drawLine(b.left - b.width() * .35f, y, b.right + b.width() * .35f, y,
                stroke(mark, b.width() * .22f))
        }
    }

    // ── G-MÈTRE : cible ±1,5 g ; quand la case est plus large que haute, une barre de
    // G vertical s'ajoute à droite de la cible. ─────
    private fun gmeter(c: Canvas, it: HudItem, r: RectF, f: HudFrame, cols: Int, rows: Int) {
        // cible carrée : côté = min(hauteur, largeur), calée en haut à gauche.
        val d = r.height().coerceAtMost(r.width())
        val cx = r.left + d / 2f; val cy = r.top + d / 2f
        // 1.5 g lands exactly on the radius of the axis lines.
        val rad = d / 2f - d * .06f; val kLat = rad / 1.5f
        for (g in listOf(.5f, 1f, 1.5f)) c.drawCircle(cx, cy, kLat * g,
            stroke(Color.argb(if (g == 1.5f) 90 else 55, 255, 255, 255), d * .010f))
        c.drawLine(cx - rad, cy, cx + rad, cy, stroke(Color.argb(55, 255, 255, 255), d * .01f))
        c.drawLine(cx, cy - rad, cx, cy + rad, stroke(Color.argb(55, 255, 255, 255), d * .01f))
        // graduations des cercles, à partir de 2 rangées.
        if (rows >= 2) {
            val gp = valuePaint(it, d * .055f, it.color); gp.textAlign = Paint.Align.CENTER
            gp.alpha = 170
            for (g in listOf(.5f, 1f, 1.5f)) {
                val t = if (g == 1f) "1" else "%.1f".format(Locale.ROOT, g).replace('.', ',')
                c.drawText(t, cx + kLat * g, cy - d * .012f, gp)
                c.drawText(t, cx - kLat * g, cy - d * .012f, gp)
                gp.textAlign = Paint.Align.LEFT; c.drawText(t, cx + d * .014f, cy + kLat * g + gp.textSize * .35f, gp)
                c.drawText(t, cx + d * .014f, cy - kLat * g + gp.textSize * .35f, gp)
                gp.textAlign = Paint.Align.CENTER
            }
        }
        // Lateral g is clamped to ±1.5 g so the dot stays inside the outer circle.
        val ux = f.gLat.coerceIn(-1.5f, 1.5f) * kLat
        val uy = GSide.dy(f.gLong, 1.5f) * kLat
        c.drawCircle(cx + ux, cy + uy, d * (if (d > 0 && rows >= 2) .045f else .06f),
            fill(HudAccent.color))
        // Total g is the hypotenuse of lateral and longitudinal g. It is shown only in a square
        // case with at least 2 rows.
        if (rows >= 2 && cols == rows) {     // G total seulement si la case est CARRÉE
            val tp = valuePaint(it, d * .11f, it.color); tp.textAlign = Paint.Align.CENTER
            val gg = Math.hypot(f.gLat.toDouble(), f.gLong.toDouble()).toFloat()
            c.drawText("%.2f g".format(Locale.ROOT, gg).replace('.', ','), cx, r.bottom - d * .05f, tp)
        }

        // ── BARRE DE G VERTICAL, à droite de la cible ──
        if (cols <= rows) return
        val gz = f.gVert ?: 0f
        val side = RectF(r.left + d, r.top, r.right, r.bottom)
        val pad = side.height() * .10f
        val bw = side.height() * .07f
        val b = RectF(side.left + pad * .2f, side.top + pad,
            side.left + pad * .2f + bw, side.bottom - pad)
        val rr = bw / 2f
        c.drawRoundRect(b, rr, rr, fill(TRACK))
        // barre centrée sur 0, pleine échelle à ±0,6 g
        val mid = b.centerY(); val half = b.height() / 2f
        // Example: gz = 0.3 gives gq = 0.5, which fills half of the upper half in blue. Negative
        // values grow downward in yellow.
        val gq = (gz / 0.6f).coerceIn(-1f, 1f)
        if (gq > 0f) c.drawRoundRect(RectF(b.left, mid - half * gq, b.right, mid),
            rr, rr, fill(BLUE))
        if (gq < 0f) c.drawRoundRect(RectF(b.left, mid, b.right, mid - half * gq),
            rr, rr, fill(YELLOW))
        c.drawLine(b.left - bw * .4f, mid, b.right + bw * .4f, mid, stroke(it.color, bw * .18f))
        // A dead band of ±0.03 g keeps the neutral text colour.
        val vp = valuePaint(it, side.height() * if (rows < 2) .26f else .20f,
            when { gz >= 0.03f -> 0xFF8CC4FA.toInt(); gz <= -0.03f -> YELLOW; else -> it.color })
        // The font size comes from a fixed sample, so it doesn't change with the reading.
        fit(vp, "\u2212" + "0,00", side.right - b.right - pad * .6f)   // taille calée sur la valeur la plus large
        // A missing vertical g shows an en dash, and the bar is drawn as if at 0 g.
        c.drawText(f.gVert?.let { gText(it) } ?: "\u2013",
            b.right + pad * .4f, mid + vp.textSize * .35f, vp)
    }
}
