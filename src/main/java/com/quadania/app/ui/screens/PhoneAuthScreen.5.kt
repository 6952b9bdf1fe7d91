package com.quadania.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.theme.verifiedGreen
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

private fun OtpOrbitVerifyTranslateX(animatable: Animatable<Float, AnimationVector1D>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.translationX = animatable.value * 14f
}
private fun OtpOrbitVerifyOffset(x: Float, y: Float, density: Density): IntOffset {
    return IntOffset(x.roundToInt(), y.roundToInt())
}
private fun OtpOrbitVerifyFade(animatable: Animatable<Float, AnimationVector1D>, graphicsLayer: GraphicsLayerScope) {
    // At value 1 the alpha is .4 and the scale is .6.
    graphicsLayer.alpha = 1 - animatable.value * .6f
    val s = 1 - animatable.value * .4f
    graphicsLayer.scaleX = s
    graphicsLayer.scaleY = s
}
private fun OtpOrbitVerifyStripes(animatable: Animatable<Float, AnimationVector1D>, canvas: DrawScope) {
    val stripePct = .3f
    val sw = canvas.size.width * stripePct
    // start runs from -sw at 0 to the full width at 1, so the stripe slides fully in from the left
    // and fully out on the right. With width 100 and sw 30, a value of 0.5 gives start 35.
    val start = -sw + (canvas.size.width + sw) * animatable.value
    // простое скругление
    val corner = CornerRadius(4f, 4f)
    canvas.drawRoundRect(
        color = Color(0xFF6FBBE8).copy(alpha = .18f),
        size = canvas.size,
        cornerRadius = corner,
    )
    // Both edges are clamped to the track so the partly visible stripe never draws outside it. At
    // value 0 the width is 0.
    canvas.drawRoundRect(
        color = Color(0xFF6FBBE8),
        topLeft = Offset(
            x = start.coerceAtLeast(0f),
            y = 0f,
        ),
        size = Size(
            width = (start + sw).coerceAtMost(canvas.size.width) - start.coerceAtLeast(0f),
            height = canvas.size.height,
        ),
        cornerRadius = corner,
    )
}
@Composable
private fun OtpSuccessBadge(progress: Float) {
    val dots = remember {
        // Angles are 12, 48 … 336 degrees, each 36° apart. Radius ratios cycle .7, .85 and 1.0,
        // and dot radii alternate 3.5 and 5 px.
        List(10) { index ->
            val ang = index * 36f + 12f
            val rRel = .7f + (index % 3) * .15f
            val rad = 3.5f + (index % 2) * 1.5f
            Triple(ang, rRel, rad)
        }
    }
    Box(contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(150.dp)) {
            // The burst stays at 0 until progress reaches .35, then rises to 1 at progress 1. A
            // progress of .675 gives .5.
            val burst = ((progress - .35f) / .65f).coerceIn(0f, 1f)
            if (burst > 0f) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                dots.forEach { (ang, rRel, rad) ->
                    val rd = Math.toRadians(ang.toDouble())
                    // Dots move outward as burst grows, and their alpha falls to 0 at burst 1.
                    val dist = size.minDimension / 2.2f * rRel * burst
                    val x = cx + (dist * cos(rd)).toFloat()
                    val y = cy + (dist * sin(rd)).toFloat()
                    drawCircle(
                        color = verifiedGreen.copy(alpha = ((1 - burst) * .9f).coerceIn(0f, 1f)),
                        radius = rad,
                        center = Offset(x, y),
                    )
                }
            }
        }
        Box(
            Modifier
                .graphicsLayer {
                    // Only alpha is clamped, so a progress above 1 still enlarges the badge.
                    scaleX = progress; scaleY = progress; alpha = progress.coerceIn(0f, 1f)
                }
                .size(64.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(verifiedGreen.copy(.18f))
                .border(1.5.dp, verifiedGreen, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Check, null, Modifier.size(28.dp), tint = verifiedGreen)
        }
    }
}
