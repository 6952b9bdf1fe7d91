/*
 * Immutable profile screen snapshot; monthlyIncome stays null until an owner income load
 * completes.
 */
package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.BookingRequest

data class ProfileUiState(
    val myBookings: List<BookingRequest> = emptyList(),
    val balance: Long = 0L,
    val monthlyIncome: Long? = null,
    val monthlyIncomeLoading: Boolean = false
)
