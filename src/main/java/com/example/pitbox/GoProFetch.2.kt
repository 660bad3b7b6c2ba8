package com.example.pitbox

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============================================================
// AKTUELLER ABHOL-/VERARBEITUNGSVORGANG — FALLABHÄNGIGE HINWEISLEISTE
// (GoPro-Kopie, GoPro-Join, VideoStream).
// Ohne Abholung/Verarbeitung → gar nichts.
// ============================================================
@Composable
fun GoProCopyBar(modifier: Modifier = Modifier) {
    // GoPro hat Vorrang; VideoStream nur, wenn GoPro gerade nicht läuft.
    val vs = VideoNas.busy && !GoProMedia.busy
    // The vs_ prefix keeps VideoStream states apart from GoPro states, so "copy" and "join" only
    // ever match GoPro. Any unmatched state shows the wait text.
    val st = if (vs) "vs_" + VideoNas.state.value else GoProMedia.state.value
    // The bar is visible while either one is busy. When both run, vs is false and GoPro's state
    // and progress are shown.
    val on = GoProMedia.busy || VideoNas.busy
    AnimatedVisibility(visible = on, modifier = modifier,
        enter = fadeIn(), exit = fadeOut()) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x8C1F1F24))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Fortschritt 0..100, ganze Zahl. VideoStream nutzt Bytes, sofern
            // die Gesamtgröße bekannt ist, sonst den jeweiligen Fortschrittswert.
            val vBytes = VideoNas.bytesTotal.longValue
            // Multiply before dividing so the Long math keeps precision, e.g. 512 of 2048 bytes
            // gives 51200 / 2048 = 25. coerceIn clamps overshoot such as progress 1.02 to 100.
            val pct = (if (vs && vBytes > 0) (VideoNas.bytesDone() * 100 / vBytes).toInt()
                       else if (vs) (VideoNas.progress.floatValue * 100).toInt()
                       else (GoProMedia.progress.value * 100).toInt()).coerceIn(0, 100)
            val ctx = androidx.compose.ui.platform.LocalContext.current
            // Meldungszeile je nach Zustand: Kopie, Join, VideoStream
            // (vs_up/vs_down) oder Warten.
            val bar = when (st) {
                "copy" -> stringResource(R.string.gpf_bar, pct)
                "join" -> stringResource(R.string.gpf_bar_join, pct)
                "vs_up", "vs_down" -> if (VideoNas.countTotal.intValue > 0)
                    // Without a known file count, progressText is skipped in favour of the start
                    // text.
                    VideoNas.progressText(ctx) else stringResource(R.string.vs_notif_start)
                else -> stringResource(R.string.gpf_bar_wait)
            }
            Text(bar, color = Color.White, fontSize = 13.sp)
            // Every VideoStream state gets a determinate bar. GoPro states other than copy and
            // join get the indeterminate one.
            if (st == "copy" || st == "join" || vs) {
                // Bestimmter Balken mit dem Prozentwert von oben.
                LinearProgressIndicator(
                    progress = { pct / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF7FD0FF),
                    trackColor = Color(0x33FFFFFF))
            } else {
            // Vorbereiten: unbestimmter Balken ohne %-Angabe.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                color = Color(0xFF7FD0FF),
                trackColor = Color(0x33FFFFFF))
            }
        }
    }
}
