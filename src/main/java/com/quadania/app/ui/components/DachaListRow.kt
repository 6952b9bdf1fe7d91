package com.quadania.app.ui.components

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository

private suspend fun toggleFavorite(
    repository: DachaRepository,
    uid: Long,
    dacha: Dacha,
    fav: MutableState<Boolean>
) {
    // Passes fav.value as read at call time; never updates fav.
    repository.toggleFavoriteRemote(uid, dacha.id, fav.value)
}
