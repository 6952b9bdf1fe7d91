package com.quadania.app.ui.viewmodel

/** Kunlik narx ekrani holati. */
data class DayPricingUiState(
    val loading: Boolean = true,
    val overrides: Map<String, Long> = emptyMap(),
    val basePrice: Long = 0L,
    val editingDate: String? = null,
    val savingDate: String? = null,
    val error: String? = null
)
