package com.pelvator.zentimer

/** 时长编辑模式。 */
enum class DurationMode { HOUR_MINUTE, MINUTE_SECOND, MINUTES_ONLY }
