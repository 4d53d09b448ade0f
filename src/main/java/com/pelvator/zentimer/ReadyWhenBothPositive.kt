/*
 * True only when both values exceed zero, so (0, 480) gives false.
 */
package com.pelvator.zentimer

class ReadyWhenBothPositive : suspend (Pair<Int, Int>) -> Boolean {
    override suspend fun invoke(value: Pair<Int, Int>): Boolean = value.first > 0 && value.second > 0
}
