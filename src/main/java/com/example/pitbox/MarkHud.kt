package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs

/**
 * Surimpression de compte à rebours avant un repère : chiffre centré qui glisse
 * de sa position de départ vers sa position de fin, et libellé du repère
 * (HudItem id = "mkname").
 */
object MarkHud {
    /**
     * Stored in seconds and multiplied by 1000 by the caller. A failed read falls back to 5, and a
     * failed write is ignored.
     */
    var dur: Int
        get() = runCatching { Prefs.sp.getInt("mk_dur", 5) }.getOrDefault(5); set(v) { runCatching { Prefs.sp.edit().putInt("mk_dur", v).apply() } }
    var travelMs: Long
        get() = runCatching { Prefs.sp.getLong("mk_travel", 3000L) }.getOrDefault(3000L); set(v) { runCatching { Prefs.sp.edit().putLong("mk_travel", v).apply() } }

    /** True = l'aperçu montre l'état de fin du compte à rebours (chiffre 1, demi-opacité). */
    @Volatile var editEnd = false
    const val AFTER_MS = 1_000L
    const val FADE_IN_MS = 300L

    /** Le repère le plus proche de t dans [repère − durMs .. repère + 1 s], sinon null. */
    fun active(marks: List<Long>, t: Long, durMs: Long): Long? =
        marks.filter { t >= it - durMs && t <= it + AFTER_MS }.minByOrNull { abs(it - t) }

    class State(val digit: Int, val alpha: Float, val progress: Float, val nameAlpha: Float)

    /**
     * m = position télé du repère en ms. Actif de m − durMs à m + AFTER_MS,
     * sinon null. progress : déplacement lissé sur travel ms depuis le pop.
     */
    fun state(t: Long, m: Long, durMs: Long, travel: Long): State? {
        /**
         * Same window as active(), so a mark chosen there always yields a state here.
         */
        if (t < m - durMs || t > m + AFTER_MS) return null
        val sincePop = t - (m - durMs)
        val popIn = (sincePop / FADE_IN_MS.toFloat()).coerceIn(0f, 1f)
        // Opacité : pleine jusqu'à 2 s avant le repère, puis 1 → 0.5 au repère,
        // puis 0.5 → 0 dans la seconde qui suit.
        val mins = m - t
        /**
         * At mins = 1000 this gives 0.75. At mins = −500 it gives 0.25, and at −1000 it reaches 0.
         */
        val alpha = if (mins > 2000L) 1f else if (mins >= 0) {
            mins * 0.5f / 2000f + 0.5f
        } else (1f - (-mins) / 1000f) * 0.5f
        /**
         * Clamping travel to at least 1 ms avoids dividing by zero when travel is 0.
         */
        val p = (sincePop / travel.coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f)
        /**
         * Smoothstep easing: p = 0.25 gives 0.15625 and p = 0.5 gives 0.5.
         */
        val eased = p * p * (3f - 2f * p)
        // Secondes restantes arrondies au supérieur ; 0 une fois le repère passé.
        val digit = if (mins > 0) ((mins + 999L) / 1000L).toInt() else 0
        // Le nom apparaît en 400 ms, reste plein jusqu'au repère puis s'efface en 1 s.
        val nameA = when {
            // The fade-in checks come first, so they apply even if durMs < 400 and the mark has
            // already passed.
            sincePop < 400L -> sincePop / 400f
            mins >= 0 -> 1f
            else -> (1f - (-mins) / 1000f).coerceIn(0f, 1f)
        }
        /**
         * Whichever is lower wins, so the 300 ms pop-in also caps the opacity schedule.
         */
        return State(digit, minOf(popIn, alpha).coerceIn(0f, 1f), eased, nameA)
    }

    fun lerp(it: HudItem, p: Float): HudItem {
        // With s2 ≤ 0 there is no end position, and the item stays where it is.
        if (it.s2 <= 0f) return it
        return it.copy(x = it.x + (it.x2 - it.x) * p, y = it.y + (it.y2 - it.y) * p,
            size = it.size + (it.s2 - it.size) * p)
    }

