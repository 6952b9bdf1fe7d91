/*
 * Draws the stats row for the dacha at a list index, scaling against the state's maximum view
 * count, and passes that dacha's id to the edit and bookings callbacks.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quadania.app.data.model.Dacha
import com.quadania.app.ui.viewmodel.StatsUiState

internal class StatsListingItemContent(
    private val items: List<Dacha>,
    private val state: StatsUiState,
    private val onEditListing: (Int) -> Unit,
    private val onShowBookings: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dacha = items[index]
        // Rank is one-based, so index 0 shows as rank 1.
        ListingStatsRow(
            rank = index + 1,
            dacha = dacha,
            maxViews = state.maxViews,
            onEdit = { onEditListing(dacha.id) },
            onShowBookings = { onShowBookings(dacha.id) },
        )
    }
}
