package com.example.pitbox

import android.graphics.Camera
import android.graphics.Matrix
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max

// Vue drone : paramètres de vue, matrice 3D (android.graphics.Camera), lissage du cap
// et index le long d'une trace sauvegardée (distance cumulée, temps).
object Drone {

    /**
     * This default gives a tilt of 60.4° and an added zoom of 3.48.
     */
    const val DEFAULT_H = 0.40f       // hauteur 0..1

    // Hauteur 0..1 → inclinaison de la caméra, de 74° (h=0) à 40° (h=1).
    fun tilt(h: Float): Float = 74f - h.coerceIn(0f, 1f) * 34f

    // Hauteur 0..1 → zoom ajouté, de 4.6 (h=0) à 1.8 (h=1).
    fun zoomAdd(h: Float): Double = 4.6 - h.coerceIn(0f, 1f) * 2.8

    // Constante de temps du lissage du cap, en s.
    const val HEAD_TAU = 0.35

    // Déport en mètres devant soi pour le point de visée
    const val LOOK_M = 18.0

    const val NEAR_EXT = 1.6
    const val TILE_EXT = 2.6

    // Intervalle entre images selon l'état thermique : 66 ms à partir de 2, sinon 33 ms.
    fun ms(thermal: Int): Long = if (thermal >= 2) 66L else 33L

    // ── Suivi de cap ────────────────────────────────────────────────────────────────
    fun angle(dx: Double, dy: Double): Float = Math.toDegrees(kotlin.math.atan2(dy, dx)).toFloat()

    // Interpolation d'angle par le plus court chemin.
    fun lerpAngle(a: Float, b: Float, f: Float): Float {
        // The remainder keeps the sign of b − a, so d is folded from (−360, 360) into [−180, 180].
        // Example: a=350, b=10 gives −340, then 20.
        var d = (b - a) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return a + f.coerceIn(0f, 1f) * d
    }

    // ── Index le long de la trace sauvegardée ───────────────────────────────────────

    // Cumul des distances GPS sur la plage
    fun cumDist(t: Telemetry, ix: List<Int>): DoubleArray {
        val out = DoubleArray(ix.size)
        // The first point is at 0. An empty range gives an empty array.
        for (k in 1 until ix.size)
            out[k] = out[k - 1] + RaceBox.meters(t.lat[ix[k - 1]], t.lon[ix[k - 1]], t.lat[ix[k]], t.lon[ix[k]])
        return out
    }

    // Position flottante → distance interpolée sur la plage ; 0 si la plage est vide.
    fun distAt(cum: DoubleArray, pos: Float): Double {
        if (cum.isEmpty()) return 0.0
        // pos is clamped, so a position past either end returns the first or last cumulative
        // distance.
        val k = pos.toInt().coerceIn(0, cum.size - 1)
        val k2 = (k + 1).coerceAtMost(cum.size - 1)
        return cum[k] + (cum[k2] - cum[k]) * (pos - k).coerceIn(0f, 1f)
    }

    // Position flottante → temps interpolé depuis le premier point de la plage.
    fun timeAt(t: Telemetry, idx: List<Int>, pos: Float): Double {
        if (idx.isEmpty()) return 0.0
        val k = pos.toInt().coerceIn(0, idx.size - 1)
        val k2 = (k + 1).coerceAtMost(idx.size - 1)
        // Times are relative to the range's first point, so pos 0 always gives 0.
        val a = (t.t[idx[k]] - t.t[idx[0]]).toDouble()
        val b = (t.t[idx[k2]] - t.t[idx[0]]).toDouble()
        return (b - a) * (pos - k).coerceIn(0f, 1f) + a
    }

