/*
 * Holds one color palette for Compose UI, with isDark telling whether it is a dark scheme.
 */
package com.pelvator.zentimer

import androidx.compose.ui.graphics.Color

data class StillColors(
    val bg: Color,
    val elevated: Color,
    val card: Color,
    val accent: Color,
    val accentDim: Color,
    val text: Color,
    val secondary: Color,
    val track: Color,
    val stroke: Color,
    val divider: Color,
    val isDark: Boolean,
)
