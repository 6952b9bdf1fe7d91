/*
 * Applies pinch and pan gestures to the scale and offset states, clamping the zoom and discarding
 * the pan whenever the content sits at 1x.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Pinch zoom (1x..6x); panning is only allowed while zoomed in
internal suspend fun PointerInputScope.detectScaleGestures(
    scaleState: MutableState<Float>,
    offsetXState: MutableState<Float>,
    offsetYState: MutableState<Float>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scaleState.value = (scaleState.value * zoom).coerceIn(1f, 6f)
        if (scaleState.value > 1f) {
            offsetXState.value = offsetXState.value + pan.x
            offsetYState.value = offsetYState.value + pan.y
        } else {
            offsetXState.value = 0f
            offsetYState.value = 0f
        }
    }
}
