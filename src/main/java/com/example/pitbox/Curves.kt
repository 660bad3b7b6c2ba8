package com.example.pitbox

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Courbes moteur (couple en Nm et puissance en ch selon le régime), rangées avec la voiture
 * (Car.curve, une ligne « rpm;nm;ch » par point), et leur tracé pour la carte et le tableau de bord.
 */
object Curves {
    /** Un point de la courbe ; nm ou ch manque quand le graphique n'avait pas cette courbe. */
    data class Pt(val rpm: Float, val nm: Float?, val ch: Float?)

    /** Formats de la tuile « x_courbes » (colonnes × rangées). */
    val SIZES = listOf(2 to 2, 3 to 1, 3 to 2, 4 to 2, 4 to 3)
    val FORMATS: List<String> = SIZES.map { (c, r) -> Gauges.fmt(c, r) }

    private const val NM = 0xFF1E88E5.toInt()
    private const val CH = 0xFFF57C00.toInt()
    private const val INK = 0xFF8A93A0.toInt()

    /** Rapport largeur / hauteur d'un format, comme la case du tableau de bord. */
    fun aspect(fmt: String): Float = Gauges.aspect("x_courbes", fmt)

    // ── texte ────────────────────────────────────────────────────────────────

    private fun num(s: String?): Float? = s?.trim()?.replace(',', '.')?.toFloatOrNull()

    /** Points lus d'un texte : une ligne par point, régime puis couple puis puissance.
     *  Les lignes sans régime lisible (en-têtes) sont sautées ; triés par régime. */
    fun parse(text: String): List<Pt> = text.lineSequence().mapNotNull { l ->
        val p = if (l.contains(';') || l.contains('\t')) l.split(';', '\t') else l.trim().split(Regex("[, ]+"))
        val rpm = num(p.getOrNull(0))?.takeIf { it > 0f } ?: return@mapNotNull null
        Pt(rpm, num(p.getOrNull(1)), num(p.getOrNull(2)))
    }.filter { it.nm != null || it.ch != null }.sortedWith(RpmComparator()).toList()

    fun toText(pts: List<Pt>): String = pts.joinToString("\n") { p ->
        listOf(p.rpm, p.nm, p.ch).joinToString(";") { v -> v?.let { "%.0f".format(Locale.ROOT, it) } ?: "" }
    }

