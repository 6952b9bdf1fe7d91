/*
 * Draws the swipe indicator behind a message from the current swipeX, so the drawing follows the
 * drag. Progress toward swThr sets the size and opacity of a circle at the right edge. delMode
 * picks the fill and whether a cross or a left arrow is stroked over it.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Индикатор свайпа сообщения влево: в режиме удаления — крестик, иначе — стрелка.
class SwipeDeleteDrawer(
    private val swThr: Float,
    private val delMode: Boolean,
    private val swipeX: MutableState<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val raw = -swipeX.value
            // swipeX is negative for a left swipe, so raw is positive. With swThr 200 and swipeX
            // -100, prog is 0.5. A right swipe clamps to 0.
            val prog = (raw / swThr).coerceIn(0f, 1f)
            // Below 5% progress nothing is drawn, which hides the indicator on tiny drags.
            if (prog > 0.05f) {
                val cx = drawScope.size.width - 22.dp.toPx()
                val cy = drawScope.size.height / 2f
                // The radius grows from 55% to 100% of 16dp. At prog 0.5 it is 16 × 0.775 =
                // 12.4dp, with fill alpha 0.275.
                drawScope.drawCircle(Color(if (delMode) 0xFFF2603C else 0xFF8FD0F2).copy(alpha = prog * 0.55f), 16.dp.toPx() * (0.55f + 0.45f * prog), Offset(cx, cy))
                val stroke = 2.2.dp.toPx()
                val col = Color.White.copy(alpha = prog)
                if (delMode) {
                    drawScope.drawLine(col, Offset(cx - 5.dp.toPx(), cy - 5.dp.toPx()), Offset(cx + 5.dp.toPx(), cy + 5.dp.toPx()), stroke, cap = StrokeCap.Round)
                    drawScope.drawLine(col, Offset(cx + 5.dp.toPx(), cy - 5.dp.toPx()), Offset(cx - 5.dp.toPx(), cy + 5.dp.toPx()), stroke, cap = StrokeCap.Round)
                } else {
                    drawScope.drawLine(col, Offset(cx + 7.dp.toPx(), cy), Offset(cx - 7.dp.toPx(), cy), stroke, cap = StrokeCap.Round)
                    drawScope.drawLine(col, Offset(cx - 7.dp.toPx(), cy), Offset(cx - 1.dp.toPx(), cy - 6.dp.toPx()), stroke, cap = StrokeCap.Round)
                    drawScope.drawLine(col, Offset(cx - 7.dp.toPx(), cy), Offset(cx - 1.dp.toPx(), cy + 6.dp.toPx()), stroke, cap = StrokeCap.Round)
                }
            }
        }
    }
}
