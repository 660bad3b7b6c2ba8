package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun HudFavButton(
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    // Plain remember, so the open flag is lost and the dialog closes when the activity is
    // recreated.
    var open by remember { mutableStateOf(false) }
    PSecondaryButton(
        text = stringResource(R.string.hud_fav_open),
        onClick = { open = true },
        modifier = modifier
    )
    // A dismiss request calls onClose, which resets the flag and removes the dialog.
    if (open) HudFavScreen(onClose = { open = false })
}

@Composable
fun HudFavScreen(onClose: () -> Unit) {
    // tk keys the remember below, so the hidden set is re-read only when this value changes.
    val tk = HudFav.tick.value
    // With platform width off, fillMaxSize makes the dialog full screen, and with
    // decorFitsSystemWindows off its content extends under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // safeDrawingPadding keeps the header and rows clear of those bars.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ScreenHeader(stringResource(R.string.hud_fav_title), onClose)
                ScreenColumn {
                    HintText(stringResource(R.string.hud_fav_hint))
                    // Re-read the hidden set whenever the tick changes
                    val h = remember(tk) { HudFav.hidden }
                    HudFav.choices().forEach { id ->
                        val shown = id !in h
                        // The whole row toggles, and both it and the checkbox pass the new shown
                        // state to HudFav.set. 48dp is the minimum touch height.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable { HudFav.set(id, !shown) },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = shown, onCheckedChange = { HudFav.set(id, it) })
                            Text(stringResource(hudName(id)))
                        }
                    }
                }
            }
        }
    }
}
