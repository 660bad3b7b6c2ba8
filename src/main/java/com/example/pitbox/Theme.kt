/*
 * Sets up the app's Material 3 theme: light and dark colour schemes, shared corner shapes, fixed
 * accent colours and three composition locals. PitBoxTheme works out dark or light through isDark
 * and darkFor, picks the matching scheme and expert tint, and provides the expert flag, dark flag
 * and tint to everything composed inside it. darkFor is a plain function, so the mode rule can be
 * checked without composition; isDark only adds the system setting.
 */
package com.example.pitbox

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Scheme used whenever the resolved mode is not dark; the surfaceContainer tones are set
 * explicitly rather than left to library defaults.
 */
private val Light = lightColorScheme(
    primary = Color(0xFFC0463E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD5),
    onPrimaryContainer = Color(0xFF410002),
    secondary = Color(0xFF4A4F57),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDE2EA),
    onSecondaryContainer = Color(0xFF161C24),
    tertiary = Color(0xFF7A5D00),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE08A),
    onTertiaryContainer = Color(0xFF2B2000),
    background = Color(0xFFFFF8F6),
    onBackground = Color(0xFF231918),
    surface = Color(0xFFFFF8F6),
    onSurface = Color(0xFF231918),
    surfaceVariant = Color(0xFFF5DDDA),
    onSurfaceVariant = Color(0xFF534341),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF857371),
    outlineVariant = Color(0xFFD8C2BE),
    surfaceContainer        = Color(0xFFFBEAE7),
    surfaceContainerHigh    = Color(0xFFF5E4E1),
    surfaceContainerHighest = Color(0xFFEFDEDB),
    surfaceContainerLow     = Color(0xFFFFF0EE),
    surfaceContainerLowest  = Color.White,
)

/**
 * Dark counterpart, chosen by PitBoxTheme when dark resolves to true; it sets the same roles as
 * Light so switching modes leaves no role at a default.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFFFB4A9),
    onPrimary = Color(0xFF690003),
    primaryContainer = Color(0xFF8E2E28),
    onPrimaryContainer = Color(0xFFFFDAD5),
    secondary = Color(0xFFC1C7CF),
    onSecondary = Color(0xFF2B3138),
    secondaryContainer = Color(0xFF41474F),
    onSecondaryContainer = Color(0xFFDDE2EA),
    tertiary = Color(0xFFE8B931),
    onTertiary = Color(0xFF3E2E00),
    tertiaryContainer = Color(0xFF5A4400),
    onTertiaryContainer = Color(0xFFFFE08A),
    background = Color(0xFF1A1110),
    onBackground = Color(0xFFF1DEDB),
    surface = Color(0xFF1A1110),
    onSurface = Color(0xFFF1DEDB),
    surfaceVariant = Color(0xFF534341),
    onSurfaceVariant = Color(0xFFD8C2BE),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFFA08C89),
    outlineVariant = Color(0xFF534341),
    surfaceContainer        = Color(0xFF271D1C),
    surfaceContainerHigh    = Color(0xFF322826),
    surfaceContainerHighest = Color(0xFF3D3231),
    surfaceContainerLow     = Color(0xFF231918),
    surfaceContainerLowest  = Color(0xFF140C0B),
)

/** Fixed accent colours, the same in light and dark. */
val PGreen = Color(0xFF8FD27A)
val PAccent = Color(0xFFC0463E)
val PDeltaPlus = Color(0xFFD9534F)
val CesiumAccent = Color(0xFFE8B931)
val Pistache = Color(0xFFB5D99C)
val Graphite = Color(0xFF2B2D31)

/**
 * These defaults (expert false, dark false) are what callers read when composed outside
 * PitBoxTheme.
 */
val LocalExpert = staticCompositionLocalOf { false }
val LocalDark = staticCompositionLocalOf { false }
/**
 * The default tint equals the light-mode tint chosen in PitBoxTheme, so code outside the provider
 * sees light-mode values.
 */
val LocalExpertTint = staticCompositionLocalOf {
    ExpertTint(Color(0xFFE8A0B4), Color(0xFFFDEAF0))
}

/**
 * Corner radii grow from 8dp to 32dp across the five sizes.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/** Le mode de thème effectivement appliqué.
 *  1 impose le clair, 2 le sombre ; toute autre valeur suit le système.
 *  Le mode Piste impose le sombre dans tous les cas. */
fun darkFor(themeMode: Int, piste: Boolean, system: Boolean): Boolean = when {
    // Piste is tested first, so it beats an explicit light choice: darkFor(1, true, false) returns
    // true.
    piste -> true
    // Only 1 and 2 are explicit; for example darkFor(0, false, true) falls through to the system
    // value and returns true.
    themeMode == 1 -> false
    themeMode == 2 -> true
    else -> system
}

/** [darkFor] avec le thème annoncé par le système. */
@Composable
fun isDark(themeMode: Int, piste: Boolean = false): Boolean =
    darkFor(themeMode, piste, isSystemInDarkTheme())

@Composable
fun PitBoxTheme(themeMode: Int, expert: Boolean, content: @Composable () -> Unit) {
    // isDark is called without piste, so this theme follows only themeMode and the system; callers
    // that want Piste to force dark must pass it to isDark themselves.
    val dark = isDark(themeMode)
    // The expert tint is chosen with the same dark flag as the colour scheme, so both always
    // match.
    val exTint = if (dark) ExpertTint(Color(0xFFC27A8E), Color(0xFF3A2129))
                 else ExpertTint(Color(0xFFE8A0B4), Color(0xFFFDEAF0))
    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        shapes = AppShapes,
    ) {
        // Providers sit inside MaterialTheme so content sees the scheme and the locals together;
        // with staticCompositionLocalOf, any change in these values recomposes the whole subtree.
        CompositionLocalProvider(
            LocalExpert provides expert,
            LocalDark provides dark,
            LocalExpertTint provides exTint,
        ) { content() }
    }
}
