/*
 * Resets the back-once flag two seconds later; cancelling the coroutine during the wait leaves it
 * set.
 */
package com.pelvator.zentimer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class ClearBackOnceAfterDelay(private val backOnce: MutableState<Boolean>) {
    suspend fun run() {
        delay(2000)
        backOnce.value = false
    }
}
