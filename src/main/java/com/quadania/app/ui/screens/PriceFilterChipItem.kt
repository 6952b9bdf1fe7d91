/*
 * Renders one price-bucket filter chip for a lazy list item. The bucket is taken from items by
 * index, and the chip is marked selected when it equals the state's current price bucket.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.quadania.app.data.model.priceBucketLabel
import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

internal class PriceFilterChipItem(
    private val items: List<String>,
    private val state: HomeUiState,
    private val viewModel: HomeViewModel,
    private val priceAccent: Color,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ){
            val bucket = items[index]
            // Keyed on viewModel and bucket, so the click handler survives recomposition and is
            // rebuilt only when either of them changes.
            val onClick = remember(viewModel, bucket) { PriceFilterAction(viewModel, bucket) }
            ColoredFilterChip(
                selected = state.priceBucket == bucket,
                onClick = onClick,
                label = priceBucketLabel(bucket),
                accentColor = priceAccent
            )
    }
}