    // Valeur → position flottante dans un tableau croissant (recherche dichotomique).
    fun posAt(v: DoubleArray, x: Double): Float {
        if (v.size < 2) return 0f
        if (x <= v[0]) return 0f
        if (x >= v[v.size - 1]) return (v.size - 1).toFloat()
        var lo = 0
        var hi = v.size - 1
        while (hi - lo > 1) {
            val m = (lo + hi) ushr 1
            // This keeps v[lo] <= x < v[hi]. Example: v = [0, 10, 30] with x = 20 ends at lo 1, hi
            // 2 and returns 1.5.
            if (v[m] <= x) lo = m else hi = m
        }
        val span = v[hi] - v[lo]
        return lo + if (span <= 0.0) 0f else ((x - v[lo]) / span).toFloat()
    }

    fun posAtDist(cum: DoubleArray, d: Double): Float = posAt(cum, d)

    fun posAtTime(time: DoubleArray, ms: Double): Float = posAt(time, ms)

    // Rayon au sol visible par la caméra : grille 9×9 de points écran ramenés par la
    // matrice inverse, plus grande distance au centre, bornée à [0.75, 40] × max(w, hgt).
    fun reach(h: Float, w: Float, hgt: Float): Float {
        if (w <= 0f || hgt <= 0f) return 0f
        // A heading of −90 makes the preRotate angle zero, so the reach does not depend on the
        // heading.
        val m = matrix(h, -90f, w, hgt)
        val inv = Matrix()
        // If the matrix cannot be inverted, the result is three times the larger side.
        if (!m.invert(inv)) return max(w, hgt) * 3f
        // A very distant point maps near the horizon. Rows start 3% of the height below it and
        // never above 12% of the height.
        val far = floatArrayOf(w / 2f, hgt / 2f - 1e6f)
        m.mapPoints(far)
        val yTop = max(far[1] + 0.03f * hgt, 0.12f * hgt).coerceAtMost(hgt)
        val cx = w / 2f
        val cy = hgt / 2f
        var r = 0f
        val pt = FloatArray(2)
        for (iy in 0 until 9) {
            for (ix in 0 until 9) {
                pt[0] = ix * w / 8f
                pt[1] = (hgt - yTop) * iy / 8f + yTop
                inv.mapPoints(pt)
                // This skips points that the inverse sends to infinity or NaN.
                if (abs(pt[0]) <= Float.MAX_VALUE && abs(pt[1]) <= Float.MAX_VALUE) {
                    r = max(r, hypot((pt[0] - cx).toDouble(), (pt[1] - cy).toDouble()).toFloat())
                }
            }
        }
        return r.coerceIn(max(w, hgt) * 0.75f, max(w, hgt) * 40f)
    }

    // Matrice de vue : inclinaison selon la hauteur, pivot au bas de l'écran, rotation selon le cap.
    fun matrix(h: Float, headingDeg: Float, w: Float, hgt: Float): Matrix {
        val px = w / 2f
        val py = 0.76f * hgt
        val cam = Camera()
        val m = Matrix()
        cam.save()
        cam.setLocation(0f, 0f, -12f)
        cam.rotateX(tilt(h))
        cam.getMatrix(m)
        cam.restore()
        // The tilt pivots about (px, py), 76% of the way down the screen.
        m.preTranslate(-px, -py)
        m.postTranslate(px, py)
        m.preRotate(-90f - headingDeg, px, py)
        m.preTranslate(0f, py - hgt / 2f)
        return m
    }

    // Lissage exponentiel du cap ; repart de la cible après plus d'une seconde sans pas.
    class Heading {
        private var last = 0L
        private var current = Float.NaN

        fun step(target: Float, nowNs: Long): Float {
            if (!current.isNaN() && nowNs - last <= 1_000_000_000L) {
                val dt = (nowNs - last) / 1e9
                last = nowNs
                // Example: a 33 ms step gives a factor of 1 − e^(−0.033/0.35) ≈ 0.09.
                current = lerpAngle(current, target, (1.0 - exp(-dt / HEAD_TAU)).toFloat())
                return current
            }
            current = target
            last = nowNs
            return current
        }
    }

    class Track(
        val ix: List<Int>,
        val color: Color,
        val wx: DoubleArray,
        val wy: DoubleArray,
        val cum: DoubleArray,
        val time: DoubleArray,
    )
}
