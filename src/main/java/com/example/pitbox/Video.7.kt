package com.example.pitbox

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Chooser for the HUD items shown over a video: opens the overlay and tile editors,
 * offers the simple choice to rookies and the full item list to everyone else.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun HudChooser(
    items: List<HudItem>,
    s: TrackSession? = null,
    video: Uri? = null,
    pip: Uri? = null,
    onChange: (List<HudItem>) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf(false) }
    var tiles by remember { mutableStateOf(false) }

    // Keep the video paused while one of the editors is open.
    if ((edit || tiles) && s != null) {
        VideoPause.OnOpen("\u00e9diteur d'incrustation")
    }
    // The dialogs are composed before any early return, so an open editor stays on screen whatever
    // branch follows.
    if (edit && s != null) {
        HudEditorDialog(s, video, items, { onChange(it); edit = false }, { edit = false }, pip)
    }
    if (tiles && s != null) {
        // The last callback saves the tiles and then switches straight to the overlay editor.
        TileEditorDialog(
            s, "video", "v", 1.7777778f, items,
            { onChange(it); tiles = false },
            { tiles = false },
            video,
            { onChange(it); tiles = false; edit = true }
        )
    }

    // Rookies only get the simple choice.
    if (Level.rookie) {
        HudRookieChoice(onChange)
        return
    }

    // With a session, only the editor button and warning show; the chip list is for the
    // session-less case.
    if (s != null) {
        PSecondaryButton(stringResource(R.string.hud_edit), { tiles = true }, Modifier.fillMaxWidth())
        if (items.any { (it.id == "hr" || it.id == "p_cardio") && it.on }) {
            GommeMsg(stringResource(R.string.hud_hr_warn), Mood.CALM)
        }
        return
    }

    TextButton(onClick = { open = !open }) {
        Icon(
            if (open) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = null
        )
    }
    if (!open) return

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HudRookieChoice(onChange)
    }

    // Re-read the hidden favourites whenever HudFav signals a change.
    val tick = HudFav.tick.value
    // Reading tick above subscribes to changes; the hidden set is re-read only when it moves.
    val hidden = remember(tick) { HudFav.hidden }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Hidden items get no chip but stay in the list passed to onChange, with their on state
        // kept.
        items.filter { it.id !in hidden }.forEach { item ->
            FilterChip(
                selected = item.on,
                onClick = { onChange(items.map { if (it.id == item.id) it.copy(on = !it.on) else it }) },
                label = { Text(item.id) }
            )
        }
    }
    HudFavButton()
    if (items.any { (it.id == "hr" || it.id == "p_cardio") && it.on }) {
        GommeMsg(stringResource(R.string.hud_hr_warn), Mood.CALM)
    }
}
