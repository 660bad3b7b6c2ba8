package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.Effect
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.SpeedChangingAudioProcessor
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import com.google.common.collect.ImmutableList
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Montage = sestřih + přechody + overlay + změna rychlosti přes Media3 Transformer.
 */
@OptIn(UnstableApi::class)
object Montage {

    const val FADE_MS = 900L

    const val INTRO_MS = 3500L

    /** Id boxů úvodní karty. */
    val INTRO_IDS = listOf("i_title", "i_date", "i_map", "i_driver", "i_car", "i_best", "i_count")

    /** Okna záznamu (clip-relativní ms) pro vybraná kola s okraji, překrývající se okna sloučená. */
    fun lapWindows(hs: HudSession, startMs: Long, laps: Collection<Int>, margin: Long = 1000L): List<Pair<Long, Long>> {
        val ls = laps.sorted()
        return merge(ls.mapIndexedNotNull { i, lap ->
            val tr = hs.traces[lap] ?: return@mapIndexedNotNull null
            // Trace indices are clamped into the time array, so an out-of-range trace never
            // throws.
            val s = hs.t.t[tr.first.coerceIn(0, hs.t.size - 1)] - startMs
            val e = hs.t.t[(tr.first + tr.size - 1).coerceIn(0, hs.t.size - 1)] - startMs
            // Laps are sorted, so i == 0 is the lowest lap and the last index is the highest.
            // Those two take 3990 and INTRO_MS in place of margin.
            VideoCut.window(s, e,
                if (i == ls.size - 1) INTRO_MS else margin,
                if (i == 0) 3990L else margin)
        })
    }

    fun merge(w: List<Pair<Long, Long>>): List<Pair<Long, Long>> = buildList<Pair<Long, Long>> {
        for (p in w.sortedBy { it.first }) {
            val last = lastOrNull()
            // Windows that overlap or touch are joined; (0,5000) and (4000,9000) become (0,9000).
            if (last != null && p.first <= last.second) set(size - 1, last.first to maxOf(last.second, p.second))
            else add(p)
        }
    }

    /** Černý fade multiplicator pro položku dlouhou [len]ms: 1→0 při fadeIn, 0→1 při fadeOut. */
    fun fadeAlpha(rel: Long, len: Long, fadeIn: Boolean, fadeOut: Boolean, fade: Long = FADE_MS): Int {
        // The fade is capped at a third of the item so fade-in and fade-out never overlap, and is
        // at least 1 so the division cannot be by zero. For len 1500, f is 500; rel 250 with
        // fadeIn gives alpha 0.5, which is 127.
        val f = minOf(fade, len / 3).coerceAtLeast(1L)
        var a = 0f
        if (fadeIn && rel < f) a = maxOf(a, 1f - rel / f.toFloat())
        if (fadeOut && rel > len - f) a = maxOf(a, ((rel - (len - f)) / f.toFloat()).coerceAtMost(1f))
        return (a.coerceIn(0f, 1f) * 255).toInt()
    }

    /** ISO datum "YYYY-MM-DD" → "DD.MM.YYYY". */
    fun dateText(iso: String) = iso.split("-").let { if (it.size == 3) "${it[2]}.${it[1]}.${it[0]}" else iso }

    /** Délka zdrojového videa v ms z metadat, při selhání null. */
    fun durationMs(ctx: Context, u: Uri): Long? = runCatching {
        // A missing, unparsable or non-positive duration gives null.
        MediaMetadataRetriever().use { it.setDataSource(ctx, u); it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() }
    }.getOrNull()?.takeIf { it > 0 }

