/*
 * Tears down video capture when its disposable effect ends: the active Recording is stopped first,
 * then all use cases bound to the ProcessCameraProvider are unbound.
 */
package com.quadania.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class OwnerVideoRecorderDisposable(
    private val scope: DisposableEffectScope,
    private val recState: MutableState<Recording?>,
    private val providerState: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        // Each step has its own runCatching, so a failing stop still lets unbindAll run.
        runCatching { recState.value?.stop() }
        runCatching { providerState.value?.unbindAll() }
    }
}
