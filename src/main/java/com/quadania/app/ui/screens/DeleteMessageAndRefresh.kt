package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

/** Xabarni o'chirib so'ngra xonani yangilaydi. */
private suspend fun deleteMessageAndRefresh(
    m: OwnerMessage, target: DmTarget, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>,
) {
    // The delete call returns before the room reloads, so the new list is fetched only after the
    // removal was requested.
    apiDelete(target, repo, m.id)
    refresh(target, repo, roomKey, listState, data)
}
