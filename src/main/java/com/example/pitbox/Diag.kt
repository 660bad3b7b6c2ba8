/*
 * Gathers live counters from other modules (frame timing, position fixes, G updates, OBD and
 * heart-rate ticks, phone battery) in one singleton and turns them into diagnostic text lines
 * drawn in a HUD rectangle. Producers call frame, position and gUpdate, or add to the Ticks
 * counters directly. Each draw call reads the counters and picks the full or single-line layout
 * from the stored mode and the row count. The *Bad threshold functions decide which lines turn
 * amber. Ticks guards its deque with synchronized methods, the scalar fields are volatile, and
 * lastFrame is private and touched only by frame.
 */
package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Diagnostic développeur : fluidité, périphériques, signaux. Les compteurs sont alimentés
 * par les modules qu'ils observent ; la disponibilité dépend de DevMode et du réglage
 * (désactivé par défaut).
 */
object Diag {
    const val ID = "x_diag"
    private const val KEY = 0xFF8A93A0.toInt()
    private const val OK = 0xFFF2F2F2.toInt()
    private const val WARN = 0xFFFF9F40.toInt()

    val SIZES = listOf(4 to 1, 3 to 1, 4 to 3, 3 to 3, 4 to 2)
    val MODES = listOf("off", "simple", "full")
    /**
     * Any failure reading Prefs and a null stored value both fall back to "off", so callers always
     * get a string.
     */
    var mode: String
        get() = runCatching { Prefs.sp.getString("diag_mode", "off") ?: "off" }.getOrDefault("off")
        set(v) {
            runCatching { Prefs.sp.edit().putString("diag_mode", v).apply() }
        }

    fun available(): Boolean {
        // An exception while reading DevMode counts as not paired, so the panel is unavailable.
        val dev = runCatching { DevMode.paired.value }.getOrDefault(false)
        return dev && mode != "off"
    }

    // ── Télémétrie alimentée par les modules ───────────────────────────────────
    val frames = Ticks()
    val pos = Ticks()
    val g = Ticks()
    val obd = Ticks()
    val hr = Ticks()
    @Volatile
    var posSource = ""
    @Volatile
    var accM = 0.0
    @Volatile
    var sats = 0
    @Volatile
    var gSource = ""
    @Volatile
    var battPct: Int? = null // charge de la batterie du téléphone (%)
    @Volatile
    var battTemp: Float? = null // température batterie (°C)
    @Volatile
    var obdErrors = 0
    @Volatile
    var maxFrameMs = 0L
    @Volatile
    var skipped = 0
    @Volatile
    var points = 0
    private var lastFrame = 0L

    // ── Fluidité ───────────────────────────────────────────────────────────────
    /** Un tick d'image mesuré. Une image > 1,5× la cible compte comme sautée. */
    fun frame(now: Long, targetMs: Long) {
        // The first call only records lastFrame. Intervals outside 1..2000 ms, such as duplicate
        // timestamps, a clock going back or a long pause, are not measured, but lastFrame and
        // frames still advance.
        if (lastFrame > 0) {
            val d = now - lastFrame
            if (d in 1..2000) {
                // Pic décroissant : chaque image l'atténue de 2 %.
                maxFrameMs = if (frames.count() < 2) d else maxOf((maxFrameMs * 0.98).toLong(), d)
                // Integer arithmetic: a 16 ms target gives 3*16/2 = 24, so only frames of 25 ms or
                // longer count as skipped.
                if (d > 3L * targetMs / 2) skipped++ // > ~1,5× la frame cible
            }
        }
        lastFrame = now
        frames.add(now)
    }

    // ── Position / précision ──────────────────────────────────────────────────
    fun position(now: Long, source: String, acc: Double, satellites: Int) {
        pos.add(now)
        posSource = source
        accM = acc
        sats = satellites
        points++
    }

    // ── Télémétrie G ──────────────────────────────────────────────────────────
    fun gUpdate(now: Long, source: String) {
        g.add(now)
        gSource = source
    }

    // ── Seuils de santé partagés (un seul endroit pour régler le « vert/ambre ») ──
    fun fpsBad(fps: Float, targetMs: Long) = fps < 900f / targetMs
    fun thermalBad(t: Int) = t >= 2
    /**
     * With no fixes, gap is null and does not trigger by itself, but the rate is then 0, which
     * does.
     */
    fun posBad(rate: Float, gap: Float?) = rate < 5f || (gap ?: 0f) > 0.5f
    fun gBad(rate: Float) = rate < 5f
    /**
     * A null age means no OBD tick is held, which counts as bad.
     */
    fun obdBad(age: Float?) = age == null || age > 2f
    fun accBad(m: Double) = m > 3.0

