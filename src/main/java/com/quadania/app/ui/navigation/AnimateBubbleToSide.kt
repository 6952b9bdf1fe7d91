/*
 * Suspends while sliding the bubble's X to one of two edge positions.
 */
package com.quadania.app.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animate bubble to nearest side edge. */
internal suspend fun animateBubbleToSide(
    ax: Animatable<Float, AnimationVector1D>,
    toLeft: Boolean,
    leftX: Float,
    rightX: Float,
) {
    // Runs with the default animation spec and suspends until it finishes.
    ax.animateTo(
        if (toLeft) leftX else rightX
    )
}
