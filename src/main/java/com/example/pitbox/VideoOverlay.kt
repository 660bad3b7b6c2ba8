/*
 * Aligns session telemetry with a video clip and paints a per-frame overlay onto a transparent
 * bitmap. A caller gets the clip's recording instant from recordedAt and parseDate, maps a video
 * position to the nearest telemetry sample through index and hud, then passes the resulting Hud to
 * draw. draw reuses a G scale cached per Telemetry object, so the expensive percentile pass runs
 * only when a different session is drawn. size and sizeOf report the clip's display dimensions and
 * byte length, and publish copies a finished file into the shared Movies collection.
 */
package com.example.pitbox

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Outil partagé : aligner la télémétrie sur la vidéo (horodatage UTC des
 * métadonnées) et dessiner l'incrustation de la session dans un bitmap
 * (vitesse, chrono, boule G, mini-carte, conseils).
 */
object VideoOverlay {

    /** Instant où la vidéo a été enregistrée (ms d'époque), via les métadonnées. */
    fun recordedAt(ctx: Context, uri: Uri): Long? = try {
        // Any failure while opening or reading the source is caught and yields null rather than an
        // exception.
        MediaMetadataRetriever().use { r ->
            r.setDataSource(ctx, uri)
            parseDate(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE))
        }
    } catch (_: Exception) { null }

    fun parseDate(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        // Patterns are tried in order and the first that parses wins; all three are read as UTC,
        // even the last one, which has no Z. SimpleDateFormat.parse(String) does not need to
        // consume the whole string, so trailing text after a match is ignored.
        for (p in listOf("yyyyMMdd'T'HHmmss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss")) {
            try {
                return SimpleDateFormat(p, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(s)?.time
            } catch (_: Exception) {}
        }
        // Reached only when no pattern matched.
        return null
    }

    /** Index du point de télémétrie le plus proche de [ms] (recherche dichotomique). */
    fun index(t: LongArray, ms: Long): Int {
        // Empty input returns -1, so callers must check the size first, as hud does.
        if (t.isEmpty()) return -1
        var lo = 0; var hi = t.size - 1
        // Lower-bound search, assuming t is sorted ascending: lo ends at the first sample whose
        // time is at least ms, or at the last sample if every time is smaller.
        while (lo < hi) {
            val m = (lo + hi) / 2
            if (t[m] < ms) lo = m + 1 else hi = m
        }
        // Checks the predecessor too, and ties go to the later sample. For t = [0, 100, 200] and
        // ms = 140, lo ends at 2, and 40 < 60 returns 1. For ms = 150 the distances are equal, so
        // it returns 2.
        return if (lo > 0 && abs(t[lo - 1] - ms) < abs(t[lo] - ms)) lo - 1 else lo
    }

    /** Instantané d'affichage à un instant de la vidéo. */
    data class Hud(
        val kmh: Int,
        val lap: Int,
        val lapMs: Long,
        val gLong: Float,
        val gLat: Float,
        val i: Int,
    )

    /** Instantané à l'instant [ms] de la vidéo. Null si hors période. */
    fun hud(t: Telemetry, ms: Long): Hud? {
        /**
         * Allows one second of slack before the first and after the last sample. Outside that
         * window the result is null, and draw then skips every HUD panel.
         */
        if (t.size == 0 || ms < t.t[0] - 1000 || ms > t.t[t.size - 1] + 1000) return null
        val i = index(t.t, ms)
        val lap = t.lap[i]
        var s = i
        /**
         * Walks back to the first sample with the same lap number; the lap time is the time
         * elapsed since that sample. The cost grows with the lap's length on each call.
         */
        while (s > 0 && t.lap[s - 1] == lap) s--
        return Hud(
            kmh = t.kmh[i].toInt(), lap = lap,
            lapMs = (t.t[i] - t.t[s]).coerceAtLeast(0),
            gLong = t.gLong[i], gLat = t.gLat[i], i = i,
        )
    }

    /** Échelle G du gabarit : force quasi maximale de la session (99,8e centile), par sens. */
    private fun gScaleTop(v: List<Float>): Float =
        if (v.isEmpty()) 0f else v.sorted()[((v.size - 1) * 0.998).toInt()]

    fun gScale(t: Telemetry): GScale {
        val n = t.size
        // A negative longitudinal G counts as braking and a positive one as acceleration. Positive
        // lateral G counts as right and negative as left.
        val brake = gScaleTop((0 until n).map { -t.gLong[it] }.filter { it > 0f })
        val accel = gScaleTop((0 until n).map { t.gLong[it] }.filter { it > 0f })
        val right = gScaleTop((0 until n).map { t.gLat[it] }.filter { it > 0f })
        val left = gScaleTop((0 until n).map { -t.gLat[it] }.filter { it > 0f })
        // A 0.3 G floor keeps the gauge from collapsing on a quiet or empty session.
        val m = maxOf(brake, accel, left, right, 0.3f)
        // Rounds up to the next tenth. The 1e-6 keeps a value already on a tenth from being pushed
        // up by float error. For example, 1.23 gives ceil(12.3 - 1e-6) = 13, so max = 1.3 and step
        // = 0.5.
        val max = (ceil(m * 10.0 - 1e-6) / 10.0).toFloat()
        return GScale(max, when {
            max <= 0.6f -> 0.2f
            max <= 1.6f -> 0.5f
            else -> 1.0f
        }, brake, accel, left, right)
    }

    /**
     * max is the gauge radius in G and step is the ring spacing. The four directional values are
     * the raw percentiles, not rounded.
     */
    data class GScale(
        val max: Float, val step: Float,
        val brake: Float, val accel: Float,
        val left: Float, val right: Float,
    )

    /**
     * Cache key compared by reference, not by content.
     */
    private var scaleFor: Telemetry? = null
    private var scale: GScale? = null

    /**
     * Dessine l'incrustation de la session dans le bitmap [b].
     */
    fun draw(
        b: Bitmap, t: Telemetry, h: Hud?, best: Long?,
        tips: List<String>,
    ) {
        if (scaleFor !== t) { scale = gScale(t); scaleFor = t }
        val gs = scale!!
        // Clears the whole bitmap each call so the previous frame's overlay does not remain.
        b.eraseColor(Color.TRANSPARENT)
        val c = Canvas(b)
        val w = b.width.toFloat(); val hh = b.height.toFloat()
        // For a 1920×1080 bitmap, u = 10.8 px.
        val u = min(w, hh) / 100f   // grandeurs en % de petit côté

        val panel = Paint().apply { color = Color.argb(150, 0, 0, 0); isAntiAlias = true }
        val big = Paint().apply { color = Color.WHITE; textSize = 12f * u; isFakeBoldText = true; isAntiAlias = true }
        val small = Paint().apply { color = Color.WHITE; textSize = 4.5f * u; isAntiAlias = true }
        val red = Paint().apply { color = Color.rgb(217, 58, 50); isAntiAlias = true }

        // With no Hud, only the tips are drawn.
        h?.let { hud ->
            // Vitesse, bas gauche
            c.drawRoundRect(RectF(3f * u, hh - 24f * u, 42f * u, hh - 3f * u), 3f * u, 3f * u, panel)
            c.drawText(hud.kmh.toString(), 6f * u, hh - 9f * u, big)
            // The unit label starts 2u after the measured width of the speed digits.
            c.drawText("km/h", 6f * u + big.measureText(hud.kmh.toString()) + 2f * u, hh - 9f * u, small)

            // Chrono tour + meilleur tour
            c.drawRoundRect(RectF(3f * u, 3f * u, 62f * u, 21f * u), 3f * u, 3f * u, panel)
            val lapTxt = if (hud.lap > 0) "T${hud.lap}  ${Units.lap(hud.lapMs)}" else Units.lap(hud.lapMs)
            // apply changes the shared small Paint itself to 6u. Every later copy of it sets its
            // own text size.
            c.drawText(lapTxt, 6f * u, 11f * u, small.apply { textSize = 6f * u })
            best?.let {
                c.drawText("★ ${Units.lap(it)}", 6f * u, 18f * u, Paint(small).apply { textSize = 5f * u })
            }

            // Boule G, bas droite : cercles de graduation, repères des maxima
            // par sens et point rouge du G instantané.
            val cx = w - 19f * u; val cy = hh - 19f * u; val rr = 14f * u
            c.drawCircle(cx, cy, rr + 1.5f * u, panel)
            val ring = Paint().apply {
                color = Color.argb(160, 255, 255, 255); style = Paint.Style.STROKE
                strokeWidth = 0.4f * u; isAntiAlias = true
            }
            val faint = Paint(ring).apply { color = Color.argb(90, 255, 255, 255); strokeWidth = 0.25f * u }
            val tiny = Paint(small).apply { textSize = 2.6f * u; color = Color.argb(220, 255, 255, 255) }
            var gg = gs.step
            // Draws faint rings at each multiple of step below max. The 0.01 margin stops a ring
            // from landing on the outer rim. With max 1.3 and step 0.5, rings are drawn at 0.5 and
            // 1.0.
            while (gg < gs.max - 0.01f) { c.drawCircle(cx, cy, rr * gg / gs.max, faint); gg += gs.step }
            c.drawCircle(cx, cy, rr, ring)
            c.drawLine(cx - rr, cy, cx + rr, cy, faint)
            c.drawLine(cx, cy - rr, cx, cy + rr, faint)
            // String.format uses the default locale, so the decimal separator follows the device.
            c.drawText(String.format("%.1f G", gs.max), cx + rr * 0.72f, cy - rr * 0.72f, tiny)
            // Maxima atteints par sens (jaune, avec leur valeur)
            val msk = Paint(ring).apply { color = Color.rgb(255, 201, 74); strokeWidth = 0.6f * u }
            // Draws a tick across the axis at v scaled to the radius and clamped to the rim, plus
            // its value; values of 0.05 or below are skipped.
            fun mark(dx: Float, dy: Float, v: Float) {
                if (v <= 0.05f) return
                val k = (v / gs.max).coerceAtMost(1f) * rr
                val px = cx + dx * k; val py = cy + dy * k
                if (dx == 0f) c.drawLine(px - 1.2f * u, py, px + 1.2f * u, py, msk)
                else c.drawLine(px, py - 1.2f * u, px, py + 1.2f * u, msk)
                val txt = String.format("%.2f", v)
                val tw = tiny.measureText(txt)
                // Horizontal marks put their label outward from the centre; vertical marks put it
                // to the right of the tick.
                val tx = if (dx > 0) px + 0.8f * u else if (dx < 0) px - tw - 0.8f * u else px + 1.6f * u
                val ty = if (dy > 0) py + 3f * u else py - 0.8f * u
                c.drawText(txt, tx, ty, tiny)
            }
            // Canvas y grows downward, so acceleration is marked below the centre and braking
            // above it.
            mark(0f, 1f, gs.accel); mark(0f, -1f, gs.brake)
            mark(-1f, 0f, gs.left); mark(1f, 0f, gs.right)
            // Lateral G is clamped so the dot never leaves the ring.
            val gx = cx + (hud.gLat / gs.max).coerceIn(-1f, 1f) * rr
            val gy = cy + GSide.dy(hud.gLong / gs.max) * rr
            c.drawCircle(gx, gy, 1.6f * u, red)

            // Mini-carte, haut droite, trajet de la session + position
            if (t.size > 10) {
                // Only every fifth sample is used, both for the bounding box and for the drawn
                // path.
                val n = t.size; val step = 5
                // Starts from the opposite ends of the valid latitude and longitude ranges, so the
                // first sample replaces every bound.
                var mnLa = 90.0; var mxLa = -90.0; var mnLo = 180.0; var mxLo = -180.0
                for (i in (0 until n step step)) {
                    mnLa = min(mnLa, t.lat[i].toDouble()); mxLa = max(mxLa, t.lat[i].toDouble())
                    mnLo = min(mnLo, t.lon[i].toDouble()); mxLo = max(mxLo, t.lon[i].toDouble())
                }
                val mm = 26f * u
                val ox = w - mm - 4f * u; val oy = 4f * u
                // One scale for both axes keeps the track's proportions. The 1e-6 floor avoids
                // dividing by zero when every point shares a latitude or a longitude.
                val sl = min((mm) / (mxLo - mnLo).coerceAtLeast(1e-6), mm / (mxLa - mnLa).coerceAtLeast(1e-6))
                val tr = Paint().apply {
                    color = Color.argb(200, 255, 255, 255); strokeWidth = 0.5f * u; isAntiAlias = true
                }
                var px = 0f; var py = 0f
                for (i in (0 until n step step)) {
                    val x = (ox + (t.lon[i] - mnLo) * sl).toFloat()
                    // Latitude is flipped because canvas y grows downward.
                    val y = (oy + mm - (t.lat[i] - mnLa) * sl).toFloat()
                    // The first point only sets the pen position, since no segment ends there.
                    if (i > 0) c.drawLine(px, py, x, y, tr); px = x; py = y
                }
                // The marker uses the exact sample hud.i, so it can sit between the plotted
                // vertices.
                val cxx = (ox + (t.lon[hud.i] - mnLo) * sl).toFloat()
                val cyy = (oy + mm - (t.lat[hud.i] - mnLa) * sl).toFloat()
                c.drawCircle(cxx, cyy, 1.5f * u, red)
            }
        }

        // Conseils — bandes centrées en bas, au plus deux.
        tips.take(2).forEachIndexed { i, tip ->
            val y = hh - 4f * u - i * 6 * u
            val p = Paint(small).apply { textSize = 4f * u }
            val tw = p.measureText(tip)
            // The background pill is the measured text width plus 2u of padding on each side.
            c.drawRoundRect(RectF(w / 2f - tw / 2f - 2f * u, y - 4.5f * u,
                w / 2f + tw / 2f + 2f * u, y + 1.5f * u), 2f * u, 2f * u, panel)
            c.drawText(tip, w / 2f - tw / 2f, y, p)
        }
    }

    /** Dimensions d'affichage (rotation appliquée) du média. */
    fun size(ctx: Context, uri: Uri): Pair<Int, Int> = try {
        MediaMetadataRetriever().use { r ->
            r.setDataSource(ctx, uri)
            // Missing or non-numeric metadata falls back to 1920×1080, which is also the result on
            // any exception.
            val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 1920
            val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 1080
            val rot = r.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toIntOrNull() ?: 0
            // A rotation of 90 or 270 swaps the sides, so a clip recorded upright reports portrait
            // dimensions.
            if (rot == 90 || rot == 270) h to w else w to h
        }
    } catch (_: Exception) { 1920 to 1080 }

    /** Taille de la source en octets, null si inconnue. */
    fun sizeOf(ctx: Context, uri: Uri): Long? = try {
        // Null when the query returns no cursor or no row, when the column is null, or when it
        // throws.
        ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
    } catch (_: Exception) { null }

    /** Publie la vidéo dans la galerie (Movies/PitBox) et supprime le fichier temporaire. */
    fun publish(ctx: Context, f: File): Uri? {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // MediaStore's RELATIVE_PATH column exists from Android 10 (API 29).
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/PitBox")
            }
            val uri = ctx.contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values
            ) ?: return null
            try {
                // A null output stream is turned into an IOException so the inserted row is
                // removed below.
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(f).use { it.copyTo(out) }
                } ?: throw java.io.IOException(uri.toString())
            } catch (e: Exception) {
                // Removes the half-written gallery entry, then rethrows to the outer catch, which
                // logs and returns null. The source file is kept in that case.
                ctx.contentResolver.delete(uri, null, null)
                throw e
            }
            // The file is deleted only after a full copy; the result of delete is ignored.
            f.delete()
            uri
        } catch (e: Exception) {
            RunLog.e("video", "Vidéo impossible à enregistrer dans Films", e)
            null
        }
    }
}
