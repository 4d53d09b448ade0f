/*
 * True once the value reaches the target, and an equal value counts, so 300 meets 300.
 */
package com.pelvator.zentimer

class ScrollReachedTarget(private val target: Int) : suspend (Int) -> Boolean {
    override suspend fun invoke(value: Int): Boolean = value >= target
}
