/*
 * Records a picked sound as both playing and selected, then previews it with at most one player
 * sounding: picking an ambience releases the bell player, and picking a bell stops the ambience.
 */
package com.pelvator.zentimer

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Selects a sound in the picker and previews it: ambience sounds loop,
 * bell sounds play once.
 */
internal class SoundPickerSelectAction(
    private val sound: Sound,
    private val isAmbience: Boolean,
    private val context: Context,
    private val playing: MutableState<String>,
    private val selected: MutableState<String>
) : () -> Unit {
    override fun invoke() = select()

    fun select() {
        // Both states are set before any playback, so the choice is recorded even when res is 0.
        playing.value = sound.id
        selected.value = sound.id
        if (isAmbience) {
            BellPlayer.release()
            // A res of 0 is not a usable Android resource id, so that ambience choice stops
            // playback instead.
            if (sound.res != 0) {
                AmbiencePlayer.start(context, sound.res, 0.5f)
            } else {
                AmbiencePlayer.stop()
            }
        } else {
            AmbiencePlayer.stop()
            // With res 0 the bell stays silent, but the ambience has already been stopped.
            if (sound.res != 0) {
                BellPlayer.play(context, sound.res, 0.85f)
            }
        }
    }
}
