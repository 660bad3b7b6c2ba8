package com.example.pitbox

import androidx.compose.ui.graphics.Color

/** Border and background colours of the expert frame. */
data class ExpertTint(val border: Color, val background: Color)
