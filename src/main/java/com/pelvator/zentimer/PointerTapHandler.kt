/*
 * Ends editing when the user taps without scrolling. The press step records the scroll offset at
 * touch-down, and the tap step compares it with the current offset before it clears the editing
 * target and hides the wheel.
 */
package com.pelvator.zentimer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PointerTapHandler(
    private val editingTarget: MutableState<String?>,
    private val pageScroll: ScrollState,
    private val tapDownScroll: MutableIntState,
    private val wheelShowing: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When nothing is being edited, the handler returns without detecting any gestures.
        if (editingTarget.value == null) return
        val press = TapPressGesture(pageScroll, tapDownScroll)
        detectTapGestures(
            onPress = press,
            onTap = {
                // Only a tap that did not scroll the page ends editing
                if (pageScroll.value == tapDownScroll.intValue) {
                    editingTarget.value = null
                    wheelShowing.value = false
                }
            },
        )
    }
}
