/*
 * Opens the app's private zentimer preferences file.
 */
package com.pelvator.zentimer

import android.content.Context
import android.content.SharedPreferences

fun Context.prefs(): SharedPreferences = getSharedPreferences("zentimer", Context.MODE_PRIVATE)

/**
 * This needs a distinct JVM name, because the extension compiles to the same static signature.
 */
@JvmName("prefsOf")
fun prefs(ctx: Context): SharedPreferences = ctx.prefs()
