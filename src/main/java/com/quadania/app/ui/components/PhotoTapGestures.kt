/*
 * Double-tap toggles zoom on shared state: a zoomed photo resets to scale 1 with zero offset, and
 * any other jumps to 2.5 and keeps its offset.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPhotoTapGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    zoomed: MutableState<Boolean>
) = detectTapGestures(
    onDoubleTap = {
        if (scale.value > 1f) {
            scale.value = 1f
            offset.value = Offset.Zero
            zoomed.value = false
        } else {
            scale.value = 2.5f
            zoomed.value = true
        }
    }
)
