/*
 * Records the page scroll offset at touch-down, then waits for the release. The tap check compares
 * this stored offset with the current one to detect scrolling.
 */
package com.pelvator.zentimer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

class TapPressGesture(
    private val pageScroll: ScrollState,
    private val tapDownScroll: MutableIntState,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        tapDownScroll.intValue = pageScroll.value
        scope.tryAwaitRelease()
    }
}
