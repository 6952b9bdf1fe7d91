/*
 * Launches three success animations as separate child coroutines of the receiver, so they run at
 * the same time and all stop when that scope is cancelled.
 */
package com.quadania.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 成功演出アニメ 3 本（check scale spring → 1 / ring scale → 2.1 / ring alpha → 0）を
 * それぞれ別の coroutine で同時に起動する。
 */
fun CoroutineScope.runCheckAndRingAnimations(
    checkScale: Animatable<Float, AnimationVector1D>,
    ringScale: Animatable<Float, AnimationVector1D>,
    ringAlpha: Animatable<Float, AnimationVector1D>,
) {
    launch {
        // A damping ratio of 0.5 is below 1, so the check overshoots 1 before settling.
        checkScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
    }
    launch {
        // Uses the same 750 ms as the fade, so the ring reaches 2.1 just as it becomes invisible.
        ringScale.animateTo(2.1f, tween(750))
    }
    launch {
        ringAlpha.animateTo(0f, tween(750))
    }
}
