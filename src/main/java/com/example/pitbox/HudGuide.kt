package com.example.pitbox

/** Guia do overlay do HUD: grelha ou guias. Preferências persistidas. */
object HudGuide {
    /** "off" (nada) | "grid" (grelha) | "guides" (guias). */
    val mode: String get() = runCatching { Prefs.sp.getString("hud_guide", "off") ?: "off" }.getOrDefault("off")
    fun setMode(v: String) { runCatching { Prefs.sp.edit().putString("hud_guide", v).apply() } }
    /** Número de linhas/colunas da grelha. */
    val cells: Int get() = runCatching { Prefs.sp.getInt("hud_cells", 16) }.getOrDefault(16)
    fun setCells(v: Int) { runCatching { Prefs.sp.edit().putInt("hud_cells", v).apply() } }
    /** Tamanho compacto do HUD: null = auto; true/false = forçar. */
    val small: Boolean? get() { val s = runCatching { Prefs.sp.getString("hud_small", "") ?: "" }.getOrDefault(""); return if (s.isEmpty()) null else s == "1" }
    /**
     * Stored as a string so an empty value means auto (null); "1" is true, anything else false.
     */
    fun setSmall(v: Boolean?) { runCatching { Prefs.sp.edit().putString("hud_small", if (v == null) "" else if (v) "1" else "0").apply() } }

    /** Linhas (verticais, horizontais) a desenhar para o modo. */
    fun lines(mode: String, cells: Int, gx: Float, gy: Float, canvas: Float): Pair<List<Float>, List<Float>> = when (mode) {
        "grid" -> {
            // Clamped so at least one line is drawn.
            val c = cells.coerceIn(2, 96)
            // a separação vertical é a horizontal escalada por canvas
            val s = 1f / c
            val dv = s * canvas
            // With cells 4 and canvas 0.5, verticals are 0.25, 0.5, 0.75 and horizontals run 0.125
            // to 0.875; the 0.999 cutoff leaves out a line on the edge.
            Pair((1 until c).map { it * s }, generateSequence(dv) { it + dv }.takeWhile { it < 0.999f }.toList())
        }
        "guides" -> Pair(listOf(gx), listOf(gy))
        else -> Pair(emptyList(), emptyList())
    }
}
