/*
 * Renders one minimum-rating filter chip for a lazy list item, taking its threshold from items by
 * index. A threshold of zero or below is labelled "Hammasi" with no star, and any other is shown
 * as, for example, "4.5+".
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

internal class RatingFilterChipItem(
    private val items: List<Double>,
    private val state: HomeUiState,
    private val viewModel: HomeViewModel,
    private val ratingAccent: Color,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ){
            val rating = items[index]
            // A star is shown only for real rating thresholds, not for "all".
            val leadingIcon = if (rating > 0.0) starIcon(ratingAccent) else null
            // The remembered handler is recreated only when viewModel or rating changes.
            val onClick = remember(viewModel, rating) { RatingFilterAction(viewModel, rating) }
            ColoredFilterChip(
                selected = state.minRating == rating,
                onClick = onClick,
                label = if (rating <= 0.0) "Hammasi" else "$rating+",
                accentColor = ratingAccent,
                leadingIcon = leadingIcon
            )
    }
}
