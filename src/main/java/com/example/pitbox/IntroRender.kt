package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.max
import kotlin.math.min

/**
 * Rendu de l'intro : fond (image assombrie), textes des widgets et tracé de
 * la piste, selon la mise en page des [HudItem].
 */
object IntroRender {

    private fun face(f: String): Typeface = when (f) {
        "condensed" -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        else -> Typeface.DEFAULT_BOLD
    }

    /** Dessine les widgets actifs sur [c], sur fond noir ou sur [bg] assombri. */
    fun draw(
        c: Canvas, w: Float, h: Float,
        items: List<HudItem>, texts: Map<String, String>, hs: HudSession?,
        bg: Bitmap?,
    ) {
        c.drawColor(0xFF000000.toInt())
        if (bg != null) {
            c.drawBitmap(bg, null, RectF(0f, 0f, w, h), Paint().apply {
                isFilterBitmap = true
            })
            // Dark veil, alpha 175 of 255, so the text stays readable over the image.
            c.drawColor(Color.argb(175, 0, 0, 0))
        }
        for (it in items) {
            if (!it.on) continue
            val r = Montage.rect(it, w, h).let { f -> RectF(f[0], f[1], f[2], f[3]) }
            if (it.id == "i_map") {
                map(c, r, it.color, hs)
                continue
            }
            // This widget is not drawn here.
            if (it.id == "i_count") continue
            val s = texts[it.id].orEmpty()
            if (s.isBlank()) continue
            val p = Paint().apply {
                color = it.color; typeface = face(it.font); isAntiAlias = true
            }
            p.textSize = r.height() * 0.78f
            val tw = p.measureText(s)
            // Shrinks proportionally to fit: text 250 wide in a 200-wide rect is scaled by 0.8.
            if (tw > r.width()) p.textSize *= r.width() / tw
            c.drawText(s, r.left + (r.width() - p.measureText(s)) / 2f, r.top + r.height() * 0.80f, p)
        }
    }

    /** Texte centré dans [r], réduit pour tenir dans la largeur. */
    fun count(c: Canvas, r: RectF, s: String, col: Int) {
        val p = Paint().apply {
            color = col
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            isAntiAlias = true
        }
        p.textSize = r.height() * 0.9f
        val tw = p.measureText(s)
        if (tw > r.width()) p.textSize *= r.width() / tw
        c.drawText(s, r.centerX() - p.measureText(s) / 2f, r.centerY() + p.textSize * 0.36f, p)
    }

    /** Le tracé de la session en polyligne, ajusté et centré dans [r]. */
    private fun map(c: Canvas, r: RectF, col: Int, hs: HudSession?) {
        val t = hs?.t ?: return
        // Fewer than 10 points draws nothing.
        if (t.size < 10) return
        // Limité au tour de référence s'il y en a un, sinon toute la session.
        val ref = hs.ref
        val i0 = ref?.first?.coerceIn(0, t.size - 1) ?: 0
        val i1 = ref?.let { (it.first + it.size - 1).coerceIn(0, t.size - 1) } ?: (t.size - 1)
        // The bounds start inverted so that the first point sets them.
        var minLa = 90.0; var maxLa = -90.0; var minLo = 180.0; var maxLo = -180.0
        for (i in i0..i1) {
            minLa = min(minLa, t.lat[i]); maxLa = max(maxLa, t.lat[i])
            minLo = min(minLo, t.lon[i]); maxLo = max(maxLo, t.lon[i])
        }
        // One scale for both axes keeps the track's proportions. The 1e-6 floor avoids dividing by
        // zero when every point shares a latitude or a longitude.
        val sc = min(r.width() / (maxLo - minLo).coerceAtLeast(1e-6),
            r.height() / (maxLa - minLa).coerceAtLeast(1e-6))
        val ox = r.left + (r.width() - ((maxLo - minLo) * sc)).toFloat() / 2f
        val oy = r.top + (r.height() - ((maxLa - minLa) * sc)).toFloat() / 2f
        val hgt = ((maxLa - minLa) * sc).toFloat()
        val ptm = Paint().apply {
            color = col; strokeWidth = r.width() / 45f
            isAntiAlias = true; strokeCap = Paint.Cap.ROUND
        }
        var px = 0f; var py = 0f
        // Au plus ~600 segments.
        for (i in i0..i1 step max(1, (i1 - i0) / 600)) {
            val q = (ox + (t.lon[i] - minLo) * sc).toFloat()
            // Latitude grows northward but canvas y grows downward, so the value is flipped inside
            // the fitted height.
            val w = oy + hgt - ((t.lat[i] - minLa) * sc).toFloat()
            if (i > i0) c.drawLine(px, py, q, w, ptm)
            px = q; py = w
        }
    }

    /** Rend la mise en page dans un bitmap hors écran de [w]×[h]. */
    fun bitmap(w: Int, h: Int, items: List<HudItem>, texts: Map<String, String>, hs: HudSession?, bg: Bitmap?): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp), w.toFloat(), h.toFloat(), items, texts, hs, bg)
        return bmp
    }

    /**
     * Une image de [video] à [atMs] ms (par défaut au tiers de la durée),
     * réduite à 1280×720 au plus. Null si la vidéo manque ou ne se lit pas.
     */
    fun frameOf(ctx: Context, video: Uri?, atMs: Long? = null): Bitmap? {
        if (video == null) return null
        return runCatching {
            MediaMetadataRetriever().use { mr ->
                mr.setDataSource(ctx, video)
                val dur = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                // Metadata gives milliseconds but the retriever expects microseconds. For a 90000
                // ms video the default is 30000 ms, or 30000000 µs. An unreadable duration counts
                // as 0, so the first frame is used.
                val at = (atMs ?: dur / 3).coerceIn(0L, dur) * 1_000L
                mr.getScaledFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 1280, 720)
            }
        }.getOrNull()
    }
}
