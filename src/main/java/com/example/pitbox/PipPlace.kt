package com.example.pitbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.min

/** Placement/zoom/décalage des cadrans incrustés (image et vidéo). */
object PipPlace {

    /** Rectangle (L,T,R,B en pixels) d'un cadran selon son coin, sa part de largeur et son ratio. */
    fun rect(w: Float, h: Float, corner: String, part: Float, ratio: Float): FloatArray {
        // Margin is 3% of the smaller side. Example 1920x1080, part 0.25, ratio 16/9, "tr":
        // 480x270 at x 1407.6, y 32.4.
        val m = min(w, h) * 0.03f
        // Ratio is floored at 0.1 to bound the height and avoid dividing by zero.
        val pw = w * part; val ph = pw / ratio.coerceAtLeast(0.1f)
        val x = if (corner.endsWith("l")) m else w - m - pw
        val y = if (corner.startsWith("t")) m else h - m - ph
        return floatArrayOf(x, y, x + pw, y + ph)
    }

    /** Fenêtre de recadrage (source normalisée) pour afficher une image source dans un cadre, remplissage centré + zoom. */
    fun window(src: Float, dst: Float, cx: Float, cy: Float, zoom: Float): FloatArray {
        var ww = 1f; var wh = 1f
        // Crops the source side that is too wide or tall so the frame is filled: source 16/9 into
        // a square frame gives width 0.5625, height 1; zoom 2 halves both.
        if (dst > src) wh = src / dst else ww = dst / src
        val z = zoom.coerceIn(1f, 6f); ww /= z; wh /= z
        // The window is clamped to stay inside the normalised source.
        val l = (cx - ww / 2f).coerceIn(0f, 1f - ww); val t = (cy - wh / 2f).coerceIn(0f, 1f - wh)
        return floatArrayOf(l, t, l + ww, t + wh)
    }

    /** Fait défiler l'image dans son cadre (zoom) : glisser {dxFrac,dyFrac} = fraction de la largeur/hauteur affichée. */
    fun pan(it: HudItem, src: Float, dxFrac: Float, dyFrac: Float, zoom: Float = 1f): HudItem {
        val z = (it.zoom * zoom).coerceIn(1f, 6f)
        val win = window(src, HudLayout.aspectOf(it), it.cx, it.cy, z)
        val ww = win[2] - win[0]; val wh = win[3] - win[1]
        // Subtracting the drag makes the content follow the finger; the centre stays half a window
        // from each edge.
        val cx = (it.cx - dxFrac * ww).coerceIn(ww / 2f, 1f - ww / 2f)
        val cy = (it.cy - dyFrac * wh).coerceIn(wh / 2f, 1f - wh / 2f)
        return it.copy(cx = cx, cy = cy, zoom = z)
    }

    /** Applique un coin et une part de largeur à un cadran (image/vidéo), hauteur déduite de son ratio de source. */
    fun place(it: HudItem, corner: String, part: Float): HudItem {
        // Width is a fraction of the frame width; the 16/9 factor turns it into a height fraction
        // for a 16:9 output.
        val hFrac = part / HudLayout.aspectOf(it) * (16f / 9f)
        val x = if (corner.endsWith("l")) 0.03f else 0.97f - part
        val y = if (corner.startsWith("t")) 0.05f else (0.95f - hFrac).coerceAtLeast(0f)
        return it.copy(x = x, y = y, size = part)
    }

    /** Dessine un cadran d'image recadré (remplissage centré + zoom + décalage) dans [r], avec un liseré blanc. */
    fun drawCropped(c: Canvas, bm: Bitmap, r: RectF, it: HudItem) {
        val srcAr = bm.width.toFloat() / bm.height
        val win = window(srcAr, r.width() / r.height(), it.cx, it.cy, it.zoom)
        val src = Rect((win[0] * bm.width).toInt(), (win[1] * bm.height).toInt(),
            (win[2] * bm.width).toInt(), (win[3] * bm.height).toInt())
        c.drawRect(RectF(r.left - 3f, r.top - 3f, r.right + 3f, r.bottom + 3f), Paint().apply { color = Color.WHITE })
        c.drawBitmap(bm, src, r, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    /** Redressement de l'image source selon sa rotation (0/90/180/270). */
    fun upright(bm: Bitmap, rotation: Int): Bitmap {
        if (rotation % 360 == 0) return bm
        val m = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
    }

    /** µs dans la vidéo secondaire pour le temps exporté [mainMs], le segment démarrant à [mainStart] au [pipStart]. */
    fun pipUs(mainMs: Long, mainStart: Long, pipStart: Long): Long = (mainStart - pipStart + mainMs) * 1000L

    /** Coins dans l'ordre : haut-droite, haut-gauche, bas-droite, bas-gauche. */
    val CORNERS = listOf("tr", "tl", "br", "bl")
}
