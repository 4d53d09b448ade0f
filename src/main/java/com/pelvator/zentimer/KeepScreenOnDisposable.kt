/*
 * Clears the keep-screen-on window flag when a Compose disposable effect is disposed; a null
 * activity or window is skipped.
 */
package com.pelvator.zentimer

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
