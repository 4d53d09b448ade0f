/*
 * Suspends until both observed pixel bottoms are positive, then returns them as a pair;
 * snapshotFlow re-reads the two states whenever either one changes.
 */
package com.pelvator.zentimer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

class AwaitBottomsMeasured(
    private val foldBottomPx: MutableIntState,
    private val viewportBottomPx: MutableIntState,
) {
    private val ready = ReadyWhenBothPositive()

    suspend fun run(): Pair<Int, Int> = snapshotFlow {
        foldBottomPx.intValue to viewportBottomPx.intValue
    }.first { pair -> ready(pair) }
}
