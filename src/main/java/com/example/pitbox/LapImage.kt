package com.example.pitbox

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.FileNotFoundException
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import androidx.compose.foundation.Canvas as ComposeCanvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Générateur de l'image du meilleur tour (1080×1350, portrait) : layout d'items éditables
 *  (position, taille, couleur), rendu Canvas et export PNG. */
object LapImage {
    const val W = 1080
    const val H = 1350
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val GREY = 0xFFAAAAB4.toInt()

    val IDS = listOf("l_title", "l_sub", "l_label", "l_time", "l_sectors", "l_map", "l_names", "l_logo")
    /**
     * Width-to-height ratio of each item box.
     */
    fun aspect(id: String) = when (id) { "l_title" -> 11f; "l_sub" -> 20f; "l_label" -> 14f; "l_time" -> 4.4f; "l_sectors" -> 6.4f; "l_map" -> 2.09f; "l_names" -> 12f; "l_logo" -> 4f; else -> 4f }

    fun defaults() = listOf(
        HudItem("l_title", true, 0.056f, 0.044f, 0.89f, WHITE),
        HudItem("l_sub", true, 0.056f, 0.100f, 0.89f, GREY),
        HudItem("l_label", true, 0.056f, 0.180f, 0.60f, GREY),
        HudItem("l_time", true, 0.056f, 0.200f, 0.89f, WHITE),
        HudItem("l_sectors", true, 0.056f, 0.363f, 0.89f, WHITE),
        HudItem("l_map", true, 0.056f, 0.511f, 0.89f, 0xFFE53935.toInt()),
        HudItem("l_names", true, 0.056f, 0.889f, 0.60f, GREY),
        HudItem("l_logo", true, 0.620f, 0.925f, 0.32f, WHITE)
    )

    /**
     * Returns left, top, right, bottom in pixels. Height is width / aspect, so l_time at 0.89 ×
     * 1080 = 961.2 wide is about 218.5 tall.
     */
    fun rect(it: HudItem, w: Float, h: Float): FloatArray {
        val mainW = it.size * w
        return floatArrayOf(it.x * w, it.y * h, it.x * w + mainW, it.y * h + mainW / aspect(it.id))
    }

    /**
     * Items are searched in reverse because the last one drawn is on top. Disabled items never
     * match. Returns null if nothing is hit.
     */
    fun hit(items: List<HudItem>, px: Float, py: Float, w: Float, h: Float): String? =
        items.asReversed().firstOrNull { item ->
            item.on && rect(item, w, h).let { px >= it[0] && px <= it[2] && py >= it[1] && py <= it[3] }
        }?.id

    fun move(it: HudItem, dx: Float, dy: Float, zoom: Float, canvas: Float = 0.8f): HudItem {
        val s = (it.size * zoom).coerceIn(0.08f, 1f)
        // Size is clamped to 0.08..1 first, so the x and y limits below use the new size. hFrac
        // converts height from a fraction of the width into a fraction of the height. The default
        // 0.8 is 1080/1350, so l_time at 0.89 gives 0.89 / 4.4 × 0.8 ≈ 0.162, which limits y to
        // 0.838.
        val hFrac = s / aspect(it.id) * canvas
        return it.copy(
            x = (it.x + dx).coerceIn(0f, 1f - s),
            y = (it.y + dy).coerceIn(0f, (1f - hFrac).coerceAtLeast(0f)),
            size = s
        )
    }

    fun toJson(items: List<HudItem>): String = HudLayout.toJson(items)

