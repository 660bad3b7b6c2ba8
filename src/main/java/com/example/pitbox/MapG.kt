package com.example.pitbox

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/** Режим G-индикатора карты (помнится в настройках).
 *  CYCLE по тапу: «синий» → «цвета» → «отключить». */
object MapG {
    const val COLORS = "color"
    const val OFF = "off"
    const val BLUE = "blue"

    /**
     * Without map_g_mode, the boolean map_g decides: true gives BLUE, false gives OFF. Any prefs
     * error yields BLUE.
     */
    val mode = mutableStateOf(
        try { Prefs.sp.getString("map_g_mode", null)
            ?: if (Prefs.sp.getBoolean("map_g", true)) BLUE else OFF } catch (_: Throwable) { BLUE })

    val COLOR = Color(0xFF4696F0)

    /**
     * Any unrecognized mode, such as a stray stored string, restarts the cycle at BLUE.
     */
    fun next(m: String): String = when (m) { BLUE -> COLORS; COLORS -> OFF; else -> BLUE }

    /** Доля (0..1) значения g относительно максимума сессии
     *  (максимум не меньше 0.3 g). */
    fun level(g: Float, max: Float) = (g / max.coerceAtLeast(0.3f)).coerceIn(0f, 1f)

    fun cycle() {
        mode.value = next(mode.value)
        try { Prefs.sp.edit().putString("map_g_mode", mode.value).apply() } catch (_: Throwable) {}
    }
}
