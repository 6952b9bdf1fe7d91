package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

// Удалить сообщение, затем обновляем комнату.
internal suspend fun deleteAndRefresh(message: OwnerMessage, target: DmTarget, repository: DachaRepository, roomKey: String, listState: LazyListState, messages: MutableState<OwnerRoomMessages>) { apiDelete(target, repository, message.id); refresh(target, repository, roomKey, listState, messages) }
