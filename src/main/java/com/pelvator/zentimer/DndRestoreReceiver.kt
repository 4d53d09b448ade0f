/*
 * Receives the fallback alarm and runs DndGuard's full deactivation, whatever the intent's action.
 */
package com.pelvator.zentimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 兜底闹钟触发时撤销免打扰:调 DndGuard.reconcileOnStartup 跑同一套对账。
 */
class DndRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        DndGuard.reconcileOnStartup(ctx.applicationContext)
    }
}
