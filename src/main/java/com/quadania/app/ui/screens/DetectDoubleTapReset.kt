/*
 * Turns double taps into a zoom toggle over the scale and offset states, and clears the pan when
 * zooming back out.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Double tap toggles between the original size and 2.5x zoom
internal suspend fun PointerInputScope.detectDoubleTapReset(
    scaleState: MutableState<Float>,
    offsetXState: MutableState<Float>,
    offsetYState: MutableState<Float>
) {
    detectTapGestures(
        onDoubleTap = {
            if (scaleState.value > 1f) {
                // Any scale above 1, such as 1.2 after a pinch, counts as zoomed, so the tap
                // returns to 1x and recenters.
                scaleState.value = 1f
                offsetXState.value = 0f
                offsetYState.value = 0f
            } else {
                scaleState.value = 2.5f
            }
        }
    )
}
