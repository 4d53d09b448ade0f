package com.pelvator.zentimer

/** A value paired with its display label. */
private data class PresetChoice(val value: Int, val label: String)
