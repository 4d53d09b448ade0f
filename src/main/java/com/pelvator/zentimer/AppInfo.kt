/*
 * Holds the author and project constants and wraps the intents for viewing links, sending mail and
 * copying to the clipboard. Each action catches any Throwable and reports success as a Boolean, so
 * a caller can fall back, for example by asking the user to copy text by hand.
 */
package com.pelvator.zentimer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 作者 / 开源信息的统一出处，以及打开链接、发邮件、复制文本等操作。
 */
object AppInfo {
    const val AUTHOR = "示例作者"
    const val OFFICIAL_ACCOUNT = "示例公众号"          // 公众号显示名
    const val EMAIL = "author@mail.example"
    const val WECHAT = "sample_wechat" // 微信号
    const val LICENSE = "Apache-2.0"

    val VERSION: String = "2.33"
    val VERSION_CODE: Int = 34

    /** 开源仓库地址。 */
    const val REPO = "https://code.example/sample/zentimer"

    /** REPO 是否为可点的完整链接（http/https 开头）。 */
    val repoIsUrl: Boolean
        get() = REPO.startsWith("http://") || REPO.startsWith("https://")

    /** 用 ACTION_VIEW 打开链接（网页 URL、mailto: 等）；返回是否成功派发出 Intent。 */
    fun open(ctx: Context, url: String): Boolean = try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity. When no app
        // handles the URI, startActivity throws and the method returns false.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Throwable) {
        false
    }

    /** 给作者发邮件。 */
    fun mail(ctx: Context) = open(ctx, "mailto:$EMAIL")

    /** 打开开源仓库；REPO 不是有效链接时不做任何事并返回 false。 */
    fun repo(ctx: Context): Boolean = if (repoIsUrl) open(ctx, REPO) else false

    /** 复制文本到剪贴板；返回是否成功（失败时调用侧可提示用户手动复制）。 */
    fun copy(ctx: Context, text: String): Boolean = try {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is only a description, and the copied payload is the plain text.
        cm.setPrimaryClip(ClipData.newPlainText("zentimer", text))
        true
    } catch (e: Throwable) {
        false
    }
}
