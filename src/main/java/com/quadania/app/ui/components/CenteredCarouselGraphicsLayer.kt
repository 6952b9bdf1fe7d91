package com.quadania.app.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

/**
 * Applies graphics transformations (scale, rotation, alpha, camera distance) to
 * each carousel item based on its distance from the start of the visible area.
 *
 * Constants
 * ---------
 * - `cameraDistance` is scaled by the screen density.
 * - `rotationY` gives a mild 3D-wheel effect. The `0.08f` offset threshold
 *   keeps the aligned card unrotated.
 * - `12f` in the offset formula is added to the item size as the spacing
 *   between cards.
 */
class CenteredCarouselGraphicsLayer(
    private val state: LazyListState,
    private val index: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        val layoutInfo = state.layoutInfo
        val visible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // An item missing from the visible list counts as one full step away: scale 0.95, alpha
        // 0.7 and rotationY -12.
        val offset = if (visible == null) {
            1f
        } else {
            // Measured from the content-padding edge, so a card aligned there gets offset 0.
            val start = visible.offset - layoutInfo.beforeContentPadding
            (start / (visible.size + 12f)).coerceIn(-1.5f, 1.5f)
        }
        // Example: size 300 and start 156 give 156 / 312 = 0.5. That yields scale 0.975, alpha
        // 0.85 and rotationY -6.
        val distance = abs(offset).coerceIn(0f, 1f)
        scope.cameraDistance = scope.density * 14f
        // Uses the uncapped offset, so rotation reaches ±18 degrees at ±1.5.
        scope.rotationY = if (abs(offset) < 0.08f) 0f else -offset * 12f
        val scale = 1f - (0.05f * distance)
        scope.scaleX = scale
        scope.scaleY = scale
        scope.alpha = 1f - (distance * 0.3f)
    }
}
