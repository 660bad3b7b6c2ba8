package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Inhalt der Backup-Matrix: Kopfzeile mit den Spaltentiteln, eine Zeile je Datenart mit
 * Häkchen pro Spalte, Platzwarnung für das Online-Ziel und Hinweise.
 */
@Composable
fun backupMatrixCardContent(
    primaryOnline: Boolean, cols: List<Int>, gb: String, mb: String,
    tick: MutableIntState,
    sizes: MutableState<Map<String, Long>>,
    ctx: Context,
    why: MutableState<String?>, warnFor: MutableState<String?>, passFor: MutableState<String?>
) {
    // Zähler lesen: Änderungen lösen eine Neukomposition aus
    tick.intValue
    // Kopfzeile mit den Spaltentiteln
    Row(
        Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically
    ) {
        // Carries the same weight as the row-name column below, so each 64 dp title lines up over
        // its cell column.
        Text("", modifier = Modifier.weight(1f))
        for (col in cols) {
            val title = when (col) {
                0 -> R.string.bk2_col_keep
                // Column 1 is the online target when primaryOnline, otherwise the NAS; the online
                // target then moves to column 2, matching onlineCol below.
                1 -> if (primaryOnline) R.string.bk2_col_online else R.string.bk2_nas
                else -> R.string.bk2_col_online
            }
            Text(
                stringResource(title), Modifier.width(64.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp, textAlign = TextAlign.Center
            )
        }
    }
    BackupRoutes.ROWS.forEach { s ->
        Row(
            Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stringResource(rowName(s)))
                val b = sizes.value[s]
                // No size line is shown for a row without an entry or with a size of zero or less.
                if (b != null && b > 0) Text(
                    VideoNas.sizeText(b, gb, mb), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                )
            }
            cols.forEach { col ->
                val c = BackupRoutes.cell(s, col, primaryOnline)
                // Spalten haben feste Breite, Box zentriert das Element darin
                Box(modifier = Modifier.width(64.dp), contentAlignment = Alignment.Center) {
                    // A fixed cell can't be toggled; a click only passes the cell and why to
                    // cellClick.
                    if (c.fixed) {
                        val on = BackupRoutes.isOn(s, col, primaryOnline)
                        // remember keeps one click lambda per cell value across recompositions.
                        IconButton(onClick = remember(c) { { cellClick(c, why) } }) {
                            cellIconContent(on)
                        }
                    } else {
                        // HUD-HR ist in Spalte 1 ohne Online-Ziel nur wählbar, wenn HUD dort an ist.
                        val enablable = !(s == "hudhr" && col == 1 &&
                                !primaryOnline && !BackupRoutes.isOn("hud", 1, primaryOnline))
                        // The tick read at the top redraws this after a change; cellToggled
                        // receives tick together with the cell.
                        Checkbox(
                            checked = BackupRoutes.get(c.key),
                            onCheckedChange = remember(c, ctx) { { v: Boolean -> cellToggled(c, tick, warnFor, ctx, passFor, v) } },
                            enabled = enablable
                        )
                    }
                }
            }
        }
    }
    // Platzwarnung, wenn die gewählten Daten nicht in den bekannten freien Platz des Online-Ziels passen.
    val onlineCol = if (primaryOnline) 1 else 2
    // The warning is checked only when the online column is among the shown columns.
    if (cols.contains(onlineCol)) {
        val need = BackupRoutes.needed(
            sizes.value,
            remember(onlineCol, primaryOnline) { { r: String -> isOnlineCol(onlineCol, primaryOnline, r) } }
        )
        val free = if (primaryOnline) Prefs.storeFree else BackupRoutes.cloudFree
        // Free space counts as known only when storeAt or cloudAt is above zero; until then no
        // warning appears, however large need is.
        val known = if (primaryOnline) Prefs.storeAt > 0L else BackupRoutes.cloudAt > 0L
        if (known && need > free) {
            GommeMsg(
                stringResource(
                    R.string.bk2_space_warn,
                    VideoNas.sizeText(need, gb, mb),
                    VideoNas.sizeText(free, gb, mb)
                ), Mood.SIDE
            )
        }
    }
    HintText(stringResource(R.string.bk2_keep_hint))
    if (!VideoNas.hrBlocked()) VideoNas.hrPending.toList().forEach { HrVideoPrompt(it) }
}
