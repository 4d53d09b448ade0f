/*
 * Holds composable lambdas for the still screen and the dialog texts and button labels, each
 * created once so callers pass the same instance on every recomposition. Label text comes from
 * Lang.t each time a lambda is composed.
 */
package com.pelvator.zentimer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by MainActivity.kt
internal object ComposableSingletons_MainActivityKt {
  internal val stillScreen: @Composable () -> Unit = {
    StillScreen()
  }

  /**
   * Passes the stillScreen lambda itself as StillTheme's content.
   */
  internal val themedStillScreen: @Composable () -> Unit = {
    StillTheme(stillScreen)
  }

  /**
   * The RowScope receiver fits the content slot of Material3 buttons.
   */
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(Lang.t("btn_delete_ok"), color = C.accent)
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(Lang.t("cancel"), color = C.secondary)
  }

  internal val deleteConfirmText: @Composable () -> Unit = {
    Text(Lang.t("preset_delete_confirm"), color = C.text, fontSize = 16.sp)
  }

  internal val addPresetLabel: @Composable RowScope.() -> Unit = {
    Text("+ " + Lang.t("preset_add"), fontSize = 14.sp)
  }

  /**
   * Emits nothing.
   */
  internal val emptyTitle: @Composable () -> Unit = {
  }

  internal val saveCancelLabel: @Composable RowScope.() -> Unit = {
    Text(Lang.t("cancel"), color = C.secondary)
  }

  internal val saveConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(Lang.t("btn_confirm"), color = C.accent)
  }
}
