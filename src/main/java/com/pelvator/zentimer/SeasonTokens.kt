package com.pelvator.zentimer

import androidx.compose.ui.graphics.Color

/** Season paper/accent token pair. */
data class SeasonTokens(val paper: Color, val accent: Color)
