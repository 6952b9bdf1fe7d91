package com.quadania.app.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import com.quadania.app.data.model.Dacha

/**
 * Composable content for each item inside the [LazyRow].
 *
 * Renders a [SectionCard] inside a [Modifier.width] + [Modifier.graphicsLayer]
 * chain for center-zoom scaling.  The `index` param selects the item and
 * drives its transformation.
 */
internal class CenteredCarouselItem(
    private val items: List<Any?>,
    private val showFreeBadge: Boolean,
    private val cardW: Dp,
    private val state: LazyListState,
    private val onClick: (Dacha) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be a Dacha, or this cast throws ClassCastException.
        val d = items[index] as Dacha
        // Keyed on state and index, so recompositions reuse the same layer instance until either
        // one changes.
        val layer = remember(state, index) { CenteredCarouselGraphicsLayer(state, index) }
        val mod = Modifier
            .width(cardW)
            .graphicsLayer(layer)
        // Keyed on onClick and d, so SectionCard gets the same action instance while both stay
        // equal.
        val click = remember(onClick, d) { DachaClickAction(onClick, d) }
        com.quadania.app.ui.components.SectionCard(
            d,
            isFree = showFreeBadge,
            modifier = mod,
            onClick = click,
        )
    }
}
