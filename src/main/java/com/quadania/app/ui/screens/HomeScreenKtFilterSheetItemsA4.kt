package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

/** Region chip of the filter sheet, selected when it matches the current region. */
internal class HomeScreenKtFilterSheetItemsA4(
    private val items: List<Any>,
    private val stateInlined: HomeUiState,
    private val viewModelInlined: HomeViewModel,
    private val regionAccentInlined: Color,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
                // Throws ClassCastException if a region item is not a String.
                val r = items[index] as String
                val sel = stateInlined.region == r
                // Keyed on view model and region, so recompositions reuse the same click lambda
                // until either changes.
                val rToggle = remember(viewModelInlined, r) { { viewModelInlined.setRegion(r) } }; ColoredFilterChip(sel, rToggle, r, regionAccentInlined)
    }
}
