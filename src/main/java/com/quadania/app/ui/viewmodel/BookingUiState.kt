/*
 * Collects what the booking screen shows: the dacha, the latest booking, trip state, and progress
 * or result flags for messaging, payment and booking creation.
 */
package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.Dacha

data class BookingUiState(
    val loading: Boolean = true,
    val dacha: Dacha? = null,
    val lastBooking: BookingRequest? = null,
    val trip: TripState = TripState(),
    val sendingMessage: Boolean = false,
    val messageResult: String? = null,
    val paymentSubmitting: Boolean = false,
    val paymentSubmitError: String? = null,
    val bookingCreating: Boolean = false,
)
