/*
 * Pans a zoomed photo: each drag delta is added to the shared offset and the pointer change is
 * consumed.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPhotoDragGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
) {
    // Scale is read only once, so at scale 1 or below the function returns without listening for
    // drags.
    if (scale.value > 1f) {
        detectDragGestures { change, dragAmount ->
            change.consume()
            offset.value += dragAmount
        }
    }
}
