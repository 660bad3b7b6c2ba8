/*
 * Shows a dialog that edits the intro card's boxes over a preview frame of the video. It works on
 * remembered copies: the box list, the texts by box id, the selected id, and the session and
 * bitmap handed to loadIntroEditor on the IO dispatcher. The preview redraws through IntroRender
 * whenever any of these changes. The pointer handler and the chips set the selection, and the
 * controls below rewrite the selected box through HudEdit.update. Only the Done button gives the
 * copies to the caller.
 */
package com.example.pitbox

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen editor of the intro card over a frame of [video]: move and pinch the boxes (see
 * [IntroEditorPointerHandler]), show or hide them, edit their texts, size, colour and font.
 * [onDone] gets the layout and the texts; cancelling changes nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IntroEditorDialog(
    s: TrackSession,
    video: Uri,
    start: List<HudItem>,
    startTexts: Map<String, String>,
    onDone: (List<HudItem>, Map<String, String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember has no keys, so start is read only on first composition and later changes to it are
    // ignored. An empty start list is replaced by Montage.introDefault().
    val items = remember { mutableStateOf(start.ifEmpty { Montage.introDefault() }) }
    val texts = remember { mutableStateOf(startTexts) }
    // null means nothing is selected. The same state object is handed to the pointer handler,
    // which can change it.
    val sel = remember { mutableStateOf<String?>(null) }
    // Stays null until loading finishes; the preview is drawn with null until then.
    val hs = remember { mutableStateOf<HudSession?>(null) }
    val bg = remember { mutableStateOf<Bitmap?>(null) }
    // The backdrop frame and the session (for the track map) are read off the main thread.
    LaunchedEffect(video, s.id) { withContext(Dispatchers.IO) { loadIntroEditor(ctx, video, s, hs, bg) } }
    // The intro is laid out on the 16:9 output.
    val canvas = 16f / 9f
    // Turning off the platform width and the window insets lets the dialog fill the screen.
    // safeDrawingPadding then keeps the content clear of the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Scrolls so the controls under the preview stay reachable on short screens.
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.mont_intro_edit), style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Cancel only calls onDismiss; the working copies are dropped.
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                    // Done calls onDone and does not call onDismiss itself.
                    TextButton(onClick = { onDone(items.value, texts.value) }) { Text(stringResource(R.string.done)) }
                }
                HintText(stringResource(R.string.hud_edit_hint))
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val wDp = maxWidth
                    // The preview keeps the 16:9 ratio of the available width: 360 dp wide gives
                    // 202.5 dp tall.
                    val hDp = wDp / canvas
                    val dens = LocalDensity.current
                    val wPx = with(dens) { wDp.toPx() }
                    val hPx = with(dens) { hDp.toPx() }
                    // The pixel size is a pointerInput key, so a new handler starts if the preview
                    // is resized. items and sel are passed as state objects, so the handler sees
                    // their later values.
                    Canvas(
                        Modifier.size(wDp, hDp).clip(RoundedCornerShape(10.dp))
                            .pointerInput(wPx, hPx, IntroEditorPointerHandler(wPx, hPx, items, sel, canvas))
                    ) {
                        val c = drawContext.canvas.nativeCanvas
                        // Passes the pixel size and the current copies; the session and background
                        // may still be null here.
                        IntroRender.draw(c, size.width, size.height, items.value, texts.value, hs.value, bg.value)
                        // The countdown shows over the video's first seconds; "3" stands for it here.
                        items.value.firstOrNull { it.id == "i_count" && it.on }?.let { ci ->
                            val f = Montage.rect(ci, size.width, size.height)
                            // Montage.rect returns left, top, right and bottom, in that order, for
                            // the box on this canvas.
                            IntroRender.count(c, RectF(f[0], f[1], f[2], f[3]), "3", ci.color)
                        }
                        // Drawn last, so the selection frame sits over every box.
                        items.value.firstOrNull { it.id == sel.value }?.let { it ->
                            val f = Montage.rect(it, size.width, size.height)
                            drawRect(Color(0xFFFFC107), Offset(f[0], f[1]), Size(f[2] - f[0], f[3] - f[1]), style = Stroke(4f))
                        }
                    }
                }
                // One chip per box; tapping it selects that box, the same as picking it on the
                // preview.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (it in items.value) {
                        FilterChip(selected = it.id == sel.value, onClick = { sel.value = it.id },
                            label = { Text(stringResource(introName(it.id))) })
                    }
                }
                // Looked up again on each recomposition, so the controls always show the latest
                // copy of the box.
                val cur = items.value.firstOrNull { it.id == sel.value }
                if (cur == null) {
                    HintText(stringResource(R.string.hud_none_selected))
                } else {
                    // HudEdit.update returns a new list, and assigning it to items triggers the
                    // redraw.
                    SwitchRow(stringResource(R.string.hud_shown), cur.on, { b ->
                        items.value = HudEdit.update(items.value, cur.id) { it.copy(on = b) }
                    })
                    // The map and the countdown have no text of their own.
                    val hasText = cur.id != "i_map" && cur.id != "i_count"
                    if (hasText) {
                        // An untouched box shows an empty field. Each edit stores the value under
                        // the box id in a new map.
                        OutlinedTextField(texts.value[cur.id].orEmpty(), { v -> texts.value = texts.value + (cur.id to v) },
                            Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.intro_text)) }, singleLine = true)
                    }
                    Text(stringResource(R.string.hud_size), fontWeight = FontWeight.SemiBold)
                    // The new size goes through Montage.move with no offset and a factor of 1 on
                    // the 16:9 canvas, rather than being stored on its own.
                    Slider(value = cur.size, valueRange = 0.05f..0.95f, onValueChange = { v ->
                        items.value = HudEdit.update(items.value, cur.id) { Montage.move(it.copy(size = v), 0f, 0f, 1f, canvas) }
                    })
                    Text(stringResource(R.string.hud_color), fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (col in HudEdit.COLORS) {
                            // A swatch counts as chosen when it equals the box colour; it then
                            // gets a thicker border in the theme's primary colour.
                            val checked = cur.color == col
                            Box(
                                Modifier.size(32.dp).clip(CircleShape).background(Color(col))
                                    .border(if (checked) 3.dp else 1.dp,
                                        if (checked) MaterialTheme.colorScheme.primary else Color.Gray, CircleShape)
                                    .clickable { items.value = HudEdit.update(items.value, cur.id) { it.copy(color = col) } }
                            )
                        }
                    }
                    // Like the text field, the font choice is offered only for boxes that carry
                    // text.
                    if (hasText) {
                        Text(stringResource(R.string.hud_font), fontWeight = FontWeight.SemiBold)
                        // Any font name not matched here gets the sans label.
                        ChoiceRow(HudLayout.FONTS.map { f ->
                            f to stringResource(when (f) {
                                "condensed" -> R.string.hud_f_condensed
                                "mono" -> R.string.hud_f_mono
                                "serif" -> R.string.hud_f_serif
                                else -> R.string.hud_f_sans
                            })
                        }, cur.font) { f -> items.value = HudEdit.update(items.value, cur.id) { it.copy(font = f) } }
                    }
                }
                // Resets only the boxes; the texts and the current selection are kept.
                PSecondaryButton(stringResource(R.string.limg_reset), { items.value = Montage.introDefault() },
                    Modifier.fillMaxWidth())
            }
        }
    }
}

/** Label of an intro box. */
private fun introName(id: String): Int = when (id) {
    "i_title" -> R.string.limg_title
    "i_date" -> R.string.intro_n_date
    "i_map" -> R.string.limg_map
    "i_driver" -> R.string.hud_n_driver
    "i_car" -> R.string.hud_n_car
    "i_best" -> R.string.intro_best_label
    else -> R.string.hud_n_countdown
}
