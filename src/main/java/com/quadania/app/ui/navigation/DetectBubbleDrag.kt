/*
 * Turns drag gestures into bubble movement. Each drag step snaps X through snapBubbleWithDrag and
 * moves Y within minY to maxY. On release, X animates to the nearer edge, and the chosen side and
 * Y as a fraction of hPx are saved to prefs.
 */
package com.quadania.app.ui.navigation

import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Detect drag gesture on draggable bubble and handle animations. */
internal suspend fun PointerInputScope.detectBubbleDrag(
    ax: Animatable<Float, AnimationVector1D>,
    sizePx: Float,
    wPx: Float,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    hPx: Float,
    leftX: Float,
    rightX: Float,
    y: MutableState<Float>,
    minY: Float,
    maxY: Float,
) {
    // The side is decided by the bubble's centre: ax 100, sizePx 60 and wPx 400 give 130 < 200, so
    // it goes left.
    detectDragGestures(
        onDrag = { change, drag ->
            change.consume()
            scope.launch { snapBubbleWithDrag(ax, drag, leftX, rightX) }
            y.value = (y.value + drag.y).coerceIn(minY, maxY)
        },
        onDragEnd = {
            val toLeft = ax.value + sizePx / 2f < wPx / 2f
            scope.launch { animateBubbleToSide(ax, toLeft, leftX, rightX) }
            prefs.edit()
                .putBoolean("left", toLeft)
                .putFloat("y", y.value / hPx)
                .apply()
        },
    )
}
