/*
 * Draws an endlessly looping four-dot loading indicator. An infinite transition moves a phase
 * linearly from 0 to 1 every 1600 ms and then restarts. Each frame, the phase becomes an angle
 * from 0 to π. The absolute cosine and sine of that angle push one pair of dots apart horizontally
 * and the other pair vertically. The whole canvas is rotated 165° before drawing.
 */
package com.quadania.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun PremiumLoader(
    modifier: Modifier = Modifier,
    size: Dp = 32.dp
) {
    val transition = rememberInfiniteTransition(label = "premiumLoader")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "premiumLoaderPhase"
    )

    // The list index decides which dot gets each color: 0 right, 1 left, 2 down, 3 up, before
    // rotation.
    val crayonColors = listOf(
        Color(0xFFE11462),
        Color(0xFF6FCADC),
        Color(0xFF3DB88F),
        Color(0xFFE9A920)
    )

    // The rotation turns the whole drawing, so the dots move along tilted axes rather than the
    // screen axes.
    Canvas(
        modifier = modifier
            .size(size)
            .rotate(165f)
    ) {
        // this.size is the canvas size; the size parameter (a Dp) would otherwise shadow it. For
        // 32dp, the orbit is 9.6dp and the dot is 3.52dp, so a fully spread dot reaches 13.12dp
        // from the center, inside the 16dp half-width.
        val orbitRadius = this.size.minDimension * 0.30f
        val dotRadius = this.size.minDimension * 0.11f
        // One cycle sweeps the angle from 0 to π.
        val angle = (phase * PI.toFloat()).toDouble()

        // Dots slide along the two axes as the phase advances.
        val horizontal = cos(angle).toFloat()
        val vertical = sin(angle).toFloat()
        // With abs, the spread goes from full horizontal at phase 0, to full vertical at 0.5, and
        // back to full horizontal at 1. Phase 1 looks the same as phase 0, so the restart has no
        // jump.
        val dx = orbitRadius * abs(horizontal)
        val dy = orbitRadius * abs(vertical)

        // All dots use alpha 0.85, so the pair gathered at the center (e.g. both horizontal dots
        // at phase 0.5) blends where the dots overlap.
        drawCircle(
            color = crayonColors[0].copy(alpha = 0.85f),
            radius = dotRadius,
            center = Offset(x = center.x + dx, y = center.y)
        )
        drawCircle(
            color = crayonColors[1].copy(alpha = 0.85f),
            radius = dotRadius,
            center = Offset(x = center.x - dx, y = center.y)
        )
        drawCircle(
            color = crayonColors[2].copy(alpha = 0.85f),
            radius = dotRadius,
            center = Offset(x = center.x, y = center.y + dy)
        )
        drawCircle(
            color = crayonColors[3].copy(alpha = 0.85f),
            radius = dotRadius,
            center = Offset(x = center.x, y = center.y - dy)
        )
    }
}
