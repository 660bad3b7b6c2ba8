package com.example.pitbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Small 3D pictures of the map's car markers: each kind is a few boxes (body, cabin, wheels),
 * turned to the heading, seen from above at an angle, shaded by one light and drawn back to front
 * ([Car3DRenderIt] sorted by [Car3DRenderComparator]). Pictures are kept by kind, colour and
 * heading in 5° steps.
 */
object Car3D {
    /** Bumped when the kept pictures are dropped, so the markers draw again. */
    val tick = mutableIntStateOf(0)

    /** One face of the model: four corners (x forward, y to the right, z up, in metres), a tone
     *  applied to the car's colour, or a [fixed] colour (tyres, glass). */
    class Q(val p: Array<DoubleArray>, val tone: Double, val fixed: Int? = null)

    private const val SIZE = 128
    private const val TILT = 0.9          // view angle from straight down, radians
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 96
    }

    fun clear() {
        synchronized(cache) { cache.clear() }
        tick.intValue++
    }

    /** The picture of [kind] in [color] heading [angleDeg] (from +x towards +y, screen axes), or
     *  null for a kind without a model. */
    fun image(kind: String, color: Int, angleDeg: Float): ImageBitmap? {
        val a = ((Math.round(angleDeg / 5f) * 5) % 360 + 360) % 360
        val key = "$kind|$color|$a"
        synchronized(cache) { cache[key]?.let { return it } }
        val model = model(kind) ?: return null
        val img = render(model, color, Math.toRadians(a.toDouble())).asImageBitmap()
        synchronized(cache) { cache[key] = img }
        return img
    }

    private const val TYRE = 0xFF1E1F22.toInt()
    private const val GLASS = 0xFF2A3A4A.toInt()

    /** The five visible faces of a box (no bottom). */
    private fun box(x0: Double, x1: Double, y0: Double, y1: Double, z0: Double, z1: Double,
                    tone: Double, fixed: Int? = null): List<Q> {
        fun q(vararg v: Double) = Q(arrayOf(
            doubleArrayOf(v[0], v[1], v[2]), doubleArrayOf(v[3], v[4], v[5]),
            doubleArrayOf(v[6], v[7], v[8]), doubleArrayOf(v[9], v[10], v[11])), tone, fixed)
        return listOf(
            q(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1),   // top
            q(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1),   // front
            q(x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1),   // back
            q(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1),   // left
            q(x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1),   // right
        )
    }

    private fun wheels(xf: Double, xr: Double, y: Double, r: Double, w: Double): List<Q> =
        listOf(xf, xr).flatMap { x -> listOf(-y, y).flatMap { yy ->
            box(x - r, x + r, yy - w / 2, yy + w / 2, 0.0, 2 * r, 1.0, TYRE)
        } }

    private fun model(kind: String): List<Q>? = when (kind) {
        "f1" -> box(-2.5, 2.5, -0.35, 0.35, 0.15, 0.6, 1.0) + box(2.3, 2.7, -0.9, 0.9, 0.1, 0.25, 0.9) +
            box(-2.6, -2.2, -0.8, 0.8, 0.7, 0.9, 0.9) + box(-0.4, 0.5, -0.25, 0.25, 0.6, 0.85, 0.6, GLASS) +
            wheels(1.7, -1.7, 0.8, 0.33, 0.35)
        "kart" -> box(-0.9, 0.9, -0.6, 0.6, 0.1, 0.2, 1.0) + box(-0.4, 0.1, -0.25, 0.25, 0.2, 0.7, 0.8) +
            wheels(0.6, -0.6, 0.6, 0.14, 0.2)
        "moto" -> box(-1.0, 1.0, -0.18, 0.18, 0.35, 0.8, 1.0) + box(-0.3, 0.2, -0.2, 0.2, 0.8, 1.2, 0.7, GLASS) +
            box(0.65, 1.0, -0.06, 0.06, 0.0, 0.6, 1.0, TYRE) + box(-1.0, -0.65, -0.06, 0.06, 0.0, 0.6, 1.0, TYRE)
        "cabrio" -> box(-2.1, 2.1, -0.85, 0.85, 0.25, 0.9, 1.0) + box(-0.4, 0.1, -0.7, 0.7, 0.9, 1.05, 0.6, GLASS) +
            wheels(1.35, -1.35, 0.8, 0.32, 0.25)
        "super" -> box(-2.3, 2.3, -0.95, 0.95, 0.2, 0.75, 1.0) + box(-0.9, 0.6, -0.7, 0.7, 0.75, 1.1, 0.6, GLASS) +
            wheels(1.45, -1.45, 0.9, 0.34, 0.3)
        "coupe" -> box(-2.2, 2.2, -0.88, 0.88, 0.25, 0.85, 1.0) + box(-1.0, 0.7, -0.75, 0.75, 0.85, 1.3, 0.6, GLASS) +
            wheels(1.4, -1.4, 0.82, 0.32, 0.26)
        "berline" -> box(-2.35, 2.35, -0.9, 0.9, 0.25, 0.9, 1.0) + box(-1.3, 0.9, -0.8, 0.8, 0.9, 1.45, 0.6, GLASS) +
            wheels(1.45, -1.45, 0.84, 0.32, 0.26)
        else -> null
    }

    /** Draws the faces into a square picture, back to front, shaded by a light from above. */
    private fun render(qs: List<Q>, color: Int, yaw: Double): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cy = cos(yaw); val sy = sin(yaw); val ct = cos(TILT); val st = sin(TILT)
        val scale = SIZE / 6.4
        val light = doubleArrayOf(0.3, -0.4, 0.87)
        val items = ArrayList<Car3DRenderIt>(qs.size)
        for (q in qs) {
            // Turned to the heading, then seen from above at TILT.
            val rot = q.p.map { v -> doubleArrayOf(v[0] * cy - v[1] * sy, v[0] * sy + v[1] * cy, v[2]) }
            val a = rot[0]; val b = rot[1]; val d3 = rot[3]
            val ux = b[0] - a[0]; val uy = b[1] - a[1]; val uz = b[2] - a[2]
            val vx = d3[0] - a[0]; val vy = d3[1] - a[1]; val vz = d3[2] - a[2]
            var nx = uy * vz - uz * vy; var ny = uz * vx - ux * vz; var nz = ux * vy - uy * vx
            val len = max(1e-9, Math.sqrt(nx * nx + ny * ny + nz * nz))
            nx /= len; ny /= len; nz /= len
            // Faces turned away from the viewer (who looks from above, from the screen's bottom).
            if (ny * st + nz * ct < -1e-6) continue
            val w = rot.map { v -> doubleArrayOf(SIZE / 2.0 + v[0] * scale, SIZE / 2.0 + (v[1] * ct - v[2] * st) * scale) }.toTypedArray()
            val z = rot.sumOf { it[2] } / 4
            val depth = rot.sumOf { v -> v[1] * st + v[2] * ct } / 4
            items += Car3DRenderIt(q, nz, ny, nx, w, z, depth)
        }
        items.sortWith(Car3DRenderComparator())
        val p = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }
        for (it in items) {
            val lit = 0.55 + 0.45 * max(0.0, it.nx * light[0] + it.ny * light[1] + it.nz * light[2])
            val base = it.q.fixed ?: color
            val k = lit * (if (it.q.fixed != null) 1.0 else it.q.tone)
            p.color = Color.argb(255, (Color.red(base) * k).toInt().coerceIn(0, 255),
                (Color.green(base) * k).toInt().coerceIn(0, 255), (Color.blue(base) * k).toInt().coerceIn(0, 255))
            val path = Path().apply {
                moveTo(it.w[0][0].toFloat(), it.w[0][1].toFloat())
                for (i in 1 until it.w.size) lineTo(it.w[i][0].toFloat(), it.w[i][1].toFloat())
                close()
            }
            c.drawPath(path, p)
        }
        return bmp
    }
}
