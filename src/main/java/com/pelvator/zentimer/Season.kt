package com.pelvator.zentimer

/**
 * 节气四季：每季从其节气（立春、立夏、立秋、立冬）所在的月份算起。
 */
enum class Season {
    SPRING, SUMMER, AUTUMN, WINTER;

    companion object {
        /** February–April spring, May–July summer, August–October autumn, November–January winter. */
        fun of(month: Int): Season = when (month) {
            in 2..4 -> SPRING
            in 5..7 -> SUMMER
            in 8..10 -> AUTUMN
            else -> WINTER
        }
    }
}
