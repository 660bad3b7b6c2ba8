/*
 * Turns one lap's projected points into ready-to-draw geometry in screen pixels, placed relative
 * to the lap's first point and multiplied by `scale`. Other laps become plain polylines. An
 * optional lateral-g band is drawn either as one filled polygon or as tinted quads. The lap's own
 * segments are colored by speed unless explicit colors are given. Instances come only from
 * `build`.
 */
package com.example.pitbox

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The smoothed g divided by this value, capped at 1.3, sets the band width: 0.75 g gives half of
 * `maxPx`, and the cap is reached at about 1.95 g.
 */
private const val MAX_LAT_G = 1.5f   // g latérale correspondant à la demi-largeur maxPx du ruban
/**
 * Averages |gLat| over up to 7 samples (i-3..i+3); the window shrinks at the ends of the lap.
 */
private const val SMOOTH = 3

internal class TrackCache private constructor(
    val ax: Double, val ay: Double,
    val others: List<Pair<Path, Color>>,
    val band: Path?, val bandEdge: Path?,
    val bandQuads: List<Pair<Path, Color>>,
    val bandLines: List<Triple<Offset, Offset, Color>>,
    val edge: Path, val segs: List<Triple<Offset, Offset, Color>>,
    val start: Offset, val dp: Float
) {
    companion object {
        fun build(
            t: Telemetry, idx: List<Int>, wx: DoubleArray, wy: DoubleArray,
            otherIdx: List<Pair<List<Int>, Color>>, colors: List<Color>?,
            scale: Double, vmin: Float, vmax: Float, band: Boolean, bandColors: Boolean, dp: Float
        ): TrackCache {
            // `wx` and `wy` must be non-empty and follow `idx` one to one, since `pts` reads
            // `wx[i]` for each index of `idx`.
            val ax = wx[0]; val ay = wy[0]
            fun px(x: Double, y: Double) = Offset(((x - ax) * scale).toFloat(), ((y - ay) * scale).toFloat())

            // Laps with fewer than two points are skipped. The others are projected from lat/lon
            // through `Merc` instead of through `wx`/`wy`.
            val others = otherIdx.filter { it.first.size >= 2 }.map { (idxs, color) ->
                val q = Path()
                idxs.forEachIndexed { i, k ->
                    val x = Merc.x(t.lon[k]); val y = Merc.y(t.lat[k])
                    val p = px(x, y)
                    if (i == 0) q.moveTo(p.x, p.y) else q.lineTo(p.x, p.y)
                }
                q to color
            }

            val n = idx.size
            val pts = Array(n) { i -> px(wx[i], wy[i]) }

            // ruban latéral : l'accélération latérale (g) élargit le tracé vers le dehors du virage
            var bandPath: Path? = null
            var bandEdge: Path? = null
            val bandQuads = mutableListOf<Pair<Path, Color>>()
            val bandLines = mutableListOf<Triple<Offset, Offset, Color>>()
            if (band) {
                val sm = FloatArray(n) { i ->
                    var s = 0f; var c = 0
                    val lo = maxOf(i - SMOOTH, 0); val hi = minOf(i + SMOOTH, idx.size - 1)
                    for (k in lo..hi) { s += abs(t.gLat[idx[k]]); c++ }
                    s / c
                }
                val maxPx = 26f * dp   // demi-largeur max du ruban (px)
                val step = 4           // tangente lissée sur ±step points
                fun pad(i: Int): Offset {
                    val prev = pts[maxOf(i - step, 0)]; val next = pts[minOf(i + step, n - 1)]
                    var dx = next.x - prev.x; var dy = next.y - prev.y
                    // Floors the length at 0.001 so that `prev == next` (for example when n is 1)
                    // does not divide by zero.
                    val len = max(sqrt(dx * dx + dy * dy), 0.001f); dx /= len; dy /= len
                    var nx = -dy; var ny = dx
                    // oriente la normale vers l'extérieur du virage (opposée au centroïde local)
                    val cdx = (prev.x + next.x) / 2f - pts[i].x; val cdy = (prev.y + next.y) / 2f - pts[i].y
                    // The midpoint of the two neighbours lies on the inner side of a curve, so a
                    // normal pointing toward it is flipped. On a straight, `cdx` and `cdy` are
                    // close to zero and the sign is arbitrary.
                    if (cdx * nx + cdy * ny > 0f) { nx = -nx; ny = -ny }
                    val half = (sm[i] / MAX_LAT_G).coerceIn(0f, 1.3f) * maxPx
                    return Offset(pts[i].x + nx * half, pts[i].y + ny * half)
                }
                val offs = Array(n) { i -> pad(i) }
                if (bandColors) {
                    // ruban teinté par tronçon selon la g latérale moyenne, relative au max du tour
                    // (remplissage + bord en ligne).
                    val gmax = sm.maxOrNull() ?: 1f
                    // Builds one quad per segment, n-1 in all, each closed between the track
                    // points and the band points.
                    for (i in 0 until n - 1) {
                        val gm = (sm[i] + sm[i + 1]) / 2f
                        val col = speedColor(MapG.level(gm, gmax))
                        val q = Path().apply {
                            moveTo(pts[i].x, pts[i].y); lineTo(pts[i + 1].x, pts[i + 1].y)
                            lineTo(offs[i + 1].x, offs[i + 1].y); lineTo(offs[i].x, offs[i].y); close()
                        }
                        bandQuads.add(q to col.copy(alpha = 0.45f))
                        bandLines.add(Triple(offs[i], offs[i + 1], col.copy(alpha = 0.9f)))
                    }
                } else {
                    val fill = Path().apply {
                        // Goes out along the band points and back along the track in reverse,
                        // closing one polygon.
                        moveTo(offs[0].x, offs[0].y); for (i in 1 until offs.size) lineTo(offs[i].x, offs[i].y)
                        for (i in pts.indices.reversed()) lineTo(pts[i].x, pts[i].y); close()
                    }
                    bandPath = fill
                    bandEdge = Path().apply { moveTo(offs[0].x, offs[0].y); for (i in 1 until offs.size) lineTo(offs[i].x, offs[i].y) }
                }
            }

            // Floored at 1 so equal `vmin` and `vmax` cannot divide by zero; with vmin 80 and vmax
            // 200, 140 km/h maps to 0.5.
            val range = max(vmax - vmin, 1f)
            val edge = Path().apply { moveTo(pts[0].x, pts[0].y); for (i in 1 until n) lineTo(pts[i].x, pts[i].y) }
            val segs = (1 until n).map { i ->
                val ca = pts[i - 1]; val cb = pts[i]
                // Segment i runs from `pts[i-1]` to `pts[i]` and takes the color of its end point
                // i.
                val col = colors?.getOrNull(i) ?: speedColor((t.kmh[idx[i]] - vmin) / range)
                Triple(ca, cb, col)
            }
            // `start` is always (0,0), since `ax` and `ay` come from the first point.
            return TrackCache(ax, ay, others, bandPath, bandEdge, bandQuads, bandLines, edge, segs, pts[0], dp)
        }
    }
}
