/*
 * Suspends until the scroll state's maximum reaches the target and returns that maximum,
 * re-checking each time snapshotFlow sees it change.
 */
package com.pelvator.zentimer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

class AwaitMaxScroll(
    private val pageScroll: ScrollState,
    private val target: Int,
) {
    private val reached = ScrollReachedTarget(target)

    suspend fun run(): Int = snapshotFlow { pageScroll.maxValue }.first { reached(it) }
}
