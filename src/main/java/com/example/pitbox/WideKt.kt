@file:JvmName("WideKt")

package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration

/**
 * True dans une demi-colonne : isWide() et isWideLandscape() y renvoient alors
 * toujours false, l'empilement correspondant au portrait.
 */
internal val LocalHalfColumn = compositionLocalOf { false }

@Composable
internal fun isWide(): Boolean {
    // Checked first, so a half column always stacks like portrait whatever the screen width.
    if (LocalHalfColumn.current) return false
    return Wide.isWide(LocalConfiguration.current.screenWidthDp)
}

@Composable
internal fun isWideLandscape(): Boolean {
    if (LocalHalfColumn.current) return false
    // Uses the configuration's whole-screen size in dp, not the size of the enclosing pane.
    val cfg = LocalConfiguration.current
    return Wide.isLandscape(cfg.screenWidthDp, cfg.screenHeightDp)
}
