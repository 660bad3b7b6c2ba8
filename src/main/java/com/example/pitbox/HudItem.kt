package com.example.pitbox

/** Um item do HUD: [on] = se aparece; [color] = cor por item; [font] = fonte;
 *  [bg] = fundo do item (150 padrão). */
data class HudItem(
    val id: String, val on: Boolean, val x: Float, val y: Float, val size: Float,
    val color: Int = -1, val font: String = "sans", val bg: Int = 150,
    val ratio: Float = 0f,
    val cx: Float = 0.5f, val cy: Float = 0.5f, val zoom: Float = 1f,  // câmera do MAPA: centro + zoom
    val parts: String = "",   // partes do bloco combinado
    val x2: Float = 0f, val y2: Float = 0f, val s2: Float = 0f,  // 2ª posição/escala
    val fmt: String = ""     // formatação numérica
)
