/*
 * Builds the media-usage, music-content audio attributes that both players apply before playback.
 */
package com.pelvator.zentimer

import android.media.AudioAttributes

internal fun attrs(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    .build()
