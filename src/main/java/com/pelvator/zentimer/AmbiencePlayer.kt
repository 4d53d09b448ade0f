/*
 * Plays one looping ambient sound at a time. start always runs stop first, so any earlier player
 * is stopped and released before a new one is created, set to loop at the given volume, and
 * started.
 */
package com.pelvator.zentimer

import android.content.Context
import android.media.MediaPlayer

/**
 * 单实例环境声播放器：循环播放，start 前先停掉并释放旧实例。
 */
object AmbiencePlayer {
    private var player: MediaPlayer? = null

    fun start(context: Context, resId: Int, volume: Float) {
        stop()
        // A zero resource id only silences the ambience, because stop has already run.
        if (resId == 0) return
        player = MediaPlayer.create(context.applicationContext, resId)?.apply {
            setAudioAttributes(attrs())
            isLooping = true
            setVolume(volume, volume)
            start()
        }
    }

    fun stop() {
        player?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (_: Exception) {}
        }
        player = null
    }
}
