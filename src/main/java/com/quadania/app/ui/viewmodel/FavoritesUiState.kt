package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.Dacha

/**
 * State of the favorites screen: a flat list of saved listings.
 */
data class FavoritesUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val favorites: List<Dacha> = emptyList()
)
