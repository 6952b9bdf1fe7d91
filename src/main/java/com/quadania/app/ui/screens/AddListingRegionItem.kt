/*
 * Renders one region chip per lazy list index and marks it selected when it equals the region in
 * the UI state.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quadania.app.ui.viewmodel.AddListingUiState
import com.quadania.app.ui.viewmodel.AddListingViewModel

// Lazy list item content for the region chips: items(regions) { region -> ... }.
class AddListingRegionItem(
    private val items: List<String>,
    private val viewModel: AddListingViewModel,
    private val state: State<AddListingUiState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val region = items[index]
        // Reading state.value here recomposes the item when the selection changes; with region
        // "North" in state, only the "North" chip is selected.
        val selected = state.value.region == region
        // Keyed on viewModel and region, so recompositions reuse the same action until either
        // changes.
        val onSelect = remember(viewModel, region) {
            SelectRegionAction(viewModel, region)
        }

        RegionChip(
            region = region,
            selected = selected,
            onSelect = onSelect,
        )
    }
}
