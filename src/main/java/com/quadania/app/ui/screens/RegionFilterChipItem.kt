/*
 * Draws one chip per lazy-list index; toggling the chip passes its string to viewModel.setRegion.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

/** Region chip of the filter sheet, selected when it matches the current region. */
internal class RegionFilterChipItem(
    private val items: List<Any>,
    private val state: HomeUiState,
    private val viewModel: HomeViewModel,
    private val regionAccent: Color,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
                // items must hold Strings; any other element throws ClassCastException here.
                val r = items[index] as String
                val sel = state.region == r
                // Keying remember on viewModel and r keeps one toggle lambda per region across
                // recompositions and rebuilds it only when either key changes.
                val rToggle = remember(viewModel, r) { { viewModel.setRegion(r) } }; ColoredFilterChip(sel, rToggle, r, regionAccent)
    }
}
