/*
 * Draws a fitted HUD onto a canvas and drives the dashboard card's editing dialogs. drawHudCanvas
 * places the HUD inside a sub-rectangle of the draw area chosen for the layout shape, and hands
 * the drawing to HudRender. Small helpers flip a perf-dialog flag and copy an alpha state into a
 * graphics layer. DashboardCard keeps three nullable states, one per dialog. A non-null value
 * opens that dialog, and the callbacks set the states back to null or to another value.
 */
package com.example.pitbox

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas

/**
 * Dash.fit returns an array whose first four values are used as the x and y offset and the width
 * and height of the HUD area, so the HUD is drawn at the size that fits the shape's ratio.
 */
internal fun DrawScope.drawHudCanvas(shape: String, items: List<HudItem>, frame: HudFrame, labels: HudLabels) {
    Diag.frame(System.currentTimeMillis(), DashFps.ms(DashFps.thermal))
    val r = Dash.fit(size.width, size.height, Dash.ratio(shape))
    val ox = r[0]; val oy = r[1]; val w = r[2]; val h = r[3]
    // save and restore wrap the translate, so the offset only moves the HUD drawing and not what
    // is drawn on the canvas after it.
    drawIntoCanvas { it.nativeCanvas.save(); it.nativeCanvas.translate(ox, oy)
        HudRender.draw(it.nativeCanvas, w, h, items, frame, null, labels, emptyList())
        it.nativeCanvas.restore() }
}

/**
 * Clears the flag that shows the perf dialog, then writes a log line.
 */
internal fun closePerfDialog(perf: MutableState<Boolean>) {
    perf.value = false
    RunLog.i("perf", "Chrono perf fermé")
}

internal fun openPerfDialog(perf: MutableState<Boolean>) {
    perf.value = true
}

internal fun GraphicsLayerScope.applyPerfAlpha(perfAlpha: State<Float>) {
    alpha = perfAlpha.value
}

@Composable
fun DashboardCard() {
    // Tile editor state (null = closed): Pair(capId, setId).
    val editDelegate = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Free editor state (null = closed): Triple(p, setId, items).
    val freeDelegate = remember { mutableStateOf<Triple<String, String, List<HudItem>>?>(null) }
    // Naming dialog state (null = closed): Pair(p, setId).
    val namingDelegate = remember { mutableStateOf<Pair<String, String?>?>(null) }
    PCard {
        cardBody(editDelegate, namingDelegate)
    }

    if (editDelegate.value != null) {
        val (capId, setId) = editDelegate.value!!
        // Latest session, or a placeholder when none exists.
        val session = Repo.data.sessions.maxByOrNull { it.startedAt }
            ?: TrackSession("dash", "")
        // The ratio and the layout both come from the same capId and setId that opened the editor.
        val ratio = Dash.ratio(capId)
        val items: List<HudItem> = Dash.layout(capId, setId)
        TileEditorDialog(
            session = session,
            cap = "dash|$setId",
            capActive = capId,
            ratio = ratio,
            items = items,
            onSave = { onSessionSaved(capId, setId, editDelegate, it) },
            onDismiss = { onSessionDismiss(editDelegate) },
            onFree = { onSessionTilesChanged(capId, setId, freeDelegate, editDelegate, it) }
        )
    }

    // Copying the state into a local val lets the null check smart-cast it before the Triple is
    // destructured.
    run {
        val fr = freeDelegate.value
        if (fr != null) {
            val (fp, fsetId, fitems) = fr
            val session = Repo.data.sessions.maxByOrNull { it.startedAt }
                ?: TrackSession("dash", "")
            HudEditorDialog(
                session,
                null,
                fitems,
                { onFreeChanged(fp, fsetId, freeDelegate, it) },
                { onFreeDismiss(freeDelegate) },
                ratio = Dash.ratio(fp),
                free = true
            )
        }
    }

    // The same local copy is used here, so the null check covers the destructuring.
    val nd = namingDelegate.value
    if (nd != null) {
        val (p, id) = nd
        // Keyed on p and id, so the field resets when the dialog opens for another set. It starts
        // from the existing set's name when id matches a set, and is blank otherwise.
        val nameDelegate = remember(p, id) { mutableStateOf(
            (if (id != null) Dash.sets(p).firstOrNull { it.id == id }?.name else null) ?: ""
        ) }
        AlertDialog(
            onDismissRequest = { onNamingDismiss(namingDelegate) },
            confirmButton = { namingBody(id, p, nameDelegate, namingDelegate) },
            dismissButton = { namingConfirmButton(namingDelegate) },
            title = { namingIcon(id) },
            text = { namingField(nameDelegate) }
        )
    }
}
