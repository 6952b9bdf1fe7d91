/*
 * Holds the detail screen's state for one dacha and derives stay pricing from it. Each date's
 * price is its dayPrices entry or the dacha's effectivePrice, then passed through the dacha's
 * discount. totalPrice sums these over the dates from DateUtils.datesBetween and adds the
 * extra-guest surcharge.
 */
package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.Review
import com.quadania.app.util.DateUtils

data class DetailUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val dacha: Dacha? = null,
    val reviews: List<Review> = emptyList(),
    val reviewSubmitting: Boolean = false,
    val reviewError: String? = null,
    val reviewNotEligible: Boolean = false,
    val reviewSubmitted: Boolean = false,
    val isFavorite: Boolean = false,
    val askingChat: Boolean = false,
    val chatQuestion: String = "",
    val chatAnswer: String? = null,
    val chatError: String? = null,
    val checkIn: String? = null,
    val checkOut: String? = null,
    val guests: Int = 2,
    val bookingError: String? = null,
    val dayPrices: Map<String, Long> = emptyMap(),
) {
    val nights: Int get() = if (checkIn != null && checkOut != null) {
        DateUtils.nightsBetween(checkIn, checkOut)
    } else 0

    /**
     * With no dacha, the base falls back to 0 and is returned undiscounted.
     */
    fun priceFor(dateStr: String): Long {
        val base = dayPrices[dateStr] ?: dacha?.effectivePrice ?: 0L
        return dacha?.priceAfterDiscount(base, dateStr) ?: base
    }

    val discountSavings: Long get() {
        val d = dacha ?: return 0L
        if (checkIn == null || checkOut == null) return 0L
        // Each date saves its base minus its discounted price, e.g. base 5000 discounted to 4000
        // saves 1000.
        return DateUtils.datesBetween(checkIn, checkOut).sumOf { dateStr ->
            val base = dayPrices[dateStr] ?: d.effectivePrice
            base - priceFor(dateStr)
        }
    }

    val extraGuests: Int get() {
        val cap = dacha?.capacity ?: 0
        // A capacity of 0, or no dacha, means no extra guests; e.g. 6 guests with capacity 4 gives
        // 2.
        return if (cap > 0) (guests - cap).coerceAtLeast(0) else 0
    }

    // Fixed surcharge per guest above capacity, per night.
    val extraGuestSurcharge: Long get() =
        extraGuests * DetailViewModel.EXTRA_GUEST_FEE_PER_NIGHT * nights.coerceAtLeast(0)

    val totalPrice: Long get() {
        // Stays 0 until both dates are chosen.
        if (checkIn == null || checkOut == null) return 0L
        val stayTotal = DateUtils.datesBetween(checkIn, checkOut).sumOf { priceFor(it) }
        return stayTotal + extraGuestSurcharge
    }
}
