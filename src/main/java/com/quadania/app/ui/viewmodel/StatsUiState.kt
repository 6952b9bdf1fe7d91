/*
 * Holds the owner statistics screen state: payment and per-day booking series, the owner's
 * listings, and one listing's bookings and heatmap. The aggregate properties are recomputed from
 * myListings on every read.
 */
package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.OwnerBooking

data class StatsUiState(
    val payments: List<PayPoint> = emptyList(),
    val dayBookings: List<DayBooking> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val myListings: List<Dacha> = emptyList(),
    val bookingsDachaId: Int? = null,
    val bookingsLoading: Boolean = false,
    val bookings: List<OwnerBooking> = emptyList(),
    val bookingHeatmap: Map<String, Int> = emptyMap(),
    val bookingHeatmapLoading: Boolean = false,
) {
    val totalListings: Int get() = myListings.size
    val totalViews: Int get() = myListings.sumOf { it.views ?: 0 }
    val totalBookings: Int get() = myListings.sumOf { it.bronCount ?: 0 }
    /**
     * Null and non-positive ratings are dropped before averaging, so ratings 4.0, 0, null and 5.0
     * give 4.5. An empty list averages to NaN, which becomes 0.0.
     */
    val avgRating: Double get() = myListings.mapNotNull { it.rating }.filter { it > 0 }.average().takeIf { !it.isNaN() } ?: 0.0
    // Revenue is approximated as bookings × effective price.
    val estimatedRevenue: Long get() = myListings.sumOf { d ->
        val bookings = d.bronCount ?: 0
        bookings * d.effectivePrice
    }
    /**
     * Returns null when there are no listings, and the first listing among equal view counts.
     */
    val topByViews: Dacha? get() = myListings.maxByOrNull { it.views ?: 0 }
    val maxViews: Int get() = myListings.maxOfOrNull { it.views ?: 0 } ?: 0
}
