package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

/** Video xabarni o'chirib so'ngra xonani yangilaydi. */
private suspend fun deleteCardAndRefresh(
    vm: OwnerMessage, target: DmTarget, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>,
) {
    // As with message deletion, the room reloads only after the delete call has returned.
    apiDelete(target, repo, vm.id)
    refresh(target, repo, roomKey, listState, data)
}
