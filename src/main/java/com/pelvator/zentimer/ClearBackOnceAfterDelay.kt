package com.pelvator.zentimer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class ClearBackOnceAfterDelay(private val backOnceDelegate: MutableState<Boolean>) {
    suspend fun run() {
        // The flag resets after two seconds; cancelling first leaves it set.
        delay(2000)
        backOnceDelegate.value = false
    }
}