    /** Points de la réponse JSON de Claude ({"points":[{"rpm","nm","ch"}…]}), texte autour ignoré. */
    fun fromClaude(reply: String): List<Pt> = runCatching {
        val o = JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1))
        val a = o.optJSONArray("points") ?: return@runCatching emptyList()
        fun opt(j: JSONObject, k: String) = if (j.isNull(k)) null else j.optDouble(k).takeIf { !it.isNaN() }?.toFloat()
        (0 until a.length()).mapNotNull { i ->
            val j = a.optJSONObject(i) ?: return@mapNotNull null
            val rpm = opt(j, "rpm")?.takeIf { it > 0f } ?: return@mapNotNull null
            Pt(rpm, opt(j, "nm"), opt(j, "ch")).takeIf { it.nm != null || it.ch != null }
        }.sortedWith(RpmComparator())
    }.getOrDefault(emptyList())

    // ── rangement avec la voiture ────────────────────────────────────────────

    fun load(carId: String): List<Pt> = parse(Repo.car(carId)?.curve.orEmpty())

    fun save(carId: String, pts: List<Pt>) {
        Repo.car(carId)?.let { Repo.saveCar(it.copy(curve = toText(pts))) }
    }

    fun forget(carId: String) {
        Repo.car(carId)?.let { Repo.saveCar(it.copy(curve = "")) }
    }

    /** Une courbe restée sur le téléphone passe dans la fiche de la voiture ; true si elle a bougé. */
    fun migrate(carId: String): Boolean {
        val key = "curve_$carId"
        val old = Prefs.str(key)
        if (old.isBlank()) return false
        val car = Repo.car(carId) ?: return false
        Prefs.sp.edit().remove(key).apply()
        if (car.curve.isNotBlank() || parse(old).size < 2) return false
        Repo.saveCar(car.copy(curve = old))
        return true
    }

    /** Courbe de la voiture du moment (voiture du jour ou du lecteur OBD). */
    fun loadLive(): List<Pt> = ThrottleCal.liveCar()?.let { load(it) } ?: emptyList()

    /** Au moins une voiture a une courbe. */
    fun available(): Boolean = Repo.data.cars.any { it.curve.isNotBlank() }

    // ── lecture ──────────────────────────────────────────────────────────────

    /** Sommets : (ch, régime) et (Nm, régime), null pour une courbe absente. */
    fun peaks(pts: List<Pt>): Pair<Pair<Float, Float>?, Pair<Float, Float>?> =
        pts.filter { it.ch != null }.maxByOrNull { it.ch!! }?.let { it.ch!! to it.rpm } to
            pts.filter { it.nm != null }.maxByOrNull { it.nm!! }?.let { it.nm!! to it.rpm }

    /** Couple ([torque]) ou puissance au régime donné, par interpolation linéaire ; null hors courbe. */
    fun at(pts: List<Pt>, rpm: Float, torque: Boolean): Float? {
        val s = pts.mapNotNull { p -> (if (torque) p.nm else p.ch)?.let { p.rpm to it } }
        if (s.isEmpty() || rpm < s.first().first || rpm > s.last().first) return null
        val i = s.indexOfFirst { it.first >= rpm }
        if (s[i].first == rpm || i == 0) return s[i].second
        val (r0, v0) = s[i - 1]; val (r1, v1) = s[i]
        return v0 + (v1 - v0) * (rpm - r0) / (r1 - r0)
    }

    // ── tracé ────────────────────────────────────────────────────────────────

    /**
     * Couple (bleu) et puissance (orange) selon le régime dans [r]. [pos] = régime du repère
     * vertical ; [now] = couple et puissance du moment, marqués sur le repère.
     */
    fun draw(c: Canvas, r: RectF, pts: List<Pt>, pos: Float?, fmt: String, now: EnginePower.Now? = null) {
        if (pts.size < 2) return
        val small = (Gauges.parse(fmt)?.second ?: 2) <= 1
        val p = Paint().apply { isAntiAlias = true; textSize = min(r.height() * (if (small) .16f else .08f), r.width() * .05f) }
        val pad = p.textSize * .6f
        val plot = RectF(r.left + pad, r.top + pad + p.textSize * 1.3f, r.right - pad,
            r.bottom - pad - (if (small) 0f else p.textSize * 1.3f))
        if (plot.width() <= 0f || plot.height() <= 0f) return
        val r0 = pts.first().rpm
        val r1 = pts.last().rpm.coerceAtLeast(r0 + 1f)
        fun x(rpm: Float) = plot.left + (rpm - r0) / (r1 - r0) * plot.width()
        val tops = listOf(true, false).map { t ->
            val vals = pts.mapNotNull { if (t) it.nm else it.ch } + listOfNotNull(if (t) now?.nm else now?.ch)
            (vals.maxOrNull() ?: 1f).coerceAtLeast(1f) * 1.1f
        }
        fun y(v: Float, torque: Boolean) = plot.bottom - v / tops[if (torque) 0 else 1] * plot.height()

        p.style = Paint.Style.STROKE; p.strokeWidth = max(2f, plot.height() / 90f); p.color = INK; p.alpha = 90
        c.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, p)
        for (torque in listOf(true, false)) {
            val path = Path()
            var first = true
            for (pt in pts) {
                val v = (if (torque) pt.nm else pt.ch) ?: continue
                if (first) path.moveTo(x(pt.rpm), y(v, torque)) else path.lineTo(x(pt.rpm), y(v, torque))
                first = false
            }
            p.color = if (torque) NM else CH
            p.strokeWidth = max(3f, plot.height() / 60f)
            c.drawPath(path, p)
        }
        p.style = Paint.Style.FILL
        if (pos != null && pos in r0..r1) {
            p.color = INK; p.strokeWidth = max(2f, plot.height() / 90f)
            c.drawLine(x(pos), plot.top, x(pos), plot.bottom, p)
            for (torque in listOf(true, false)) {
                val v = (if (torque) now?.nm else now?.ch) ?: at(pts, pos, torque) ?: continue
                p.color = if (torque) NM else CH
                c.drawCircle(x(pos), y(v, torque), p.strokeWidth * 3f, p)
            }
        }
        // Titres : sommets de la courbe, ou valeurs du moment.
        val (pw, tq) = peaks(pts)
        p.textAlign = Paint.Align.LEFT; p.color = NM
        val nmText = (now?.nm ?: tq?.first)?.let { "%.0f Nm".format(Locale.ROOT, it) }.orEmpty()
        c.drawText(nmText, r.left + pad, r.top + pad + p.textSize, p)
        p.textAlign = Paint.Align.RIGHT; p.color = CH
        c.drawText((now?.ch ?: pw?.first)?.let { "%.0f ch".format(Locale.ROOT, it) }.orEmpty(), r.right - pad, r.top + pad + p.textSize, p)
        if (!small) {
            p.color = INK
            p.textAlign = Paint.Align.LEFT
            c.drawText("%.0f".format(Locale.ROOT, r0), plot.left, r.bottom - pad, p)
            p.textAlign = Paint.Align.RIGHT
            c.drawText("%.0f tr/min".format(Locale.ROOT, r1), plot.right, r.bottom - pad, p)
        }
    }
}
