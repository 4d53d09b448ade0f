/*
 * Opens the drawer through its state, suspending until the open animation ends.
 */
package com.pelvator.zentimer

import androidx.compose.material3.DrawerState

class OpenDrawer(private val drawerState: DrawerState) {
    suspend fun run() {
        drawerState.open()
    }
}
