package com.pelvator.zentimer

/** 轮盘列规格：显示标签 + 当前值 + 范围。 */
internal data class WheelCol(val label: String, val value: Int, val range: IntProgression)
