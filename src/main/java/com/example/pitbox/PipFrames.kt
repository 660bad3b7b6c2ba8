/*
 * Decodes a secondary video on demand and returns the latest frame at a requested time, shrunk to
 * about outW pixels wide. The first call to at opens the extractor and decoder once. Each later
 * call keeps decoding forward from where the previous one stopped, because nothing seeks back, so
 * times should be requested in increasing order. Decoded YUV frames become ARGB bitmaps in
 * toBitmap, and draw or drawItem paint them turned by the track's rotation. close frees the
 * decoder and the extractor.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

/**
 * Fournit, sur demande de l'export, l'image de la vidéo secondaire à un instant donné.
 * On décode la petite vidéo avec MediaCodec, puis on conserve la dernière image ≤ cible.
 */
class PipFrames(private val ctx: Context, private val uri: Uri, private val outW: Int) {

    private var ex: MediaExtractor? = null
    private var codec: MediaCodec? = null
    private var inEos = false
    private var eos = false
    /**
     * Timestamp of the last output buffer, even one that was not converted. The decode loop stops
     * once this reaches the target.
     */
    private var lastPts = Long.MIN_VALUE
    /**
     * Kept across calls and returned until a newer frame replaces it.
     */
    private var last: Bitmap? = null
    private var started = false
    /**
     * Once set, at always returns null, and open is not retried.
     */
    private var failed = false

    var rotation = 0; private set
    var ratio = 16f / 9f; private set

