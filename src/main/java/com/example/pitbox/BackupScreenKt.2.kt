package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Content of the backup "when" card: video level slider, full-charging checkbox
// and online roaming switch.
@Composable
private fun WhenCardContent(c: Context) {
    Text(stringResource(R.string.bk2_when_videos), fontWeight = FontWeight.SemiBold)
    // VideoNas.level is read only on first composition, so later outside changes do not move the
    // slider.
    var lvl by remember { mutableFloatStateOf(VideoNas.level.toFloat()) }
    // Two steps give four stops, 0 to 3, and rounding keeps lvl a whole number. Saving, logging
    // and kick run only once the drag ends, not on every move.
    Slider(
        value = lvl, valueRange = 0f..3f, steps = 2,
        onValueChange = { lvl = Math.round(it).toFloat() },
        onValueChangeFinished = {
            VideoNas.level = lvl.toInt()
            RunLog.i("videos", "Synchro des vidéos : niveau ${lvl.toInt()}")
            VideoNas.kick(c)
        },
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // List order must match the levels, because index i is compared with lvl to highlight the
        // current label.
        listOf(R.string.vs_l0, R.string.vs_l1, R.string.vs_l2, R.string.vs_l3)
            .forEachIndexed { i, r ->
                Text(stringResource(r), modifier = Modifier.weight(1f),
                    color = if (i == lvl.toInt()) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp, textAlign = TextAlign.Center)
            }
    }
    HintText(stringResource(when (lvl.toInt()) {
        // else covers level 3.
        0 -> R.string.vs_d0; 1 -> R.string.vs_d1; 2 -> R.string.vs_d2; else -> R.string.vs_d3
    }))
    var ch by remember { mutableStateOf(VideoNas.fullCharging) }
    Row(
        Modifier.fillMaxWidth().clickable {
            ch = !ch
            VideoNas.fullCharging = ch
            RunLog.i("videos", "Synchro charge complète ${if (ch) "activée" else "désactivée"}")
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = ch, onCheckedChange = {
            ch = it
            VideoNas.fullCharging = it
            RunLog.i("videos", "Synchro charge complète ${if (it) "activée" else "désactivée"}")
        })
        Text(stringResource(R.string.bk2_full_charging))
    }
    // « Partager en roaming » (sauvegardes en ligne) : visible seulement en
    // WebDAV ou lorsque le cloud est configuré.
    if (Prefs.nasKind == "webdav" || Prefs.cloudConfigured) {
        // The switch is created only while the row is visible, so the saved preference is read
        // again each time the row appears.
        var roam by remember { mutableStateOf(Prefs.onlineRoaming) }
        SwitchRow(stringResource(R.string.bkc_roaming), roam, {
            roam = it
            Prefs.onlineRoaming = it
            RunLog.i("backup", "Sauvegardes en ligne : partager en roaming ${if (it) "activé" else "désactivé"}")
        }, stringResource(R.string.bkc_roaming_hint))
    }
}
