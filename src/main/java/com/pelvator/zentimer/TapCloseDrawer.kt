/*
 * Closes the drawer through its state, suspending until the close finishes.
 */
package com.pelvator.zentimer

import androidx.compose.material3.DrawerState

class TapCloseDrawer(private val drawerState: DrawerState) {
    suspend fun run() {
        drawerState.close()
    }
}
