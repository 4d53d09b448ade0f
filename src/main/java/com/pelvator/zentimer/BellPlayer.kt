/*
 * Plays a bell sound one to five times in a row through a single MediaPlayer. After each
 * completion the next strike is scheduled on a main-thread handler. A generation counter, bumped
 * by every play and every release, invalidates completion callbacks and posted runnables left over
 * from older rounds. pending holds the posted runnable so that release can cancel it. playOnce
 * adds a token check so that a repeated event starts only one round.
 */
package com.pelvator.zentimer

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 单实例铃声播放器，杜绝双响。
 *
 * play 前先 release 旧的，保证同时只活一个实例；
 * 用 [generation] 令牌 + 跟踪当前实例，旧续段回调一律作废。
 */
object BellPlayer {

    /** 每段之间固定追加的残响间隔。 */
    private const val TAIL_GAP_MS = 1800L

    private var player: MediaPlayer? = null
    /** 挂起中的续段回调；与 generation 配合，新一轮 play 即取消旧的。 */
    private var pending: Runnable? = null
    private var generation = 0L
    private val handler = Handler(Looper.getMainLooper())

    private var lastOnceToken: String? = null
    /** 当前段起播时刻（算本段残时用）。 */
    private var lastStartAt = 0L

    /** 事件幂等合流：同一 token 连续触发只播放一次。 */
    fun playOnce(token: String, context: Context, resId: Int, volume: Float, times: Int = 1) {
        // Empty tokens are ignored. Only the latest token is remembered, so the tokens A, B, A
        // play three times.
        if (token.isEmpty() || token == lastOnceToken) return
        lastOnceToken = token
        play(context, resId, volume, times)
    }

    /**
     * 连续撞响 [times] 次（限 1–5）。
     *
     * 每段响完后经 [MediaPlayer.OnCompletionListener] 触发，间隔残响时长再起下一段。
     */
    fun play(context: Context, resId: Int, volume: Float, times: Int = 1) {
        if (resId == 0) return
        release()
        val total = times.coerceIn(1, 5)
        // This round's callbacks capture the value. Any later play or release bumps generation,
        // which turns those callbacks into no-ops.
        val myGen = ++generation

        val created = MediaPlayer.create(context.applicationContext, resId) ?: return
        player = created
        created.setAudioAttributes(attrs())
        created.setVolume(volume, volume)

        var remaining = total - 1                        // 进入 completion 后还要再响的段数

        created.setOnCompletionListener { mp ->
            if (myGen != generation) return@setOnCompletionListener
            // After the last strike, release frees the player and bumps generation.
            if (remaining <= 0) { release(); return@setOnCompletionListener }
            remaining--
            // 复用同一实例 seek+start 起下一段；实例已被替换或令牌过期则作废
            val next = Runnable {
                if (myGen == generation && player === mp) {
                    try {
                        mp.seekTo(0)
                        mp.start()
                        lastStartAt = SystemClock.uptimeMillis()
                    } catch (_: Exception) {
                        release()
                    }
                }
            }
            pending = next
            // 下一段起播间隔：残响间隔 + 本段按时长计尚未播完的部分
            val remainder = (mp.duration.toLong().coerceAtLeast(0L) - (SystemClock.uptimeMillis() - lastStartAt))
                .coerceAtLeast(0L)
            val gap = TAIL_GAP_MS + remainder
            handler.postDelayed(next, gap)
        }
        try {
            created.start()
            lastStartAt = SystemClock.uptimeMillis()
        } catch (_: Exception) {
            release()
        }
    }

    fun release() {
        generation++
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        player?.let {
            try { if (it.isPlaying) it.stop(); it.release() } catch (_: Exception) {}
        }
        player = null
    }
}
