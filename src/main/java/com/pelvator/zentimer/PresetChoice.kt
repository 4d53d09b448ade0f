package com.pelvator.zentimer

/** A value paired with its display label. */
internal data class PresetChoice(val value: Int, val label: String)
