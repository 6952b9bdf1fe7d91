package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

/** Minimum room count chip of the filter sheet; 0 stands for "all". */
internal class RoomsFilterChipItem(
    private val items: List<Any>,
    private val state: HomeUiState,
    private val viewModel: HomeViewModel,
    private val roomsAccent: Color,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
                // Throws ClassCastException if a room-count item is not an Int.
                val n = items[index] as Int
                val sel = (state.minRooms == n)
                // Keyed on view model and count, so recompositions reuse the lambda.
                val onClick = remember(viewModel, n) { { viewModel.setMinRooms(n) } }
                // Only 0 gets the all label; for example, 3 shows as "3+ xona".
                ColoredFilterChip(sel, onClick, if (n == 0) "Hammasi" else "$n+ xona", roomsAccent)
    }
}
