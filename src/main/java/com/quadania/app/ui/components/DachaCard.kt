/*
 * Sends a dacha's current favourite flag, read from the Compose state, to the repository's remote
 * favourite call for a user.
 */
package com.quadania.app.ui.components

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository

/**
 * Passes isFavorite.value as it stands when the call runs, so the caller must have updated the
 * state first.
 */
private suspend fun toggleFavorite(
    repository: DachaRepository,
    uid: Long,
    dacha: Dacha,
    isFavorite: MutableState<Boolean>
) {
    repository.toggleFavoriteRemote(uid, dacha.id, isFavorite.value)
}
