/*
 * Frees the MediaPlayer kept in a Compose state when its disposable effect ends, then clears that
 * state.
 */
package com.quadania.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class OwnerVideoPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val state: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Release errors are swallowed here, so the state is still reset to null on the next line.
        runCatching { state.value?.release() }
        state.value = null
    }
}
