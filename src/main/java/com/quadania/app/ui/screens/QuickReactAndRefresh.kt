package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

// Эмодзи-реакция, затем обновляем комнату.
internal suspend fun quickReactAndRefresh(message: OwnerMessage, e: String, target: DmTarget?, repository: DachaRepository, roomKey: String, listState: LazyListState, messages: MutableState<OwnerRoomMessages>) { apiReact(target, repository, message.id, e); refresh(target, repository, roomKey, listState, messages) }
