package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Barres de télémétrie horizontales : une ligne par mesure (libellé, barre,
 * valeur), avec limites par mesure, zone rouge, chiffre passé au rouge et
 * pic de session. Le champ `parts` stocke la liste ordonnée des mesures ;
 * `fmt` stocke la taille du card (colonnes × lignes).
 */
object Bars {

    /**
     * Peak keys in draw use the literal "b_barres." prefix; keep it equal to this id.
     */
    const val ID = "b_barres"

    /** Tailles disponibles (colonnes × lignes). */
    val SIZES = listOf(4 to 2, 4 to 3, 3 to 2, 3 to 3)

    /** Barres sélectionnables (clé = nom dans `parts`, ordre d'affichage par défaut). */
    val MEASURES = listOf("speed", "rpm", "gaz", "eau", "huile", "adm", "volt", "ch", "nm") +
        ObdExtra.KEYS

    /** Nombre maximal de barres selon le nombre de lignes : 6, ou 8 à partir de 3 lignes. */
    fun max(rows: Int) = if (rows >= 3) 8 else 6

    /** Nombre de barres affichées par défaut selon le nombre de lignes. */
    fun start(rows: Int) = if (rows >= 3) 6 else 4

    /** Barres actives et ordonnées : composante du champ `parts` (CSV).
     *  Un champ BLANC = sélection par défaut selon la taille :
     *   - ≥ 3 lignes : speed+rpm+gaz+eau+huile+adm (6 barres) ;
     *   - ≤ 2 lignes : rpm+gaz+eau+huile (4 barres, sans la vitesse). */
    fun lines(parts: String, rows: Int): List<String> {
        // Unknown names, including the "none" written by toggle, are dropped here, so "none"
        // yields an empty list rather than the default.
        val ids = parts.split(',').map { it.trim() }.filter { it in MEASURES }
        if (parts.isBlank())
            return (if (rows >= 3) MEASURES else MEASURES.drop(1)).take(start(rows))
        // Display order always follows MEASURES, not the order in parts, and duplicates collapse;
        // "eau,rpm" gives [rpm, eau], capped at max(rows).
        return MEASURES.filter { it in ids }.take(max(rows))
    }

    /** Coche/décoche une barre en conservant l'ordre de [MEASURES].
     *  Retourne le `parts` écrit (inchangé si le maximum est atteint) ;
     *  `"none"` si tout est décoché. */
    fun toggle(parts: String, m: String, rows: Int): String {
        // A blank parts is first expanded to the default selection, so the first toggle edits that
        // default.
        val cur = lines(parts, rows).toMutableList()
        if (m in cur) cur.remove(m) else {
            // At the cap, the caller gets its original string back, even if blank.
            if (cur.size >= max(rows)) return parts
            cur.add(m)
        }
        // "none" keeps an emptied selection from reading as blank, which would bring the default
        // back.
        return MEASURES.filter { it in cur }.joinToString(",").ifEmpty { "none" }
    }

    /** Échelle (min, max, zone rouge, décimales) d'une mesure. */
    fun spec(m: String, rpmMax: Float, redline: Float, vmax: Float): Gauges.Spec = when (m) {
        "volt" -> Gauges.Spec(10f, 16f, Float.MAX_VALUE, 1)       // la tension a sa fenêtre dédiée
        in ObdExtra.KEYS -> ObdExtra.byKey(m)!!.let { Gauges.Spec(it.min, it.max, Float.MAX_VALUE, it.dec) }
        else -> Gauges.spec(gaugeOf(m), rpmMax, redline, vmax)   // même échelle que les cadrans
    }

    /** Clé `Gauges.spec` correspondant à la mesure. */
    fun gaugeOf(m: String) = when (m) {
        "speed" -> "c_speed"
        "rpm" -> "c_rpm"
        "gaz" -> "c_gaz"
        "eau" -> "c_eau"
        "adm" -> "c_adm"
        else -> "c_huile"
    }

    /** Valeur courante de la mesure, null si indisponible. */
    fun value(f: HudFrame, m: String): Float? = when (m) {
        "speed" -> f.kmh.toFloat()
        "rpm" -> f.rpm
        "gaz" -> f.throttle
        "eau" -> f.coolant
        "huile" -> f.oil
        "adm" -> f.intake
        "ch" -> f.ch
        "nm" -> f.nm
        in ObdExtra.KEYS -> f.extra[m]
        else -> f.volt
    }

