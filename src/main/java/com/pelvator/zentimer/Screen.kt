package com.pelvator.zentimer

/**
 * Private, so these values are visible only within this file.
 */
private enum class Screen { PRESETS, SETTINGS, ABOUT }
