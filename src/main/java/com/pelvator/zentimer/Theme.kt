/*
 * Keeps the theme mode in a StateFlow for observers. init loads it from preferences, and set
 * changes it and saves it under KEY.
 */
package com.pelvator.zentimer

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 主题：跟随系统 / 深色 / 浅色。 */
object Theme {
    const val KEY = "theme_mode"
    enum class Mode(val code: String) { SYSTEM("system"), DARK("dark"), LIGHT("light") }

    private val _mode = MutableStateFlow(Mode.SYSTEM)
    val mode: StateFlow<Mode> = _mode
    val current: Mode get() = _mode.value

    fun init(ctx: Context) {
        // A missing or unknown stored value falls back to SYSTEM.
        _mode.value = when (ctx.prefs().getString(KEY, "system")) {
            "light" -> Mode.LIGHT
            "dark" -> Mode.DARK
            else -> Mode.SYSTEM
        }
    }

    fun set(ctx: Context, m: Mode) {
        // Memory is updated first, so collectors react at once, and apply writes the preference in
        // the background.
        _mode.value = m
        ctx.prefs().edit().putString(KEY, m.code).apply()
    }
}
