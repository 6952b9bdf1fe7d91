/*
 * Moves bubble X by a drag's horizontal delta without animation.
 */
package com.quadania.app.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Update bubble X on drag gesture. */
internal suspend fun snapBubbleWithDrag(
    ax: Animatable<Float, AnimationVector1D>,
    drag: Offset,
    leftX: Float,
    rightX: Float,
) {
    // Clamped to the edges: 350 + 80 with rightX 400 snaps to 400.
    ax.snapTo(
        (ax.value + drag.x).coerceIn(leftX, rightX)
    )
}