    private fun open(startUs: Long) {
        // Set before any work, so a failed open is never attempted again.
        started = true
        runCatching {
            val e = MediaExtractor().apply { setDataSource(ctx, uri, null) }
            val ti = (0 until e.trackCount).firstOrNull {
                e.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: run { failed = true; e.release(); return }
            e.selectTrack(ti)
            ex = e
            val f = e.getTrackFormat(ti)
            rotation = if (f.containsKey(MediaFormat.KEY_ROTATION)) f.getInteger(MediaFormat.KEY_ROTATION) else 0
            val w = f.getInteger(MediaFormat.KEY_WIDTH); val h = f.getInteger(MediaFormat.KEY_HEIGHT)
            // Width over height as displayed. For example, 1920×1080 with rotation 90 gives
            // 1080/1920 = 0.5625.
            ratio = if (rotation % 180 == 0) w.toFloat() / h else h.toFloat() / w
            // Decoding restarts at the previous sync frame. Frames before startUs are then decoded
            // but mostly skipped by the 50 ms window below.
            if (startUs > 0) e.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Flexible YUV 4:2:0 yields the three planes that toBitmap reads through
            // getOutputImage.
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            val c = MediaCodec.createDecoderByType(f.getString(MediaFormat.KEY_MIME)!!)
            codec = c
            c.configure(f, null, null, 0); c.start()
        }.onFailure {
            failed = true
            RunLog.w("video", "Petite vidéo illisible : ${it.javaClass.simpleName}")
        }
    }

    /** Image (réduite à environ outW de large) de la petite vidéo à ce µs principal. Null si indisponible. */
    fun at(us: Long): Bitmap? {
        if (us < 0) return null
        if (!started) open(us)
        if (failed) return null
        val c = codec ?: return null
        val e = ex ?: return null
        val info = MediaCodec.BufferInfo()
        var guard = 0
        // The guard caps one call at 400 rounds, each waiting up to 5 ms for input and 5 ms for
        // output. A call therefore returns, possibly with an older frame, even when the target is
        // not reached.
        while (!eos && lastPts < us && guard++ < 400) {
            if (!inEos) {
                val i = c.dequeueInputBuffer(5_000L)
                if (i >= 0) {
                    val buf = c.getInputBuffer(i)!!
                    val n = e.readSampleData(buf, 0)
                    if (n < 0) {
                        c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inEos = true
                    } else {
                        c.queueInputBuffer(i, 0, n, e.sampleTime, 0)
                        e.advance()
                    }
                }
            }
            val o = c.dequeueOutputBuffer(info, 5_000L)
            if (o >= 0) {
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                // Only frames within 50 ms before the target are converted. For a target of
                // 1,000,000 µs, a frame at 940,000 is skipped and one at 960,000 is kept.
                if (info.size > 0 && info.presentationTimeUs + 50_000L >= us) {
                    runCatching {
                        // If conversion throws, the previous bitmap stays in place.
                        c.getOutputImage(o)?.use { img -> last = toBitmap(img) }
                    }
                }
                lastPts = info.presentationTimeUs
                c.releaseOutputBuffer(o, false)
            }
        }
        // Plus de 200 ms après la dernière image de la vidéo terminée : rien (null). Sinon la dernière image décodée.
        return if (eos && us > lastPts + 200_000L) null else last
    }

    /** YUV 4:2:0 → ARGB réduit à environ outW de large. */
    private fun toBitmap(img: Image): Bitmap {
        val sw = img.width; val sh = img.height
        // This is an integer subsampling step, so the output width is only near outW. For 1920
        // wide, outW 480 gives step 4 and width 480, while outW 500 gives step 3 and width 640.
        val step = (sw / outW.coerceAtLeast(1)).coerceAtLeast(1)
        val ow = sw / step; val oh = sh / step
        val y = img.planes[0]; val u = img.planes[1]; val v = img.planes[2]
        val yb = y.buffer; val ub = u.buffer; val vb = v.buffer
        val px = IntArray(ow * oh)
        for (j in 0 until oh) {
            val sy = j * step
            for (i in 0 until ow) {
                val sx = i * step
                val yy = (yb[sy * y.rowStride + sx * y.pixelStride].toInt() and 0xFF) - 16
                // Chroma planes are half resolution, so they are read at sy/2 and sx/2.
                val ci = (sy / 2) * u.rowStride + (sx / 2) * u.pixelStride
                val cu = (ub[ci].toInt() and 0xFF) - 128
                val cv = (vb[(sy / 2) * v.rowStride + (sx / 2) * v.pixelStride].toInt() and 0xFF) - 128
                // Limited-range BT.601 coefficients are used, with each channel clamped to 0..255.
                val r = (1.164f * yy + 1.596f * cv).toInt().coerceIn(0, 255)
                val g = (1.164f * yy - 0.392f * cu - 0.813f * cv).toInt().coerceIn(0, 255)
                val b = (1.164f * yy + 2.017f * cu).toInt().coerceIn(0, 255)
                px[j * ow + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bm = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        bm.setPixels(px, 0, ow, 0, 0, ow, oh)
        return bm
    }

    /** Dessine l'image secondaire, tournée selon sa rotation et étirée dans le rectangle demandé, avec un liseré blanc. */
    fun draw(c: Canvas, bm: Bitmap, r: RectF) {
        val m = Matrix()
        val bw = bm.width.toFloat(); val bh = bm.height.toFloat()
        // Centering the bitmap on the origin makes the rotation turn about its middle. The scale
        // then uses the rotated size, so a 100×200 frame at 90° counts as 200×100.
        m.postTranslate(-bw / 2f, -bh / 2f)
        m.postRotate(rotation.toFloat())
        val rw = if (rotation % 180 == 0) bw else bh
        val rh = if (rotation % 180 == 0) bh else bw
        m.postScale(r.width() / rw, r.height() / rh)
        m.postTranslate(r.centerX(), r.centerY())
        // A white rectangle 3 px larger on each side is drawn first, and the bitmap then covers
        // its inside, leaving a border.
        c.drawRect(RectF(r.left - 3f, r.top - 3f, r.right + 3f, r.bottom + 3f), Paint().apply { color = Color.WHITE })
        c.drawBitmap(bm, m, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    /** Dessine un cadre image/vidéo recadré (zoom + décalage) et orienté droit dans [r]. */
    @Suppress("unused")
    fun drawItem(c: Canvas, bm: Bitmap, r: RectF, it: HudItem) = PipPlace.drawCropped(c, PipPlace.upright(bm, rotation), r, it)

    fun close() {
        // Each release step is wrapped on its own, so a failing stop does not skip release. After
        // close, at returns null because started stays true.
        runCatching { codec?.stop() }; runCatching { codec?.release() }; runCatching { ex?.release() }
        codec = null; ex = null
    }
}
