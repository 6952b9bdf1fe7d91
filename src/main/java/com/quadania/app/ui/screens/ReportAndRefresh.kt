package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

// Пожаловаться на сообщение, затем обновляем комнату.
internal suspend fun reportAndRefresh(repository: DachaRepository, message: OwnerMessage, target: DmTarget?, roomKey: String, listState: LazyListState, messages: MutableState<OwnerRoomMessages>) { repository.ownerReport(message.id); refresh(target, repository, roomKey, listState, messages) }
