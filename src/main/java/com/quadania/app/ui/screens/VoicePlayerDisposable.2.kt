/*
 * Ties the voice player's lifetime to a DisposableEffect: on dispose the player is released and
 * the state cleared.
 */
package com.quadania.app.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

class VoicePlayerDisposable(private val player: androidx.compose.runtime.MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() { player.value?.release(); player.value = null }
}
