package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.ClubStatus
import com.quadania.app.data.repository.DachaRepository

// Sends the owner club request; shows its error, or reloads the club status on success.
internal suspend fun sendOwnerClubRequest(
    repository: DachaRepository,
    requesting: MutableState<Boolean>,
    club: MutableState<ClubStatus?>,
    error: MutableState<String?>,
) {
    // A null result means the request succeeded; any other value is the error text to show.
    val requestError = repository.ownerClubRequest()
    // Cleared whether or not an error came back, before the status reload starts.
    requesting.value = false
    if (requestError != null) error.value = requestError
    else club.value = repository.ownerClubStatus()
}