    /**
     * Invalid JSON or an empty result falls back to defaults(). A missing "s" becomes 0.5, and a
     * missing "c" becomes white.
     */
    fun fromJson(s: String): List<HudItem> = runCatching {
        val arr = JSONArray(s)
        val loaded = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            HudItem(o.getString("id"), o.optBoolean("on"), o.optDouble("x").toFloat(), o.optDouble("y").toFloat(),
                o.optDouble("s", 0.5).toFloat(), o.optInt("c", WHITE))
        }.filter { it.id in IDS }.distinctBy { it.id }
        // Unknown ids are dropped and duplicates keep their first entry. Any missing id is
        // appended from defaults. Saved order is kept, and that order sets both draw and hit
        // order.
        loaded + defaults().filter { d -> loaded.none { it.id == d.id } }
    }.getOrNull()
        .takeUnless { it.isNullOrEmpty() }
        ?: defaults()

    var layout: List<HudItem>
        get() = fromJson(Prefs.str("lapimg_layout", ""))
        set(v) = Prefs.putStr("lapimg_layout", toJson(v))

    class Texts(val title: String, val sub: String, val label: String, val time: String, val names: String, val logo: String, val sector: String)

    fun texts(ctx: Context, s: TrackSession, hs: HudSession?): Texts {
        val lc = AppLocale.wrap(ctx)
        val day = Repo.day(s.dayId)
        val track = day?.track?.takeIf { it.isNotBlank() } ?: lc.getString(R.string.app_name)
        val date = day?.date ?: ""
        return Texts(
            track,
            lc.getString(R.string.lap_img_sub, date, s.number),
            lc.getString(R.string.lap_img_best),
            s.bestLap?.let { Units.lap(it) } ?: "–",
            listOf(hs?.driver ?: "", hs?.car ?: "").filter { it.isNotBlank() }.joinToString(" · "),
            lc.getString(R.string.app_name),
            lc.getString(R.string.hud_sector)
        )
    }

    fun draw(c: Canvas, w: Float, h: Float, items: List<HudItem>, tx: Texts, hs: HudSession?) {
        c.drawColor(Color.rgb(18, 18, 22))
        for (item in items) {
            if (!item.on) continue
            val r = rect(item, w, h).let { RectF(it[0], it[1], it[2], it[3]) }
            when (item.id) {
                "l_logo" -> Modern.brand(c, r.left, r.centerY(), r.height() * 0.8f, item.color, tx.logo, r.width())
                "l_sectors" -> sectors(c, r, item, tx, hs)
                "l_map" -> map(c, r, item, hs)
                else -> {
                    val s = when (item.id) { "l_title" -> tx.title; "l_sub" -> tx.sub; "l_label" -> tx.label; "l_time" -> tx.time; else -> tx.names }
                    if (s.isNotBlank()) {
                        val p = Paint().apply { color = item.color; isAntiAlias = true; textSize = r.height() * 0.78f; typeface = when (item.id) { "l_time" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); "l_title" -> Typeface.DEFAULT_BOLD; else -> Typeface.DEFAULT } }
                        val tw = p.measureText(s)
                        // Text only ever shrinks to fit the box width. The baseline sits at 80% of
                        // the box height.
                        if (tw > r.width()) p.textSize *= r.width() / tw
                        c.drawText(s, r.left, r.top + r.height() * 0.8f, p)
                    }
                }
            }
        }
    }

    private fun sectors(c: Canvas, box: RectF, item: HudItem, tx: Texts, hs: HudSession?) {
        // Nothing is drawn without a reference lap.
        val ref = hs?.ref ?: return
        val sec = RaceAnalysis.sectors(ref)
        val gap = box.width() * 0.025f
        // With 3 sectors in a 961.2 px box, the gap is 24.03 and each cell is (961.2 − 48.06) / 3
        // ≈ 304.4.
        val cwidth = (box.width() - gap * (sec.size - 1)) / sec.size
        for (i in sec.indices) {
            val d = sec[i]
            // Day best is compared as the smaller of the day and session bests.
            val col = SectorColor.of(d, hs.sessBest?.get(i), hs.dayBest?.let { minOf(it[i], hs.sessBest?.get(i) ?: it[i]) })
            val bx = box.left + i * (cwidth + gap)
            val r = RectF(bx, box.top, bx + cwidth, box.bottom)
            c.drawRoundRect(r, box.height() * 0.16f, box.height() * 0.16f, Paint().apply { color = SectorColor.rgb(col); isAntiAlias = true })
            val p = Paint().apply { color = 0xFF000000.toInt(); isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD; textSize = box.height() * 0.23f }
            c.drawText(String.format(tx.sector, i + 1), bx + cwidth * 0.08f, box.top + box.height() * 0.33f, p)
            p.textSize = box.height() * 0.37f
            p.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            val txt = String.format("%.2f", d)
            val tw = p.measureText(txt)
            if (tw > cwidth * 0.84f) p.textSize *= cwidth * 0.84f / tw
            c.drawText(txt, bx + cwidth * 0.08f, box.top + box.height() * 0.83f, p)
        }
    }

    private fun map(c: Canvas, box: RectF, item: HudItem, hs: HudSession?) {
        val t = hs?.t ?: return
        // With 10 points or fewer, no map is drawn.
        if (t.size <= 10) return
        var minLa = 90.0; var maxLa = -90.0; var minLo = 180.0; var maxLo = -180.0
        // Bounds are taken from every 5th point only, which is the same sampling the grey trace
        // uses.
        for (k in 0 until t.size step 5) {
            minLa = min(minLa, t.lat[k]); maxLa = max(maxLa, t.lat[k])
            minLo = min(minLo, t.lon[k]); maxLo = max(maxLo, t.lon[k])
        }
        val kx = cos(Math.toRadians((minLa + maxLa) / 2))
        // Longitude is multiplied by cos(mid-latitude) so east-west and north-south distances
        // share one scale. The 1e-6 floor stops a division by zero when all points share a
        // latitude or a longitude.
        val sc = min(box.width() / ((maxLo - minLo) * kx).coerceAtLeast(1e-6), box.height() / (maxLa - minLa).coerceAtLeast(1e-6))
        val ox = box.centerX() - ((maxLo - minLo) * kx * sc / 2).toFloat()
        // Screen y grows downward, so latitude is subtracted from the bottom of the centred box.
        val oy = box.centerY() + ((maxLa - minLa) * sc / 2).toFloat()
        fun px(j: Int) = (ox + (t.lon[j] - minLo) * kx * sc).toFloat()
        fun py(j: Int) = (oy - (t.lat[j] - minLa) * sc).toFloat()
        val wd = box.width() / 160f
        val all = Paint().apply { color = Color.rgb(80, 80, 90); strokeWidth = wd; isAntiAlias = true }
        for (j in 5 until t.size step 5) c.drawLine(px(j - 5), py(j - 5), px(j), py(j), all)
        hs.ref?.let { r ->
            val p = Paint().apply { color = item.color; strokeWidth = wd * 1.5f; isAntiAlias = true; strokeCap = Paint.Cap.ROUND }
            // The reference lap's index span is drawn over the grey trace in the item colour,
            // every 3rd point.
            for (j in r.first + 3 until r.first + r.size step 3) c.drawLine(px(j - 3), py(j - 3), px(j), py(j), p)
        }
    }

    @Throws(FileNotFoundException::class)
    fun make(ctx: Context, s: TrackSession, hs: HudSession): Uri? {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp), W.toFloat(), H.toFloat(), layout, texts(ctx, s, hs), hs)
        val day = Repo.day(s.dayId)
        val resolver = ctx.contentResolver
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "PitBox-${day?.date ?: "tour"}-S${s.number}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PitBox")
        }
        // Returns null if MediaStore refuses the entry.
        val uri = resolver.insert(collection, values) ?: return null
        resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        RunLog.i("video", "Image du meilleur tour créée (session ${s.number})")
        return uri
    }

    fun share(ctx: Context, uri: Uri) {
        // The read grant lets the receiving app open the content URI.
        val i = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK allows starting from a non-Activity context.
        ctx.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
fun LapImageEditor(s: TrackSession, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Working copy of the layout. LapImage.layout is written only by Done, so Cancel or dismissing
    // the dialog drops every edit made here.
    var items by remember { mutableStateOf(LapImage.layout) }
    var sel by remember { mutableStateOf<String?>(null) }
    var hs by remember { mutableStateOf<HudSession?>(null) }
    // HUD data is built off the main thread and rebuilt when the session id changes. A failure
    // leaves hs null, and the preview is still drawn with null data.
    LaunchedEffect(s.id) {
        hs = withContext(Dispatchers.IO) {
            runCatching { HudData.build(ctx, s) }.getOrNull()
        }
    }
    // Recomputed once hs arrives, so the preview texts switch from the null-data version to the
    // built one.
    val tx = remember(hs) { LapImage.texts(ctx, s, hs) }
    // width / height of the preview canvas
    val ratio = 0.8f

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.limg_edit_title),
                        modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) }
                    TextButton(onClick = { LapImage.layout = items; onClose() }) {
                        Text(stringResource(R.string.done))
                    }
                }
                HintText(stringResource(R.string.hud_edit_hint))
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    val maxW = maxWidth
                    val maxH = maxHeight
                    // Largest canvas with width/height = ratio that fits the box. For example,
                    // 400x600 dp gives height min(600, 500) = 500 and width 400. A 400x300 dp box
                    // gives 300 by 240.
                    val canvasH = minOf(maxH, maxW / ratio)
                    val canvasW = canvasH * ratio
                    val density = LocalDensity.current
                    val canvasWPx = with(density) { canvasW.toPx() }
                    val canvasHPx = with(density) { canvasH.toPx() }
                    ComposeCanvas(
                        Modifier
                            .size(canvasW, canvasH)
                            .pointerInput(canvasWPx, canvasHPx) {
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    // A touched element is raised to the top of the layout. A
                                    // touch on empty space clears the selection and ends this
                                    // gesture at the next line.
                                    val hitId = LapImage.hit(items, down.position.x, down.position.y, canvasWPx, canvasHPx)
                                    if (hitId != null) items = HudLayout.toTop(items, hitId)
                                    sel = hitId
                                    val id = sel ?: return@awaitEachGesture
                                    while (true) {
                                        val e = awaitPointerEvent()
                                        // The drag lasts until every pointer is lifted.
                                        if (e.changes.none { it.pressed }) break
                                        val pan = e.calculatePan()
                                        val zoom = e.calculateZoom()
                                        if (pan != Offset.Zero || zoom != 1f) {
                                            items = HudEdit.update(items, id) {
                                                // Pan is turned into fractions of the canvas size,
                                                // so positions do not depend on the preview's size.
                                                // For example, 40 px on a 400 px wide canvas is 0.1.
                                                LapImage.move(it, pan.x / canvasWPx, pan.y / canvasHPx, zoom)
                                            }
                                            // Events are consumed only when they actually changed
                                            // the layout.
                                            e.changes.forEach { it.consume() }
                                        }
                                    }
                                }
                            },
                    ) {
                        // Elements are drawn first so the selection outline lands on top of them.
                        LapImage.draw(drawContext.canvas.nativeCanvas, size.width, size.height, items, tx, hs)
                        val e = items.find { it.id == sel }
                        if (e != null) {
                            // r holds left, top, right, bottom in pixels, so the outline size is
                            // right minus left and bottom minus top.
                            val r = LapImage.rect(e, size.width, size.height)
                            drawRect(
                                color = ComposeColor(0xFFFFC107),
                                topLeft = Offset(r[0], r[1]),
                                size = Size(r[2] - r[0], r[3] - r[1]),
                                style = Stroke(width = 4f),
                            )
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (id in LapImage.IDS) {
                        // Every id in LapImage.IDS must have an entry in items, or first throws.
                        val e = items.first { it.id == id }
                        FilterChip(
                            selected = sel == id,
                            onClick = { sel = id; items = HudLayout.toTop(items, id) },
                            label = {
                                Text((if (e.on) "● " else "○ ") + stringResource(limgName(id)))
                            },
                        )
                    }
                }
                // Show and color controls appear only while an element is selected.
                val e = items.find { it.id == sel }
                if (e != null) {
                    SwitchRow(stringResource(R.string.hud_shown), e.on, { v ->
                        items = HudEdit.update(items, e.id) { it.copy(on = v) }
                    })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (c in HudEdit.COLORS) {
                            val sel2 = e.color == c
                            Box(
                                Modifier
                                    .size(30.dp)
                                    .clip(CircleShape)
                                    .background(ComposeColor(c))
                                    .border(
                                        if (sel2) 3.dp else 1.dp,
                                        if (sel2) MaterialTheme.colorScheme.primary else ComposeColor.Gray,
                                        CircleShape,
                                    )
                                    .clickable {
                                        items = HudEdit.update(items, e.id) { it.copy(color = c) }
                                    },
                            )
                        }
                    }
                }
                // Reset replaces only the working copy. Done is still needed to store it.
                TextButton(onClick = { items = LapImage.defaults() }) {
                    Text(stringResource(R.string.limg_reset))
                }
            }
        }
    }
}

/**
 * Any id not listed here gets the logo name.
 */
fun limgName(id: String) = when (id) {
    "l_sectors" -> R.string.limg_sectors
    "l_time" -> R.string.limg_time
    "l_label" -> R.string.limg_label
    "l_names" -> R.string.limg_names
    "l_title" -> R.string.limg_title
    "l_map" -> R.string.limg_map
    "l_sub" -> R.string.limg_sub
    else -> R.string.limg_logo
}
