/*
 * Releases the LoudnessEnhancer held in a Compose state when its disposable effect leaves
 * composition.
 */
package com.quadania.app.ui.screens

import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class OwnerVideoEnhancerDisposable(
    private val scope: DisposableEffectScope,
    private val state: MutableState<LoudnessEnhancer?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null state skips the call, and runCatching swallows any exception from release.
        runCatching { state.value?.release() }
    }
}
