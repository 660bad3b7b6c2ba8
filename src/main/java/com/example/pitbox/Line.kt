package com.example.pitbox

import androidx.compose.ui.graphics.Color

/** Одна линия графика: точки (t, v), цвет, подпись и ключ. */
internal class Line(val t: LongArray, val v: FloatArray, val color: Color, val label: Int, val key: String = "")
