package com.pelvator.zentimer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by MainActivity.kt
internal object ComposableSingletons_MainActivityKt {
  /**
   * Each lambda is held once in this object, so every recomposition gets the same instance rather
   * than a new one.
   */
  internal val `lambda$_1708722404`: @Composable () -> Unit = {
    StillScreen()
  }

  /**
   * Reuses the held StillScreen lambda as the theme's content.
   */
  internal val `lambda$_822165526`: @Composable () -> Unit = {
    StillTheme(`lambda$_1708722404`)
  }

  /**
   * Confirming actions use the accent colour, while cancel labels use the secondary colour.
   */
  internal val `lambda$_1264845963`: @Composable RowScope.() -> Unit = {
    Text(Lang.t("btn_delete_ok"), color = C.accent)
  }

  internal val `lambda$336225143`: @Composable RowScope.() -> Unit = {
    Text(Lang.t("cancel"), color = C.secondary)
  }

  internal val `lambda$_2122329092`: @Composable () -> Unit = {
    Text(Lang.t("preset_delete_confirm"), color = C.text, fontSize = 16.sp)
  }

  internal val `lambda$561282183`: @Composable RowScope.() -> Unit = {
    Text("+ " + Lang.t("preset_add"), fontSize = 14.sp)
  }

  internal val `lambda$506145039`: @Composable () -> Unit = {
  }

  internal val `lambda$48301332`: @Composable RowScope.() -> Unit = {
    Text(Lang.t("cancel"), color = C.secondary)
  }

  internal val `lambda$_1579832835`: @Composable RowScope.() -> Unit = {
    Text(Lang.t("btn_confirm"), color = C.accent)
  }
}
