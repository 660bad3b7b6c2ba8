package com.example.pitbox

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Textfarbe je Log-Level aus dem aktuellen Farbschema; WARN hängt von
// Hell/Dunkel ab (LocalDark).
object LogColors {
    @Composable
    fun of(lv: RunLog.Lv?): Color {
        val sch = MaterialTheme.colorScheme
        // Covers every level plus null, so a new level must be mapped here.
        return when (lv) {
            RunLog.Lv.ERROR -> sch.error
            // WARN has no scheme color, so fixed values are used, one for dark and one for light
            // mode.
            RunLog.Lv.WARN -> if (LocalDark.current) Color(0xFFE8B931) else Color(0xFF9A6B00)
            RunLog.Lv.DETAIL, RunLog.Lv.MEM -> sch.onSurfaceVariant
            RunLog.Lv.TRACE, null -> sch.outline
            RunLog.Lv.INFO -> sch.onSurface
        }
    }
}
