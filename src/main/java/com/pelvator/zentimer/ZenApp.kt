/*
 * Prepares the dictionary, season theme and do-not-disturb state once per process, before any
 * activity or service starts.
 */
package com.pelvator.zentimer

import android.app.Application

/**
 * 进程级初始化：词典、季节主题、勿扰状态复原。
 */
class ZenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 词典最先就绪
        Lang.init(this)
        SeasonTheme.init(this)
        // 启动时核对勿扰状态
        DndGuard.reconcileOnStartup(this)
    }
}
