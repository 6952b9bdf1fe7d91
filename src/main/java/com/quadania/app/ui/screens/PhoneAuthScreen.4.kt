package com.quadania.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.verifiedGreen
import kotlin.math.PI
import kotlin.math.sin

private const val OTP_LEN = 6

/**
 * Six code cells bobbing in a looping wave while the code is being verified. On success they
 * turn green and merge at the center behind the success badge; on failure they shake and
 * [onSettled] is called.
 */
@Composable
fun OtpOrbitVerify(code: String, succeeded: Boolean, failed: Boolean, onSettled: () -> Unit) {
    val density = LocalDensity.current
    // Must match the 40.dp cell width below, or the spacing and the cell size drift apart.
    val dotWidth = with(density) { 40.dp.toPx() }
    val gap = with(density) { 6.dp.toPx() }
    val waveLift = with(density) { 14.dp.toPx() }
    val loaded = remember { Animatable(0f) } // infinite wave crest, 0f..1f
    val converge =
        remember { Animatable(0f) } // 0 = spread out, 1 = merged at the center
    val stamp = remember { Animatable(0f) } // success badge progress
    val shakeX = remember { Animatable(0f) } // failure shake, -1..1, settles at 0
    val tint = remember { Animatable(0f) } // 0 = theme colors, 1 = verified green
    val sweep = remember { Animatable(0f) } // looping light beam, stopped on a verdict
    LaunchedEffect(succeeded, failed) {
        when {
            succeeded -> {
                // The loops are stopped before the snap. At loaded 0 every cell's wave is flat, so
                // the cells merge level.
                loaded.stop(); sweep.stop(); loaded.snapTo(0f)
                // Each animateTo suspends until it finishes: first tint, then merge, then the
                // badge.
                tint.animateTo(1f, tween(320))
                converge.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
                stamp.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium))
            }

            failed -> {
                loaded.stop(); sweep.stop(); loaded.snapTo(0f)
                // Three full swings plus the return take 7 × 55ms = 385ms before onSettled.
                repeat(3) {
                    shakeX.animateTo(1f, tween(55)); shakeX.animateTo(-1f, tween(55))
                }
                shakeX.animateTo(0f, tween(55))
                onSettled()
            }

            else -> loaded.animateTo(
                1f,
                infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart)
            )
        }
    }
    // The light beam loops from the start until a verdict stops it.
    LaunchedEffect(Unit) {
        // Keyed on Unit so a flag change never restarts it. Only sweep.stop() in a verdict branch
        // ends it.
        sweep.animateTo(
            1f,
            infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Once fully merged the cells are dropped, leaving only the badge.
        if (converge.value < 0.999f) {
            Box(
                modifier = Modifier.graphicsLayer { shakeLayer(shakeX, this) },
                contentAlignment = Alignment.Center,
            ) {
                for (i in 0 until OTP_LEN) {
                    // A short code leaves empty cells, and characters past six are never shown.
                    val ch = code.getOrNull(i)?.toString() ?: ""
                    // Cells are centered on zero, scaled by 1 - converge so all reach the center
                    // together. With 6 cells the middle index is 2.5, so cell 0 starts at -2.5 ×
                    // (40dp + 6dp) = -115dp.
                    val homeX = (i - (OTP_LEN - 1) / 2f) * (dotWidth + gap) * (1f - converge.value)
                    // Each cell trails the previous one by 0.11 of a cycle. Float mod keeps the
                    // result in 0..1 for negatives, e.g. 0.05 - 0.22 gives 0.83.
                    val wavePos = (loaded.value - i * 0.11f).mod(1f)
                    // The first half of the cycle is one sine hump (0.25 gives a full lift of 1).
                    // The second half rests flat.
                    var lift = if (wavePos < 0.5f) sin(wavePos * PI / 0.5).toFloat() else 0f
                    val liftPx = -lift * waveLift
                    // This runs after liftPx is taken, so on success tint drives only the border
                    // color and not the height.
                    if (succeeded) lift = tint.value
                    val bg = lerp(
                        MaterialTheme.colorScheme.surfaceVariant,
                        verifiedGreen.copy(alpha = 0.22f),
                        tint.value
                    )
                    val border =
                        lerp(
                            lerp(MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.primary, lift),
                            verifiedGreen,
                            tint.value
                        )
                    val content =
                        lerp(
                            MaterialTheme.colorScheme.onSurface,
                            verifiedGreen,
                            tint.value
                        )
                    Box(
                        modifier = Modifier
                            .offset { dotOffset(homeX, liftPx, this) }
                            .graphicsLayer {
                                dotLayer(converge, this)
                            }
                            .size(width = 40.dp, height = 48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bg)
                            .border(1.5.dp, border, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            ch,
                            color = content,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
            }
        }
        // Light beam along the bottom edge while no verdict is in.
        if (!succeeded && !failed) {
            Canvas(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.8f)
                    .height(3.dp),
            ) { drawSweep(sweep, this) }
        }
        if (stamp.value > 0.01f) OtpSuccessBadge(stamp.value)
    }
}