    /**
     * Sestaví composition: volitelná úvodní karta (PNG, [INTRO_MS]) na začátku, pak úseky videa
     * s overlayem z [draw]; při [fade] černé prolínání. Výstup w×h.
     * [speedOf]: pro úsek začínající na tomto ms vrátí SpeedProvider (zpomalení/zrychlení).
     */
    fun composition(ctx: Context, u: Uri, w: Int, h: Int, pieces: List<Pair<Long, Long>>,
                    fade: Boolean, intro: Bitmap?, bufs: Array<Bitmap>,
                    introCountItem: HudItem? = null,
                    speedOf: (Long) -> SpeedProvider? = { _ -> null },
                    draw: (start: Long, rel: Long, bmp: Bitmap) -> Unit): Composition {
        val presentation = Presentation.createForWidthAndHeight(w, h, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP)
        val items = mutableListOf<EditedMediaItem>()
        val flip = intArrayOf(0)   // střídá dva buffery overlaye

        intro?.let {   // úvodní karta je vždy první
            // The bitmap is recycled once it is written as a PNG, so the caller must not use it
            // afterwards. The fixed file name overwrites the previous intro.
            val png = File(ctx.cacheDir, "pitbox_intro.png").apply { outputStream().use { s -> it.compress(Bitmap.CompressFormat.PNG, 100, s) }; it.recycle() }
            val item = MediaItem.Builder().setUri(Uri.fromFile(png)).setImageDurationMs(INTRO_MS).build()
            val count = introCountItem?.let { ci ->
                { rel: Long, bmp: Bitmap ->
                    bmp.eraseColor(Color.TRANSPARENT)
                    val f = introCount(rel)
                    if (f != null) {
                        val (l, t, r, b) = rect(ci, w.toFloat(), h.toFloat())
                        IntroRender.count(Canvas(bmp), RectF(l, t, r, b), f, ci.color)
                    }
                } }
            // An image item needs a frame rate to produce video frames; at 30 fps, INTRO_MS gives
            // 105 frames.
            items += EditedMediaItem.Builder(item).setFrameRate(30)
                .setEffects(effects(presentation, overlay(flip, bufs, fade, INTRO_MS, false, true, count))).build()
        }
        pieces.forEach { (ns, ne) ->
            val m = MediaItem.Builder().setUri(u)
                .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(ns).setEndPositionMs(ne).build()).build()
            val oe = overlay(flip, bufs, fade, ne - ns, true, true) { rel, bmp -> draw(ns, rel, bmp) }
            items += EditedMediaItem.Builder(m).setEffects(effects(presentation, oe, speedOf(ns))).build()
        }
        // Forces an audio track into the output, even though the intro image item has no audio. The sequence names
        // its tracks, as the media3 in use requires of one whose audio is forced.
        return Composition.Builder(EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO))
            .addItems(items).build()).experimentalSetForceAudioTrack(true).build()
    }

    /** Overlay se dvěma střídanými buffery.
     *  [body]=null → jen prázdný průhledný rám + případný fade. */
    private fun overlay(flip: IntArray, bufs: Array<Bitmap>, fade: Boolean, len: Long, fadeIn: Boolean, fadeOut: Boolean,
                        body: ((Long, Bitmap) -> Unit)?) = object : BitmapOverlay() {
        var base = -1L
        override fun getBitmap(presentationTimeUs: Long): Bitmap {
            // The first presentation time this overlay sees becomes zero, so rel is in ms from the
            // item's own first frame.
            if (base < 0) base = presentationTimeUs
            val rel = (presentationTimeUs - base) / 1000
            // Flips between the two buffers on every frame. Flip is shared by all items, so
            // consecutive frames never draw into the same bitmap, even across an item boundary.
            flip[0] = 1 - flip[0]
            val bmp = bufs[flip[0]]
            if (body != null) body(rel, bmp) else bmp.eraseColor(Color.TRANSPARENT)
            val a = if (fade) fadeAlpha(rel, len, fadeIn, fadeOut) else 0
            if (a > 0) Canvas(bmp).drawColor(Color.argb(a, 0, 0, 0))
            return bmp
        }
    }

    /**
     * The same SpeedProvider drives both the audio processor and the video effect, keeping them in
     * step.
     */
    private fun effects(p: Presentation, o: BitmapOverlay, sp: SpeedProvider? = null) = Effects(
        if (sp != null) ImmutableList.of(SpeedChangingAudioProcessor(sp)) else ImmutableList.of(),
        if (sp != null) ImmutableList.of<Effect>(p, OverlayEffect(ImmutableList.of<TextureOverlay>(o)), SpeedChangeEffect(sp))
        else ImmutableList.of<Effect>(p, OverlayEffect(ImmutableList.of<TextureOverlay>(o))))

    // === Úvodní karta: jednotlivé boxy ==========================
    // x/y = levý horní roh, size = šířka (podíl), výška z poměru stran [aspect].

    /** Výchozí rozvržení úvodní karty. */
    fun introDefault(): List<HudItem> = listOf(
        HudItem("i_title", true, 0.08f, 0.10f, 0.84f),
        HudItem("i_date", true, 0.20f, 0.25f, 0.60f, 0xFFFFD54F.toInt()),
        HudItem("i_map", true, 0.07f, 0.42f, 0.27f),           // 1:1 box s mapou trati
        HudItem("i_driver", true, 0.42f, 0.46f, 0.50f),
        HudItem("i_car", true, 0.42f, 0.60f, 0.50f),
        HudItem("i_best", true, 0.42f, 0.74f, 0.50f, 0xFFAB47BC.toInt()),
        HudItem("i_count", false, 0.78f, 0.80f, 0.14f, 0xFFF5C518.toInt()),   // 1:1 odpočet nad videem
    )

    /** Odpočet (3, 2, 1) během posledních 3 s úvodu, jinak null. */
    fun introCount(relMs: Long, lenMs: Long = INTRO_MS): String? {
        val left = lenMs - relMs
        // Left 3000 through 2001 gives "3", 2000 through 1001 gives "2", and 1000 through 1 gives
        // "1". When nothing is left, or more than 3000 ms is left, the result is null.
        return if (left in 1..3000) ((left - 1) / 1000 + 1).toString() else null
    }

    /** Poměr stran boxu (w/h) — určuje výšku ze šířky. */
    fun aspect(id: String) = when (id) { "i_map", "i_count" -> 1f; "i_title" -> 7f; else -> 8f }

    fun introToJson(items: List<HudItem>) = JSONArray().apply {
        items.forEach { put(JSONObject().put("id", it.id).put("on", it.on)
            .put("x", it.x).put("y", it.y).put("s", it.size).put("c", it.color).put("f", it.font)) }
    }.toString()

    fun introFromJson(s: String): List<HudItem> = runCatching {
        val a = JSONArray(s)
        val byId = (0 until a.length()).map { a.getJSONObject(it) }.associate { o ->
            o.getString("id") to HudItem(o.getString("id"), o.optBoolean("on", true),
                o.optDouble("x").toFloat(), o.optDouble("y").toFloat(),
                o.optDouble("s", 0.5).toFloat(), o.optInt("c", Color.WHITE), o.optString("f", "sans"))
        }
        // The result always follows the default order with every default id present. Ids not in
        // the defaults are dropped, and any parse error falls back to the defaults.
        introDefault().map { byId[it.id] ?: it }   // chybějící boxy doplní z výchozích
    }.getOrElse { introDefault() }

    /** Texty úvodní karty podle id boxu. */
    fun introTexts(track: String, date: String, session: Int, driver: String, car: String,
                   best: Long?, bestLabel: String, sessionLabel: String): Map<String, String> = mapOf(
        "i_title" to track,
        "i_date" to listOf(date, String.format(sessionLabel, session)).filter { it.isNotBlank() }.joinToString(" · "),
        "i_driver" to driver, "i_car" to car,
        "i_best" to if (best != null) "$bestLabel ${Units.lap(best)}" else "",
    )

    /** Obdélník boxu v pixelech výstupního canvasu. */
    fun rect(it: HudItem, w: Float, h: Float): FloatArray {
        // Height comes from width; title size 0.84 on a 1920-wide canvas is 1612.8 × 230.4.
        val bw = it.size * w; val bh = bw / aspect(it.id)
        return floatArrayOf(it.x * w, it.y * h, it.x * w + bw, it.y * h + bh)
    }

    /** Id nejvrchnějšího zapnutého boxu pod bodem (v pixelech canvasu), jinak null. */
    fun hit(items: List<HudItem>, px: Float, py: Float, w: Float, h: Float): String? =
        items.asReversed().firstOrNull { it.on && rect(it, w, h).let { r -> px in r[0]..r[2] && py in r[1]..r[3] } }?.id

    /**
     * Posun/zoom v normalizovaných (x,y) s omezením na plochu; [canvas] = poměr stran výstupu (w/h).
     */
    fun move(it: HudItem, dx: Float, dy: Float, zoom: Float, canvas: Float = 16f / 9f): HudItem {
        val s = (it.size * zoom).coerceIn(0.05f, 0.95f)
        // The box height in pixels is s·w/aspect; divided by h, that is s/aspect·(w/h). For s 0.5,
        // aspect 8 and 16:9, this is about 0.111.
        val hFrac = s / aspect(it.id) * canvas   // výška boxu jako podíl výšky canvasu
        return it.copy(size = s,
            x = (it.x + dx).coerceIn(0f, 1f - s),
            y = (it.y + dy).coerceIn(0f, (1f - hFrac).coerceAtLeast(0f)))
    }
}
