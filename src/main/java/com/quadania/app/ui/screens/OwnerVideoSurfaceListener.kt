/*
 * Bridges a TextureView's surface lifecycle into Compose state. A newly available SurfaceTexture
 * is published to one state, and when the surface is destroyed the MediaPlayer in the other state
 * is released and both states are nulled.
 */
package com.quadania.app.ui.screens

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.TextureView
import androidx.compose.runtime.MutableState

private class OwnerVideoSurfaceListener(
    private val texDelegate: MutableState<SurfaceTexture?>,
    private val mpDelegate: MutableState<MediaPlayer?>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { texDelegate.value = st }
    /**
     * Size changes and frame updates are ignored, so only availability and destruction change
     * state.
     */
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Release errors are swallowed so that both states are still cleared.
        runCatching { mpDelegate.value?.release() }
        mpDelegate.value  = null
        texDelegate.value = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
}
