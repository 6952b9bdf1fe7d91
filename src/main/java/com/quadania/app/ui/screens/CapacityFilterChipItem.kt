/*
 * Draws one chip per lazy-list index; toggling the chip passes its string to
 * viewModel.setCapacity.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

/** Capacity chip of the filter sheet, selected when it matches the current capacity. */
internal class CapacityFilterChipItem(
    private val items: List<Any>,
    private val state: HomeUiState,
    private val viewModel: HomeViewModel,
    private val capacityAccent: Color,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
                // items must hold Strings; any other element throws ClassCastException here.
                val c = items[index] as String
                val selc = state.capacity == c
                // Keying remember on viewModel and c keeps one toggle lambda per chip across
                // recompositions and rebuilds it only when either key changes.
                val cToggle = remember(viewModel, c) { { viewModel.setCapacity(c) } }; ColoredFilterChip(selc, cToggle, c, capacityAccent)
    }
}
