package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Start/stop button content: the main label and a volume-key hint, both chosen by the recording state.
@Composable
private fun RowScope.StartStopContent(rec: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(if (rec) R.string.st_stop else R.string.st_go),
            color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold
        )
        // Centred with a 14sp line height so a wrapped hint stays compact beneath the label.
        Text(
            stringResource(if (rec) R.string.vol_hint_stop else R.string.vol_hint_go),
            color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp
        )
    }
}

/**
 * Maps a warning code to its message resource; any code not listed, including an empty string,
 * falls back to the card warning, so a message is always shown.
 */
fun warningText(w: String): Int = when (w) {
    "gp_card"   -> R.string.st_warn_gp_card
    "gp_batt"   -> R.string.st_warn_gp_batt
    "rb_nofix"  -> R.string.st_warn_nofix
    "rb_batt"   -> R.string.st_warn_rb_batt
    else        -> R.string.st_warn_gp_card
}
