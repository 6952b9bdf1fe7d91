package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.model.ReferralMeta
import com.quadania.app.data.repository.DachaRepository

/** Tavsifnomani yuborib so'ngra xonani yangilaydi; xato bo'lsa uni ko'rsatadi. */
private suspend fun sendReferralAndRefresh(
    meta: ReferralMeta, target: DmTarget, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>, info: MutableState<String?>,
) {
    val res = apiSend(
        target, repo, roomKey,
        OwnerSendRequest(type = "referral", referral = meta),
    )
    // A non-null result is error text for info, and the room is left as is. Only null leads to a
    // reload.
    if (res != null) info.value = res else refresh(target, repo, roomKey, listState, data)
}
