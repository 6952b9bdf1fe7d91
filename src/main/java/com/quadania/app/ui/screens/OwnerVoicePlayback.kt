/*
 * Starts voice playback with MediaPlayer, reading the on-disk copy from OwnerMediaCache when there
 * is one and streaming the url otherwise. The player goes into the shared player state right after
 * prepareAsync, but playing becomes true only when preparation finishes.
 */
package com.quadania.app.ui.screens

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/**
 * Плеер голосовых в овнер-комнате через нативный MediaPlayer.
 * Берёт файл из дискового кэша (OwnerMediaCache) если уже качали — иначе играет по url.
 */
internal suspend fun startVoicePlayback(
    ctx: Context, url: String, playing: androidx.compose.runtime.MutableState<Boolean>, pos: androidx.compose.runtime.MutableState<Int>, player: androidx.compose.runtime.MutableState<MediaPlayer?>,
) {
    val cached = OwnerMediaCache.file(ctx, url)
    // On a setup error the new player is released and the player state keeps its previous value.
    val mp = MediaPlayer()
    runCatching {
        mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        if (cached != null) mp.setDataSource(cached.absolutePath) else mp.setDataSource(ctx, Uri.parse(url))
        // On completion the state is reset and the player rewinds to 0, so the next start plays
        // from the beginning.
        mp.setOnCompletionListener { playing.value = false; pos.value = 0; player.value?.seekTo(0) }
        // Старт — только после асинхронной подготовки.
        mp.setOnPreparedListener { it.start(); playing.value = true; boostLoudness(it) }
        mp.prepareAsync(); player.value = mp
    }.onFailure { mp.release() }
}
