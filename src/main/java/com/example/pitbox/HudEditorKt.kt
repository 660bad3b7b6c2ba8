/*
 * Draws an editor preview of a HUD layout onto a Compose DrawScope, inside a rounded clip whose
 * corner radius depends on the background Uri and a stored crop fraction. The function only reads
 * the MutableState holders it is given and writes none of them. It paints in a fixed order:
 * optional guide lines and drag handles, then per item a background fill, a dashed box with hole
 * previews and handles, and the item content through HudStore.draw, and finally telemetry cells on
 * top. Positions arrive normalized to 0..1 and are scaled by the canvas size at draw time, so the
 * same state renders at any canvas size.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// hudEditorDone and HudEditorCanvas moved to HudEditor.kt. drawHudPreview below is another version
// (rectNorm, HudPreset, HudStyle, HudStore, com.example.pitbox.ocr … exist nowhere); the editor draws
// with drawHud (HudEditor.kt).

internal fun DrawScope.drawHudPreview(lines: Pair<List<Float>, List<Float>>, bg: MutableState<Uri?>, guide: MutableState<Boolean>, items: MutableState<List<HudItem>>, pipBg: MutableState<Uri?>, names: MutableState<Pair<String, String>?>, hs: MutableState<Float>, s: TrackSession, frame: HudFrame, labels: HudLabels, ctx: Context, sel: MutableState<Int?>, hiddenLabel: String) {
    // ls holds normalized y values (scaled by height) and xs holds normalized x values (scaled by
    // width); horiz is chosen when ls has at least two entries, so listOf(0f, 0.5f, 1f) takes the
    // horizontal branch.
    val ls = lines.first
    val xs = lines.second
    val horiz = ls.size >= 2
    // corner mask: only apply if the crop was actually used (use last-used flag from decode)
    val radiusPx = if (bg.value != null && ctx.prefs().getFloat("hud_crop_frac", 1f) < 0.999f) 14.dp.toPx() else 0f
    // The mask covers the whole canvas, and with a radius of 0 it has square corners, so the clip
    // only shows an effect when a background is set and the crop fraction is below 0.999.
    val mask = androidx.compose.ui.graphics.Path().apply {
        addRoundRect(androidx.compose.ui.geometry.RoundRect(
            0f, 0f, size.width, size.height,
            androidx.compose.ui.geometry.CornerRadius(radiusPx, radiusPx)))
    }
    clipPath(mask) {

    if (guide.value) {
        val gridC = Color.Magenta.copy(0.7f); val gridT = 1.5f
        // split point, gated on corner drags — dashed
        if (horiz) {
            // A dashed vertical line runs down the canvas centre, drawn as 6px segments every 11px
            // (5px gaps); each split value gets a dot, and the first and last get the larger
            // bright drag handles.
            val sx = size.width / 2f
            var y = 0f
            while (y < size.height) {
                drawLine(gridC, Offset(sx, y), Offset(sx, y + 6f), gridT)
                y += 11f
            }
            ls.forEachIndexed { i, f ->
                val p = Offset(sx, f * size.height)
                val drag = i == 0 || i == ls.size - 1
                drawCircle(if (drag) Color.Magenta else gridC, if (drag) 7f else 4f, p)
                // 1..ls.size - 2 is empty when there are exactly two values, so in that case only
                // the two end handles are drawn and no horizontal lines.
                if (i in 1..ls.size - 2)
                    drawLine(gridC, Offset(0f, p.y), Offset(size.width, p.y), gridT)
            }
        } else {
            // Each x value gets a full-height line; the handle sits at the median x (with four
            // values the sorted index 2) and at the top of the first item, so this branch needs at
            // least one x value and one item.
            xs.forEach { f -> drawLine(gridC, Offset(f * size.width, 0f), Offset(f * size.width, size.height), gridT) }
            val p = Offset(xs.sorted()[xs.size / 2] * size.width, items.value.first().rectNorm.top * size.height)
            drawCircle(Color.Magenta, 7f, p)
        }
    }

    items.value.forEachIndexed { idx, it ->
        // Opaque fill when editing over the raw frame (so there's something under the boxes)
        if (bg.value != null) {
            // The pip fill is 2/10 of the width in horizontal mode and 3/10 otherwise, and always
            // 2/6 of the height; at 1000x600 in horizontal mode it is 200x200, and each preset
            // places it at fifths of the width or sixths of the height.
            val pipW = size.width * (if (horiz) 2f else 3f) / 10f
            val pipH = size.height * (if (horiz) 2f else 2f) / 6f
            val pRaw = when (it.preset) {
                HudPreset.FRONT -> Offset(0f, 0f)
                HudPreset.FRONT_WIDE -> Offset(size.width / 5f, 0f)
                HudPreset.FRONT_WIDE2 -> if (horiz) Offset(0f, 0f) else Offset(size.width / 5f, size.height / 6f)
                HudPreset.MINIMAL -> Offset(0f, 0f)
                HudPreset.MIRROR -> Offset(0f, 0f)
                HudPreset.MIRROR_WIDE -> Offset(0f, size.height / 6f)
                HudPreset.MIRROR_WIDE2 -> Offset(size.width / 5f, size.height / 6f)
                HudPreset.CUSTOM -> Offset.Unspecified
            }
            val pSize = Size(pipW, pipH)
            drawRect(Color(it.style.bgArgb), pRaw, pSize)
        }

        // The item rect is scaled from normalized units to pixels, then grown by HudStyle.expand
        // using hs.value; the handles and hole previews use the expanded box.
        val r = Rect(
            it.rectNorm.left * size.width,
            it.rectNorm.top * size.height,
            it.rectNorm.right * size.width,
            it.rectNorm.bottom * size.height
        )
        val box = HudStyle.expand(r, hs.value)
        val a = box.topLeft; val b = box.bottomRight
        val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
        // Only holes whose type string matches ERASER or PIP_ERASER are previewed; any other hole
        // type draws nothing here.
        val eraserHole = it.hole?.takeIf { h -> h.type == com.example.pitbox.ocr.HoleType.ERASER.name }
        drawRect(Color.Magenta.copy(0.5f), a, Size(box.width, box.height), style = Stroke(2f, pathEffect = dash))
        // cut-out window inside an eraser pip: preview solid (filled for fill-erase,
        // stroked for circle) so the user sees what gets masked
        val pipEraserHole = it.hole?.takeIf { h -> h.type == com.example.pitbox.ocr.HoleType.PIP_ERASER.name }
        if (pipEraserHole != null) {
            val hr = pipEraserHole.rectNorm
            // Hole coordinates are relative to the expanded box, not the canvas: with a box at
            // x=100, a width of 200 and a hole left of 0.25, hL is 150.
            val hL = a.x + hr.left * box.width; val hT = a.y + hr.top * box.height
            val hW = hr.width * box.width; val hH = hr.height * box.height
            val holeC = Color.Magenta.copy(0.34f)
            if (pipEraserHole.mode == com.example.pitbox.ocr.HoleMode.FILL_ERASE) drawRect(holeC, Offset(hL, hT), Size(hW, hH))
            else drawRect(holeC, Offset(hL, hT), Size(hW, hH), style = Stroke(2f))
        }
        // The eraser hole is drawn after the pip eraser hole, as a translucent fill plus a dashed
        // outline, so it appears above it.
        if (eraserHole != null) {
            val hr = eraserHole.rectNorm
            val hL = a.x + hr.left * box.width; val hT = a.y + hr.top * box.height
            val hW = hr.width * box.width; val hH = hr.height * box.height
            drawRect(Color.Magenta.copy(0.22f), Offset(hL, hT), Size(hW, hH))
            drawRect(Color.Magenta, Offset(hL, hT), Size(hW, hH), style = Stroke(2f, pathEffect = dash))
        }
        drawCircle(Color.Magenta, 6f, Offset(a.x, a.y))
        drawCircle(Color.Magenta, 6f, Offset(b.x, b.y))
        drawCircle(Color.Magenta, 6f, Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f))  // centre · size
        drawCircle(Color.Magenta, 6f, Offset(b.x, (a.y + b.y) / 2f))  // right-mid rotate
        // Items listed in frame.hiddenIds get a diagonal line from the box's top-left to its
        // bottom-right corner.
        if (it.id in frame.hiddenIds)
            drawLine(Color.Magenta, a, b, 2f, cap = StrokeCap.Round)
        // The zone layout is recomputed for every item; an item missing from it falls back to the
        // full unit rect and hiddenLabel. The pip uses COVER when a background is set and
        // LETTERBOX otherwise.
        val layout = com.example.pitbox.ocr.HudZones.layout(frame, labels)
        HudStore.draw(this, it,
            layout[it.id]?.zoneRect ?: com.example.pitbox.ocr.Rect(0f, 0f, 1f, 1f),
            layout[it.id]?.labelText ?: hiddenLabel, ctx,
            hs.value, selected = it.id == sel.value,
            pipMode = if (bg.value != null) com.example.pitbox.hud.PipMode.COVER else com.example.pitbox.hud.PipMode.LETTERBOX,
            pipBg = pipBg.value?.let(ctx::loadBg))
    }
    // telemetry cells — same kit as render
    com.example.pitbox.hud.HudTelemetry.layout(frame).forEach { (kind, rn) ->
        val r = Rect(rn.left * size.width, rn.top * size.height,
                     rn.right * size.width, rn.bottom * size.height)
        // Telemetry cells are drawn after all items so they sit on top; each normalized rect is
        // scaled to pixels and passed through HudZones.pad before drawing with the session.
        com.example.pitbox.hud.HudTelemetry.draw(this, kind,
            com.example.pitbox.hud.HudZones.pad(r), s, ctx)
    }
    }
}
