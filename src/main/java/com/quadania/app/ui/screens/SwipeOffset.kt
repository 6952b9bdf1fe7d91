/*
 * Shifts the message horizontally by swipeX, rounded to whole pixels (-12.6 becomes -13), with no
 * vertical shift. density is not used.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Горизонтальное смещение сообщения на текущую величину свайпа.
class SwipeOffset(private val swipeX: MutableState<Float>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(swipeX.value.roundToInt(), 0)
}
