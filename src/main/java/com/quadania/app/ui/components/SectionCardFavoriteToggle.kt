/*
 * Sends the favorite state of one listing for one user to the repository, passing fav's current
 * value, so it must run in a coroutine.
 */
package com.quadania.app.ui.components

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository

class SectionCardFavoriteToggle(
    private val repo: DachaRepository,
    private val uid: Long,
    private val dacha: Dacha,
    private val fav: MutableState<Boolean>
){
    suspend fun invoke() {
        repo.toggleFavoriteRemote(uid, dacha.id, fav.value)
    }
}