    fun draw(canvas: Canvas, item: HudItem, rect: RectF, frame: HudFrame,
             r: HudSession?, labels: HudLabels) {
        // Taille du card : colonnes × lignes.
        val (cols, rows) = Gauges.fmtOf(ID, item.fmt)
        val ls = lines(item.parts, rows)
        // An empty selection draws nothing, not even padding.
        if (ls.isEmpty()) return
        val pad = minOf(rect.width(), rect.height()) * 0.08f
        // Rows split the padded height evenly; height 200 gives pad 16 and, with 4 rows, lh = 42.
        val lh = (rect.height() - 2 * pad) / ls.size
        // Part de largeur du libellé et de la valeur : plus réduite sur les
        // cards larges (≥ 4 colonnes).
        val labelW = rect.width() * (if (cols >= 4) 0.20f else 0.24f)
        val valW = rect.width() * (if (cols >= 4) 0.22f else 0.26f)
        ls.forEachIndexed { i, m ->
            val top = rect.top + pad + i * lh
            val cy = top + lh / 2f
            val name = labels.cap[when (m) {
                "speed" -> "speed"
                "rpm" -> "rpm"
                "gaz" -> "throttle"
                "eau" -> "coolant"
                "huile" -> "oil"
                "adm" -> "intake"
                "ch" -> "power"
                "nm" -> "torque"
                // Mesures OBD supplémentaires : libellé sous la clé `x_<mesure>`.
                in ObdExtra.KEYS -> "x_$m"
                else -> "volt"
            }] ?: m
            val nameTxt = name.uppercase()
            val namePaint = Paint().apply {
                color = 0xFFA7B0BA.toInt(); textSize = lh * 0.34f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                isAntiAlias = true; letterSpacing = 0.05f
            }
            // The label shrinks proportionally to fit 95% of its column; a 120 px label in a 100
            // px column scales by 95/120.
            if (namePaint.measureText(nameTxt) > labelW * 0.95f)
                namePaint.textSize *= labelW * 0.95f / namePaint.measureText(nameTxt)
            namePaint.textAlign = Paint.Align.RIGHT
            // Drawn right-aligned at 90% of the column to leave a gap before the bar; the 0.36
            // baseline shift puts the text roughly on cy.
            canvas.drawText(nameTxt, rect.left + pad + labelW * 0.9f,
                cy + namePaint.textSize * 0.36f, namePaint)

            val v = value(frame, m)
            // Power and torque take their scale from the first value of the session's OBD "tqref"
            // entry, or null without one.
            val spec = if (m == "ch" || m == "nm") {
                // Puissance/couple : échelle issue de la référence de couple
                // OBD. Pas de zone rouge.
                val maxV = EnginePower.scaleMax(m == "nm",
                    r?.obd?.get("tqref")?.second?.firstOrNull())
                Gauges.Spec(0f, maxV, Float.MAX_VALUE)
            } else Bars.spec(m, r?.rpmMax ?: Gears.lastMax(),
                r?.redline ?: Gears.lastRedline(), r?.vmax ?: 0f)
            // Unité affichée après la valeur.
            val mph = m == "speed"
            val tail = when {
                mph -> labels.kmh
                m == "rpm" -> ""
                m == "gaz" -> "%"
                m == "volt" -> "V"
                m == "ch" -> "ch"
                m == "nm" -> "N·m"
                m in ObdExtra.KEYS -> ObdExtra.byKey(m)!!.unit
                else -> "°"
            }
            // Puissance/couple estimés → préfixe ≈.
            val est = if ((m == "ch" || m == "nm") && frame.pwrEst) "≈" else ""
            val valTxt =
                if (v != null) est + Gauges.text(v, spec.dec) + (if (tail.isEmpty()) "" else " $tail")
                else "–"
            val hot = v != null && Gauges.hot(v, spec)
            val valPaint = Paint().apply {
                color = if (hot) 0xFFFF6B6F.toInt() else item.color
                textSize = lh * 0.46f; isAntiAlias = true
                textAlign = Paint.Align.RIGHT
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            }
            // The font is sized from the scale maximum, not the current value, so the digits keep
            // one size as the value changes.
            val maxTxt = Gauges.text(spec.max, spec.dec) + " " + tail
            if (valPaint.measureText(maxTxt) > valW * 0.95f)
                valPaint.textSize *= valW * 0.95f / valPaint.measureText(maxTxt)
            canvas.drawText(valTxt, rect.right - pad, cy + valPaint.textSize * 0.36f, valPaint)

            val barH = lh * 0.26f
            val bar = RectF(
                rect.left + pad + labelW, cy - barH / 2f,
                rect.right - pad - valW, cy + barH / 2f
            )
            // No bar is drawn without a value or when the track is narrower than it is tall.
            if (v != null && bar.width() > barH) {
                // Barre : valeur, début de zone rouge et pic de session.
                val peakV = Gauges.peak("b_barres.$m", v, r, frame.telMs)
                Gauges.bar(canvas, bar, Gauges.frac(v, spec),
                    Gauges.frac(spec.red, spec), Gauges.frac(peakV, spec),
                    hot, item.color, true)
            }
        }
    }
}
