/*
 * Asks a system content provider, through call() with this package name, whether the app may show
 * a focus-style notification, and caches the answer in a volatile flag. probe does the
 * cross-process query and overwrites the cache, while available only reads it, so it stays false
 * until a probe returns true.
 */
package com.pelvator.zentimer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log

/**
 * 探测本 App 在「小米焦点超级岛」是否可用。
 *
 * 通过 content://miui.statusbar.notification.public 的
 * call(method = "canShowFocus") 查询;无结果/异常 → false。
 */
object FocusCapability {
    private const val TAG = "ZT_FOCUS"
    private const val URI = "content://miui.statusbar.notification.public"
    private const val METHOD = "canShowFocus"
    private const val KEY = "canShowFocus"

    @Volatile private var cached = false

    /** 仅读进程内最近一次 probe 结果。 */
    fun available(): Boolean = cached

    /** 真实请求并刷新缓存。异常不抛,缓存=false。 */
    fun probe(context: Context): Boolean {
        val ok = try {
            val args = Bundle().apply { putString("package", context.packageName) }
            val out = context.contentResolver
                .call(Uri.parse(URI), METHOD, null, args)
            // A null bundle or a missing key counts as false.
            out?.getBoolean(KEY, false) ?: false
        } catch (t: Throwable) {
            Log.w(TAG, "probe failed: ${t.javaClass.simpleName}: ${t.message}")
            false
        }
        cached = ok
        Log.i(TAG, "pkg=${context.packageName} canShowFocus=$ok")
        return ok
    }
}
