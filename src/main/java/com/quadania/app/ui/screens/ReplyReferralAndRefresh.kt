package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerDachaRef
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

/** Tavsifnoma kartasiga tanlangan dacha bilan javob beradi va xonani yangilaydi; xato bo'lsa uni ko'rsatadi. */
private suspend fun replyReferralAndRefresh(
    repo: DachaRepository, card: OwnerMessage, d: OwnerDachaRef, target: DmTarget,
    roomKey: String, listState: LazyListState, data: MutableState<OwnerRoomMessages>,
    info: MutableState<String?>,
) {
    // Only the card and dacha ids go to the server. target and roomKey serve the refresh.
    val res = repo.ownerReferralReply(card.id, d.id)
    // Null means success and reloads the room. Any text goes to info instead.
    if (res != null) info.value = res else refresh(target, repo, roomKey, listState, data)
}
