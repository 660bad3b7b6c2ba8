/*
 * Shows a full-screen dialog for placing HUD modules on a grid. When there is a session, the video
 * frame and telemetry load in the background. The grid shape comes from the video's frame ratio or
 * from capActive. The tile list, selection and add cell are kept per shape. The canvas draws the
 * background, grid, live HUD preview and tile outlines, and the tap handler and the chips below
 * edit the same states. Done and the free-editor button both store the tiles under "cap|shape",
 * then pass on the HudItem list that DashTiles.toItems builds from them. sampleFrame supplies the
 * telemetry frame that the preview is drawn with.
 */
package com.example.pitbox

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tile editor of a HUD layout: the modules sit in the cells of a grid ([DashTiles]) chosen by the
 * capture shape [capActive] (for a [video], by the shape of its frame). A tap picks a tile, a tap
 * on a free cell moves it there or offers the modules to add (see [TileEditorTapHandler]). The
 * tiles are kept under [cap] and [onSave] gets the layout they give; [onFree] hands it to the
 * free editor instead.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TileEditorDialog(
    session: TrackSession?,
    cap: String,
    capActive: String,
    ratio: Float,
    items: List<HudItem>,
    onSave: (List<HudItem>) -> Unit,
    onDismiss: () -> Unit,
    video: Uri? = null,
    onFree: (List<HudItem>) -> Unit,
) {
    // ctx is also passed to the tap handler and used for messages in the chip callbacks.
    val ctx = LocalContext.current
    // Starts at the given ratio; loadTileMedia may replace it with the video frame's ratio, which
    // can change the shape and the canvas size.
    val ratioS = remember { mutableStateOf(ratio) }
    // Stays null until a frame is loaded; the canvas then draws a plain dark rectangle instead.
    val bg = remember { mutableStateOf<Bitmap?>(null) }
    // While null, sampleFrame gives fixed sample values and the HUD draws without a session.
    val hs = remember { mutableStateOf<HudSession?>(null) }
    // The video frame, its shape and the session's telemetry for the preview.
    LaunchedEffect(video, session?.id) {
        // Reloads when the video or the session id changes; without a session nothing loads and bg
        // and hs stay null.
        if (session != null) withContext(Dispatchers.IO) { loadTileMedia(video, ctx, ratioS, bg, session, hs) }
    }
    // For a video, the shape follows ratioS, so a loaded ratio may switch the grid after the first
    // frame.
    val shape = if (video != null) DashTiles.videoShape(ratioS.value) else capActive
    val g = DashTiles.grid(shape)
    // Each capture and shape pair has its own stored tile layout.
    val key = "$cap|$shape"
    // Rebuilt only when the shape changes, from the stored layout for key plus the current ratio
    // and items; a ratio change within the same shape keeps the edited tiles.
    val tiles = remember(shape) { mutableStateOf(DashTiles.start(g, DashTiles.stored(key), ratioS.value, items)) }
    // -1 means no tile is selected; getOrNull(-1) below then hides the tile controls.
    val sel = remember(shape) { mutableStateOf(-1) }
    // The (column, row) of the free cell waiting for a module choice, or null.
    val addAt = remember(shape) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Not keyed on shape, so a message outlives a shape change until it is cleared.
    val msg = remember { mutableStateOf<String?>(null) }
    // The modules draw in their preview style while the editor is open.
    DisposableEffect(Unit) {
        // The DisposableEffect result comes from TileEditorPreviewDisposer and runs when the
        // dialog leaves composition.
        Modern.setPreview(true)
        TileEditorPreviewDisposer()
    }
    val labels = remember { HudLabels.of(ctx) }
    // Recomputed only when the loaded session changes.
    val frame = remember(hs.value) { sampleFrame(hs.value) }
    // Rebuilt on every recomposition from the current tiles; Done and the free-editor button hand
    // over this same list.
    val preview = DashTiles.toItems(g, tiles.value, ratioS.value, items)
    // usePlatformDefaultWidth = false lets the dialog span the screen; with decorFitsSystemWindows
    // = false, safeDrawingPadding below keeps the content clear of the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.hud_edit), style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                    // Done stores the tiles before calling onSave; Cancel stores nothing.
                    TextButton(onClick = {
                        DashTiles.store(key, tiles.value)
                        onSave(preview)
                    }) { Text(stringResource(R.string.done)) }
                }
                HintText(stringResource(R.string.tiles_hint))
                BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The 0.1 floor keeps the divisions below finite for a zero or tiny ratio.
                    val r = ratioS.value.coerceAtLeast(0.1f)
                    val hMax = maxWidth * 1.2f
                    // The height is capped at 1.2 × width: with a width of 360 dp and a ratio of
                    // 16/9, 360/1.78 ≈ 202 dp fits, so the canvas is 360×202 dp. With a ratio of
                    // 9/16, 640 dp exceeds the 432 dp cap, so the canvas is 243×432 dp.
                    val wDp = if (maxWidth / r > hMax) hMax * r else maxWidth
                    val hDp = wDp / r
                    val dens = LocalDensity.current
                    Canvas(
                        Modifier.size(wDp, hDp).clip(RoundedCornerShape(10.dp))
                            .pointerInput(g, TileEditorTapHandler(g, ctx, msg, tiles, sel, addAt))
                    ) {
                        val b = bg.value
                        // The frame is stretched to the canvas size, which already has the frame's
                        // ratio.
                        if (b != null) drawImage(b.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                        else drawRect(Color(0xFF2B2B2B))
                        // Cells share the area inside the pad on both sides: with pad 0.05, 4
                        // columns and a width of 400 px, each cell is 0.9/4 × 400 = 90 px wide.
                        val cw = (1f - g.pad * 2f) / g.c * size.width
                        val ch = (1f - g.pad * 2f) / g.r * size.height
                        // The grid: free cells outlined, the reserved road cells shaded.
                        for (x in 0 until g.c) for (y in 0 until g.r) {
                            // Cells start after the pad, the same origin that the add-cell outline
                            // uses below.
                            val o = Offset(g.pad * size.width + x * cw, g.pad * size.height + y * ch)
                            if (DashTiles.isRoad(g, x, y)) drawRect(Color(0x33000000), o, Size(cw, ch))
                            else drawRect(Color(0x40FFFFFF), o, Size(cw, ch), style = Stroke(1f))
                        }
                        // The HUD preview draws over the grid, and the tile outlines come after it
                        // so they stay visible on top.
                        HudRender.draw(drawContext.canvas.nativeCanvas, size.width, size.height, preview, frame,
                            hs.value, labels, listOf(ctx.getString(R.string.hud_tip_sample)))
                        // Each rect is [x, y, w, h] as fractions of the canvas, scaled here to
                        // pixels.
                        tiles.value.forEachIndexed { i, t ->
                            val f = DashTiles.rect(g, t)
                            // The selected tile gets a thicker amber outline; the others get a
                            // thin white one.
                            drawRect(if (i == sel.value) Color(0xFFFFC107) else Color(0x99FFFFFF),
                                Offset(f[0] * size.width, f[1] * size.height), Size(f[2] * size.width, f[3] * size.height),
                                style = Stroke(if (i == sel.value) 4f else 1.5f))
                        }
                        // The free cell picked for adding gets a cyan outline.
                        addAt.value?.let { (x, y) ->
                            drawRect(Color(0xFF00E5FF), Offset(g.pad * size.width + x * cw, g.pad * size.height + y * ch),
                                Size(cw, ch), style = Stroke(3f))
                        }
                    }
                }
                // Messages come from the chips below and from the tap handler.
                msg.value?.let { HintText(it) }
                val cur = tiles.value.getOrNull(sel.value)
                if (cur != null) {
                    Text(stringResource(hudName(cur.id)), fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip is shown selected when its size equals the tile's current size.
                        for ((w, h) in DashTiles.sizes(cur.id, g)) {
                            // A resize either returns the new tiles or none; with none, the
                            // message names the blocking module when DashTiles reports one and
                            // otherwise says the tile cannot move.
                            FilterChip(selected = cur.w == w && cur.h == h, onClick = {
                                val res = DashTiles.resize(g, tiles.value, sel.value, w, h)
                                val next = res.tiles
                                if (next != null) { tiles.value = next; msg.value = null }
                                else msg.value = res.blocker?.let { ctx.getString(R.string.tiles_blocked, ctx.getString(hudName(it))) }
                                    ?: ctx.getString(R.string.tiles_cant_move)
                            }, label = { Text("$w×$h") })
                        }
                    }
                    PSecondaryButton(stringResource(R.string.delete), {
                        // The selection is cleared because removing a tile shifts the indices
                        // after it.
                        tiles.value = tiles.value.filterIndexed { j, _ -> j != sel.value }
                        sel.value = -1
                    }, Modifier.fillMaxWidth())
                }
                val at = addAt.value
                if (at != null) {
                    Text(stringResource(R.string.tiles_add), fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only modules not yet placed are offered, so each module id appears on at
                        // most one tile.
                        for (id in DashTiles.modules(g).filter { m -> tiles.value.none { it.id == m } }) {
                            // A successful add closes the add cell; a failed one keeps it open and
                            // shows a message.
                            FilterChip(selected = false, onClick = {
                                val next = DashTiles.add(g, tiles.value, id, at.first, at.second)
                                if (next != null) { tiles.value = next; addAt.value = null; msg.value = null }
                                else msg.value = ctx.getString(R.string.tiles_cant_move)
                            }, label = { Text(stringResource(hudName(id))) })
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PSecondaryButton(stringResource(R.string.hud_simple), {
                        // A preset replaces every tile and clears the selection and the add cell,
                        // but leaves the message.
                        tiles.value = DashTiles.preset(shape, "simple"); sel.value = -1; addAt.value = null
                    }, Modifier.weight(1f))
                    PSecondaryButton(stringResource(R.string.hud_complete), {
                        tiles.value = DashTiles.preset(shape, "complete"); sel.value = -1; addAt.value = null
                    }, Modifier.weight(1f))
                }
                PSecondaryButton(stringResource(R.string.tiles_free), {
                    // The layout is stored here too, so the tiles are kept when the user moves on
                    // to the free editor.
                    DashTiles.store(key, tiles.value)
                    onFree(preview)
                }, Modifier.fillMaxWidth())
            }
        }
    }
}

/** A frame to preview the modules with: the middle of the reference lap (else of the session),
 *  or fixed sample values without a session, as in the HUD editor. */
internal fun sampleFrame(h: HudSession?): HudFrame =
    h?.let { s ->
        s.ref?.let { ref -> HudData.frame(s, s.t.t[(ref.first + ref.size / 2).coerceIn(0, s.t.size - 1)]) }
            ?: HudData.frame(s, s.t.t[s.t.size / 2])
    } ?: HudFrame(
        142, 3, 62_345L, -0.8f, 1.1f, 0, -0.21f,
        listOf(28.12f to 3, 31.4f to 2, null to 0),
        6200f, 80f, 92f, null, 0.32f, 4, 2_400L, 63_120L, 104f,
    ).also { it.intake = 38f }