    /**
     * Formats with Locale.ROOT and then swaps the decimal point for a comma, so 3.14f gives "3,1"
     * whatever the device locale.
     */
    private fun f1(v: Float) = String.format(Locale.ROOT, "%.1f", v).replace('.', ',')
    private fun f2(v: Float) = String.format(Locale.ROOT, "%.2f", v).replace('.', ',')

    data class Line(val key: String, val text: String, val bad: Boolean)

    /** Lignes selon le mode. Chaque ligne porte son état (ambre quand ça décroche). */
    fun simple(now: Long, targetMs: Long, thermal: Int): List<Line> {
        // fps uses a 1 s window, while the other rates use the 2 s default.
        val fps = frames.rate(now, 1000)
        val pr = pos.rate(now)
        val oa = obd.age(now)
        val temp = battTemp?.let { "${f1(it)} °C" } ?: "– °C"
        // In this layout the OBD line turns amber only once at least one OBD tick is held, so an
        // adapter that never sent data stays neutral.
        return listOf(
            Line("fps", "${fps.roundToInt()} img/s", fpsBad(fps, targetMs)),
            Line("temp", temp, thermalBad(thermal)),
            Line(
                "gps",
                "GPS ${f1(pr)}/s · ${pos.age(now)?.let { f2(it) } ?: "–"} s",
                posBad(pr, pos.maxGap(now)),
            ),
            Line("obd", "OBD ${obd.rate(now).roundToInt()}/s", obd.count() > 0 && obdBad(oa)),
        )
    }

    fun full(now: Long, targetMs: Long, thermal: Int, thermalName: String, obdName: String, hrOn: Boolean, recording: Boolean): List<Line> {
        val fps = frames.rate(now, 1000)
        val pr = pos.rate(now)
        val gap = pos.maxGap(now)
        val gr = g.rate(now)
        val oa = obd.age(now)
        val ha = hr.age(now)
        // Ce qui touche le téléphone (température, charge).
        val temp = battTemp?.let { "${f1(it)} °C" } ?: "– °C"
        val devBatt = battPct?.let { " · $it %" } ?: ""
        // 1000 / targetMs is integer division, so a 16 ms target shows 62. The screen line is also
        // amber when the decaying peak exceeds 50 ms. CARDIO and ENREG are never amber.
        return listOf(
            Line("ÉCRAN", "${fps.roundToInt()}/${1000 / targetMs} img/s · max $maxFrameMs ms · sautées $skipped", fpsBad(fps, targetMs) || maxFrameMs > 50),
            Line("TÉLÉPHONE", "$temp · $thermalName$devBatt", thermalBad(thermal)),
            Line(posSource.ifEmpty { "POSITION" }, "${f1(pr)}/s · ${pos.age(now)?.let { f2(it) } ?: "–"} s · trou ${gap?.let { f1(it) } ?: "–"} s", posBad(pr, gap)),
            Line("PRÉCISION", "±${f1(accM.toFloat())} m${if (sats > 0) " · $sats sat." else ""}", accBad(accM)),
            Line(gSource.ifEmpty { "G" }, "${gr.roundToInt()}/s", gBad(gr)),
            Line("OBD", if (obdName.isEmpty()) "non connecté" else "$obdName · ${obd.rate(now).roundToInt()}/s · ${oa?.let { f1(it) } ?: "–"} s · $obdErrors erreur(s)", obdName.isNotEmpty() && obdBad(oa)),
            Line("CARDIO", if (hrOn) "connectée · ${ha?.let { f1(it) } ?: "–"} s" else "non connectée", false),
            Line("ENREG.", if (recording) "en cours · $points positions" else "non", false),
        )
    }

