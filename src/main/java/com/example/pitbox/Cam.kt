package com.example.pitbox

import androidx.compose.ui.geometry.Offset

import kotlin.math.log2
import kotlin.math.pow

/** Vue carte : centre et niveau de zoom (échelle de 256 px par unité au zoom 0). */
internal data class Cam(val cx: Double, val cy: Double, val zoom: Double) {
    /**
     * Zoom 0 gives 256 px per world unit, zoom 1 gives 512, and zoom 2 gives 1024.
     */
    val scale: Double get() = 2.0.pow(zoom) * 256.0

    fun toScreen(wx: Double, wy: Double, w: Float, h: Float) =
        Offset(((wx - cx) * scale + w / 2).toFloat(), ((wy - cy) * scale + h / 2).toFloat())

    fun toWorld(p: Offset, w: Float, h: Float) =
        (cx + (p.x - w / 2) / scale) to (cy + (p.y - h / 2) / scale)

    /** Nouvelle vue : zoome d'un facteur [factor] autour du pixel [focus] (le point reste immobile)
     *  puis déplace de [pan]. Pincer/déplacer en continu sans saut : le point sous le doigt reste sous
     *  le doigt. Le zoom est borné dans une plage réaliste. */
    fun transform(focus: Offset, factor: Float, pan: Offset, w: Float, h: Float): Cam {
        val (wx, wy) = toWorld(focus, w, h)
        // log2 turns the pinch factor into a zoom step: factor 2 adds 1, factor 0.5 removes 1.
        val z = (zoom + log2(factor.toDouble())).coerceIn(2.0, 21.0)
        val k = 2.0.pow(z) * 256.0
        // Centring at this value keeps the focus world point under the same pixel at scale k.
        // Subtracting pan/k moves the content along with the finger.
        return Cam(wx - (focus.x - w / 2) / k - pan.x / k, wy - (focus.y - h / 2) / k - pan.y / k, z)
    }

    companion object {
        /** Ajuste le tracé dans la vue avec une marge (86 %). */
        fun fit(xs: DoubleArray, ys: DoubleArray, w: Float, h: Float): Cam {
            // min() and max() throw on an empty array, so the track needs at least one point.
            val minX = xs.min(); val maxX = xs.max()
            val minY = ys.min(); val maxY = ys.max()
            // A single point or a straight axis-aligned track gives a zero span, and this floor
            // avoids dividing by zero.
            val wx = (maxX - minX).coerceAtLeast(1e-9)
            val wy = (maxY - minY).coerceAtLeast(1e-9)
            val scale = minOf(w * 0.86 / wx, h * 0.86 / wy)
            return Cam((minX + maxX) / 2, (minY + maxY) / 2, log2(scale / 256.0).coerceIn(2.0, 21.0))
        }
    }
}
