/*
 * Builds the app's theme by choosing light or dark from Theme.mode and tinting the base palette
 * through SeasonTheme.palette while the seasonal switch is on. It then maps the result onto a
 * Material 3 color scheme. The same StillColors value is published through LocalStillColors, so
 * custom drawing and Material components read one palette. Both settings are collected as state,
 * so changing either one recomposes the tree with new colors.
 */
package com.pelvator.zentimer

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** 浅色基础色板：中性纸白。 */
private val LightStill = StillColors(
    bg = Color(0xFFF5F5F3),
    elevated = Color(0xFFFFFFFF),
    card = Color(0xFFECECE9),
    accent = Color(0xFF5E6660),
    accentDim = Color(0xFF6E736F),
    text = Color(0xFF1E1F1E),
    secondary = Color(0xFF5C5F5C),
    track = Color(0xFFDCDDD9),
    stroke = Color(0xFFC9CBC6),
    divider = Color(0xFFE1E2DE),
    isDark = false,
)

/** 深色基础色板：中性墨黑。 */
private val DarkStill = StillColors(
    bg = Color(0xFF121312),
    elevated = Color(0xFF1C1D1C),
    card = Color(0xFF232423),
    accent = Color(0xFF9AA39C),
    accentDim = Color(0xFF8A918B),
    text = Color(0xFFE6E6E3),
    secondary = Color(0xFFA9ACA8),
    track = Color(0xFF2E302E),
    stroke = Color(0xFF3C3F3C),
    divider = Color(0xFF2A2C2A),
    isDark = true,
)

/** 当前主题色板；C 由此取色。 */
val LocalStillColors = staticCompositionLocalOf { LightStill }

/**
 * Light or dark by Theme.mode (SYSTEM follows the device); while the seasonal switch is on, the
 * base is tinted by SeasonTheme.palette for the current season.
 */
@Composable
fun StillTheme(content: @Composable () -> Unit) {
    // Read as Compose state, so a new mode reruns this function and rebuilds the palette and the
    // scheme below.
    val mode by Theme.mode.collectAsState()
    val seasonal by SeasonTheme.enabled.collectAsState()
    val dark = when (mode) {
        Theme.Mode.DARK -> true
        Theme.Mode.LIGHT -> false
        // isSystemInDarkTheme reads the current configuration, so SYSTEM follows a device switch
        // on the next recomposition.
        Theme.Mode.SYSTEM -> isSystemInDarkTheme()
    }
    val base = if (dark) DarkStill else LightStill
    // For example, in dark mode with the seasonal switch on, DarkStill is passed to
    // SeasonTheme.palette as its base. With the switch off, DarkStill is used as it stands.
    val colors = if (seasonal) SeasonTheme.palette(dark, SeasonTheme.current, base) else base
    // Starts from Material's default scheme for the same brightness and overrides only these
    // roles. Every other role keeps Material's default.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.accent, onPrimary = colors.bg,
        background = colors.bg, onBackground = colors.text,
        surface = colors.elevated, onSurface = colors.text,
        surfaceContainerHigh = colors.elevated, onSurfaceVariant = colors.secondary,
    )
    // A static local invalidates all content under the provider when colors changes, which happens
    // whenever mode or season changes.
    CompositionLocalProvider(LocalStillColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** 根界面：主题包着主屏，经由共享的 composable 单例。 */
@Composable
fun AppRoot() {
    ComposableSingletons_MainActivityKt.themedStillScreen()
}