    /** Permute positions de départ et de fin du compte à rebours
     *  (x/y/size ↔ x2/y2/s2). */
    fun swap(it: HudItem): HudItem = when (it.id) {
        "mkcount" -> it.copy(
            x = if (it.s2 > 0f) it.x2 else it.x, y = if (it.s2 > 0f) it.y2 else it.y,
            size = if (it.s2 > 0f) it.s2 else it.size,
            x2 = it.x, y2 = it.y, s2 = it.size)
        else -> it
    }
    fun swapAll(items: List<HudItem>): List<HudItem> = items.map { swap(it) }

    fun draw(c: Canvas, w: Float, h: Float, it: HudItem, f: HudFrame?, hs: HudSession?) {
        val preview = Modern.preview
        val st: State; val name: String
        if (preview) {
            // In preview, the start or end look is shown with fixed values and does not depend on
            // time.
            st = if (editEnd) State(1, 0.5f, 0f, 1f) else State(5, 1f, 0f, 1f)
            name = runCatching { AppLocale.wrap(PitBoxApp.instance).getString(R.string.mk_sample) }.getOrDefault("")
        } else {
            if (hs == null || f == null || hs.marks.isEmpty()) return
            // A negative telMs falls back to the sample index, which is clamped into range.
            val t = if (f.telMs >= 0) f.telMs else hs.t.t[f.i.coerceIn(0, hs.t.size - 1)]
            val durMs = dur * 1000L
            val m = active(hs.marks.map { it.first }, t, durMs) ?: return
            st = state(t, m, durMs, travelMs) ?: return
            // Several marks at the same time share the name of the first one.
            name = hs.marks.firstOrNull { it.first == m }?.second ?: ""
        }
        if (it.id == "mkname") {
            if (name.isBlank() || st.nameAlpha <= 0f) return
            val bx = HudRender.box(it, w, h)
            val na = (st.nameAlpha * 255).toInt()
            val bgP = Paint().apply { color = Color.argb((it.bg * st.nameAlpha).toInt().coerceIn(0, 255), 15, 17, 22); isAntiAlias = true }
            val tp = Paint().apply {
                color = it.color; alpha = na; isAntiAlias = true
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
            }
            tp.textSize = bx.height() * 0.6f
            val tw = tp.measureText(name)
            // If the text is too wide, it shrinks to 90% of the box width. For example, tw = 200
            // with width 100 gives a scale of 0.45.
            if (tw > bx.width() * 0.9f) tp.textSize *= (bx.width() * 0.9f / tw)
            // The pill is the text width plus 0.8 × height of padding, capped at the box width.
            val pw = minOf(bx.width(), tp.measureText(name) + bx.height() * 0.8f)
            val pill = RectF(bx.centerX() - pw / 2f, bx.top, bx.centerX() + pw / 2f, bx.bottom)
            c.drawRoundRect(pill, bx.height() * 0.3f, bx.height() * 0.3f, bgP)
            // Shifting the baseline down by 0.36 × textSize roughly centres the glyphs vertically.
            c.drawText(name, bx.centerX(), bx.centerY() + tp.textSize * 0.36f, tp)
            return
        }
        if (st.alpha <= 0f) return
        // The preview always draws the start position.
        val cur = lerp(it, if (preview) 0f else st.progress)
        val bx = HudRender.box(cur, w, h)
        val bgP = Paint().apply { color = Color.argb((it.bg * st.alpha).toInt().coerceIn(0, 255), 15, 17, 22); isAntiAlias = true }
        c.drawRoundRect(bx, bx.width() * 0.18f, bx.width() * 0.18f, bgP)
        // Bordure jaune du pop, mêmes rayons que le fond.
        val rr = bx.width() * 0.18f
        val brdP = Paint().apply {
            // Alpha is set after color because setting color also replaces alpha.
            color = Color.rgb(0xFF, 0xC1, 0x07); alpha = (st.alpha * 220).toInt()
            style = Paint.Style.STROKE; strokeWidth = bx.width() * 0.035f; isAntiAlias = true
        }
        c.drawRoundRect(bx, rr, rr, brdP)
        // Chiffre seul, centré.
        val tp = Paint().apply {
            color = it.color; alpha = (st.alpha * 255).toInt(); isAntiAlias = true
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        tp.textSize = bx.height() * 0.72f
        c.drawText(st.digit.toString(), bx.centerX(), bx.centerY() + tp.textSize * 0.36f, tp)
    }
}
