/*
 * Exposes the current theme's palette as composable getters that each read
 * LocalStillColors.current. The values can only be read inside composition, and they follow
 * whichever palette is provided higher in the tree.
 */
package com.pelvator.zentimer

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 主题感知色板：经 CompositionLocal 取当前主题的颜色 */
object C {
    val bg: Color @Composable get() = LocalStillColors.current.bg
    val elevated: Color @Composable get() = LocalStillColors.current.elevated
    val card: Color @Composable get() = LocalStillColors.current.card
    val accent: Color @Composable get() = LocalStillColors.current.accent
    val accentDim: Color @Composable get() = LocalStillColors.current.accentDim
    val text: Color @Composable get() = LocalStillColors.current.text
    val secondary: Color @Composable get() = LocalStillColors.current.secondary
    val track: Color @Composable get() = LocalStillColors.current.track
    val stroke: Color @Composable get() = LocalStillColors.current.stroke
    val divider: Color @Composable get() = LocalStillColors.current.divider
    /**
     * isDark comes from the same provided palette, so it always matches the colors the other
     * getters return.
     */
    val isDark: Boolean @Composable get() = LocalStillColors.current.isDark
}