    /** Dessine le panneau de diagnostic dans le rectangle. */
    fun draw(c: Canvas, it: HudItem, r: RectF, rows: Int, now: Long = System.currentTimeMillis()) {
        // The frame target comes from the current thermal level, and both are read once per draw.
        val targetMs = DashFps.ms(DashFps.thermal)
        val th = DashFps.thermal
        val pad = minOf(r.width(), r.height()) * 0.10f
        fun paint(col: Int, size: Float, mono: Boolean) = Paint().apply {
            color = col
            textSize = size
            typeface = if (mono) Typeface.MONOSPACE else Typeface.create("sans-serif-medium", Typeface.BOLD)
            isAntiAlias = true
        }
        // Only shrinks: it scales textSize by maxW/m so the text fits maxW, and never enlarges it.
        fun fit(p: Paint, s: String, maxW: Float) {
            val m = p.measureText(s)
            if (m > maxW && m > 0f) p.textSize *= maxW / m
        }
        // The table needs at least two rows; otherwise the single line is drawn even in full mode.
        // draw does not check available, so "off" also reaches the else branch.
        if (mode == "full" && rows >= 2) {
            val lines = full(now, targetMs, th, thermalName(th), Obd.connectedName, HeartRate.state.value == "connected", SessionStart.recording)
            // The padded height is split evenly among the eight lines, and each baseline sits at
            // 0.72 of its row.
            val lh = (r.height() - 2 * pad) / lines.size
            // Keys are fitted to 95% of this 24% column, and values get the remaining width.
            val keyW = r.width() * 0.24f
            lines.forEachIndexed { i, ln ->
                val y = r.top + pad + (i + 0.72f) * lh
                val pk = paint(KEY, 0.48f * lh, false)
                fit(pk, ln.key, keyW * 0.95f)
                c.drawText(ln.key, r.left + pad, y, pk)
                val pv = paint(if (ln.bad) WARN else OK, 0.55f * lh, true)
                fit(pv, ln.text, r.width() - 2 * pad - keyW)
                c.drawText(ln.text, r.left + pad + keyW, y, pv)
            }
        } else {
            val lines = simple(now, targetMs, th)
            // The joined text is only used to size the shared paint once. The fragments are then
            // drawn with that same size, so their widths add up to the fitted line.
            val line = lines.joinToString("   ") { it.text }
            val p = paint(OK, (r.height() - 2 * pad) * 0.5f, true)
            fit(p, line, r.width() - 2 * pad)
            // Colore chaque fragment (ambre quand ça décroche).
            var x = r.left + pad
            // Placing the baseline 0.36 of the text size below the centre roughly centres the
            // glyphs vertically.
            val baseY = r.centerY() + p.textSize * 0.36f
            lines.forEachIndexed { i, ln ->
                p.color = if (ln.bad) WARN else OK
                val seg = (if (i > 0) "   " else "") + ln.text
                c.drawText(seg, x, baseY, p)
                // Advancing by the measured width of the fragment, separator included, keeps the
                // next colour aligned.
                x += p.measureText(seg)
            }
        }
    }

    /**
     * Levels at or below 0 map to normal, and any level above 2 maps to strong.
     */
    fun thermalName(t: Int) = when {
        t <= 0 -> "chaleur : normale"
        t == 1 -> "chaleur : légère"
        t == 2 -> "chaleur : modérée"
        else -> "chaleur : forte"
    }

    /** Compteur temporel, synchronisé pour un accès concurrent. */
    class Ticks(private val keepMs: Long = 10_000) {
        private val times = ArrayDeque<Long>()
        @Synchronized
        fun add(now: Long) {
            times.addLast(now)
            // Old entries are pruned only on add, relative to the new time. Ticks are expected in
            // nondecreasing order, since pruning stops at the first recent entry.
            while (times.isNotEmpty() && now - times.first() > keepMs) times.removeFirst()
        }
        /**
         * Ticks in the window scaled to per second: 8 ticks in 2000 ms give 8 * 1000 / 2000 = 4/s.
         */
        @Synchronized fun rate(now: Long, winMs: Long = 2000): Float = times.count { now - it <= winMs } * 1000f / winMs
        @Synchronized fun age(now: Long): Float? = times.lastOrNull()?.let { (now - it) / 1000f }
        @Synchronized
        fun maxGap(now: Long): Float? {
            if (times.isEmpty()) return null
            var g = 0L
            var prev = times.first()
            for (t in times) { g = maxOf(g, t - prev); prev = t }
            // Includes the time from the last tick to now, so a stalled source shows a growing
            // gap. Ticks at 0, 200 and 700 with now = 1000 give max(500, 300) = 0.5 s.
            return maxOf(g, now - prev) / 1000f
        }
        @Synchronized fun count() = times.size
        @Synchronized fun clear() = times.clear()
    }
}
