package com.pelvator.zentimer

/** The secondary pages that the drawer opens. */
internal enum class Screen { PRESETS, SETTINGS, ABOUT }
