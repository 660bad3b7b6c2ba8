package com.example.pitbox

import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.graphics.Color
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
                    Canvas(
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
                                color = Color(0xFFFFC107),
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
                                    .background(Color(c))
                                    .border(
                                        if (sel2) 3.dp else 1.dp,
                                        if (sel2) MaterialTheme.colorScheme.primary else Color.Gray,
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
