package com.quadania.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// onDispose handler of the voice message player: releases the media player and clears it.
class VoicePlayerDisposable(
    private val playerDelegate: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no player exists.
        playerDelegate.value?.release()
        // Cleared after release so later reads never reach a released player.
        playerDelegate.value = null
    }
}
