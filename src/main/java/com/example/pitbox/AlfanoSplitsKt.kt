/*
 * Draws a full-width outlined button whose two lines name the sector sources; a tap only calls
 * onToggle, so the caller owns the choice and must pass the new alfano value back.
 */
@file:JvmName("AlfanoSplitsKt")

package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// ── botão que alterna a fonte dos setores entre Alfano e PitBox.
@Composable
fun SectorsSourceButton(alfano: Boolean, onToggle: () -> Unit) {
    // The button reads no preference itself, so the label changes only after the caller recomposes
    // with a new alfano value.
    OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Bold line: the source now in use, e.g. alfano=true shows l338_alfano.
            Text(
                stringResource(if (alfano) R.string.l338_alfano else R.string.l338_pitbox),
                fontWeight = FontWeight.SemiBold,
            )
            // Same two strings swapped, so this small line names the source a tap switches to.
            Text(
                stringResource(if (alfano) R.string.l338_pitbox else R.string.l338_alfano),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
